/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it to a file.
 * Each step stores its PlaylistStatus both in a field and in private SharedPreferences, so the
 * static helpers can read the latest status from any ContextWrapper without a service instance.
 * Outcomes go out as local broadcasts whose extras name the file, the playlist id or the status.
 * The static currentPlaylist is shared between jobs: load and expand replace it, and save and
 * expand read it. Cancel intents are caught in onStartCommand on the main thread, ahead of the
 * queue.
 */
package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio177068_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and broadcastPlaylistNotLoad copy its name into the EXTRA_STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the loader from the latest load or save, so cancellation in onStartCommand and
     * onDestroy can reach the job that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent; onHandleIntent checks it before expanding and after loading.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared by every job that the static
     * accessors and the broadcasts touch.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static final String PREFIX = "com.elnovan.melbourne.Radio177068.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.elnovan.melbourne.PlaylistManager.extra.";

    public static final String ACTION_LOAD =
            PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE =
            PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    private static final String PREF_NAME =
            "com.elnovan.melbourne.Radio177068.PlaylistManager";

    private static final String PLAYLIST_STATUS_PREF =
            "STATUS";

    public static final String ACTION_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_ERROR =
            PREFIX + "broadcast.ERROR";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; used as the default load max age when the intent
     * carries no max-age extra.
     */
    public static final long ONE_DAY = 1000l * 60l * 60l * 24l;

    public Radio177068_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio177068_PlaylistManager");
    }

    static Intent newLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio177068_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * data is not stale; otherwise returns null. If the loader reports failure or cancellation,
     * the status stays as the caller left it (LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Sampled before load() so the age is measured from when the request started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    final long ageMillis = now-loader.timestamp;
                    // Staleness applies only when maxAgeMillis > 0. A timestamp in the future
                    // (negative age) also counts as stale. With maxAgeMillis = ONE_DAY and a
                    // timestamp 90,000,000 ms before now, age 90,000,000 > 86,400,000 gives STALE
                    // and a null result.
                    if ((maxAgeMillis > 0l) && ((ageMillis < 0l) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist before the caller broadcasts it and
                        // before it becomes currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN until a status has been written. valueOf throws IllegalArgumentException if
     * the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        if ((prefs != null) && prefs.contains(PLAYLIST_STATUS_PREF)) {
            final String name = prefs.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio177068_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is
     * null or empty, or save() throws IOException. Only a save that completes gives SAVED and a
     * saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so onDestroy sees the save through it and skips cancelling
            // it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    success = true;
                }
                catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay the same;
     * callers set the status before broadcasting so EXTRA_STATUS carries the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(PLAYLIST_STATUS_PREF, status);
    }

    private void broadcastSaved(final String filename) {
        // Broadcast that we saved
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(final String pref, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Null arguments are left out of the intent, so receivers must treat EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work without a service
     * instance and return whatever status was last written.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast helper uses it, and onHandleIntent runs only
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is not interrupted: its loader keeps running even while the service shuts down.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            // Try cancelling any loading, except if saving
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            // Try cancelling any expanding
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Each branch sets a starting status first, so isLoadingOrExpanding and the similar
        // helpers report the job while it runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day; newLoadIntent sends 0, which turns the
                // check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result: even if a playlist was loaded, a cancel
                    // flag or a cancelled loader gives CANCELLED_LOADING and no load broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            broadcastPlaylistLoad(playlist, filename);
                        }
                        else {
                            // Covers stale, not-found, failed loads and IO errors; the broadcast
                            // carries whatever status loadPlaylist left.
                            broadcastPlaylistNotLoad(filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = Radio177068_PlaylistManager.currentPlaylist;
                Playlist result = null;
                String playlistId = null;
                if (current != null) {
                    playlistId = current.id;
                    // All four resource ids must be supplied; a missing one defaults to 0, which
                    // is not a valid resource id, so getStringArray throws.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still gives true here if the flag is set; the save that
                    // follows then fails in savePlaylist with ERROR_SAVING.
                    final boolean saveRequested = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The builder keeps the current playlist's id and folder, so the
                            // expanded result replaces it under the same id.
                            expander = new Playlist.PlaylistBuilder(current.id, current.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                expander.loadMode = current.loadMode;
                                expander.shuffleMode = current.shuffleMode;
                                expander.repeatMode = current.repeatMode;
                                // The builder copies the playback modes from the current
                                // playlist, so the expanded result keeps the same id, folder and
                                // playback modes.
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reaches the builder during addTracks or build gives
                    // CANCELLED_EXPANDING even if a result was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told about the current playlist; the expanded
                        // result becomes currentPlaylist only inside broadcastPlaylistExpand.
                        AudioService.onPlaylistExpanded(current);
                        broadcastPlaylistExpand(result, filename, saveRequested);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Expansion needs a loaded or set playlist; with none, playlistId is still
                    // null and the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist is when this job runs, which may have
                // changed since the save intent was sent.
                final Playlist playlist = Radio177068_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: cancellation is handled in onStartCommand()
            }
        }
    }

    private void broadcastPlaylistLoad(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // Set before sending so a receiver that calls getCurrentPlaylist in response gets this
            // playlist.
            Radio177068_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpand(final Playlist playlist, final String filename,
                                         final boolean saveRequested) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // Replaces the current playlist before the broadcast; the save that may follow reads
            // the same object and moves the status on from EXPANDED to SAVING and then SAVED or
            // ERROR_SAVING.
            Radio177068_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
            if (saveRequested) {
                // Save the expanded playlist if requested
                savePlaylist(playlist, filename);
            }
        }
    }

    private void broadcastPlaylistNotLoad(final String filename) {
        // Broadcast that we couldn't load this playlist for some reason.
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Carries the reason as the status name, for example STALE, NOT_FOUND or ERROR_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Cancel requests take effect immediately instead of waiting behind queued work.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread, so it can mark the running loader and builder while the
        // worker thread is busy in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to IntentService; if it is ever handled,
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
