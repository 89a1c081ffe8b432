/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, and the static is* helpers read that stored status.
 * The static currentPlaylist links the actions: a successful load sets it, an expand reads it as
 * the base and then replaces it, and a save writes whatever it holds. A cancel request is handled
 * on the main thread in onStartCommand, which marks the running loader and builder as cancelled
 * before stopping the service. onCreate must run before any handler, because every broadcast goes
 * through the manager it obtains.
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

public class Radio177059_PlaylistManager extends IntentService {

    /**
     * Request actions are queued and handled in onHandleIntent, except CANCEL, which takes effect
     * in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.elnovan.melbourne.Radio177059.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.elnovan.melbourne.Radio177059.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.elnovan.melbourne.Radio177059.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.elnovan.melbourne.Radio177059.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions are sent through LocalBroadcastManager, so only receivers in this process
     * registered with that manager receive them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR =
            "com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a prefix without the Radio177059 segment, so getPrefix does not match
     * them, and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME =
            "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.elnovan.melbourne.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The status is stored under this preferences file and key as an enum constant name, which
     * readStatus parses back with valueOf.
     */
    private static final String SHARED_PREFS_NAME =
            "com.elnovan.melbourne.Radio177059.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it applies only when a load intent lacks the
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Kept static so it outlives a service instance: an IntentService stops once its queue
     * empties, and the next instance still sees the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by the worker thread; a new service
     * instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * The loader and builder in use are kept in fields so onStartCommand and onDestroy can cancel
     * them from the main thread while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    public Radio177059_PlaylistManager() {
        super("Radio177059_PlaylistManager");
    }

    /**
     * A cancelled or failed loader yields null without a status change, so the status stays
     * LOADING. Age example: with maxAge 86,400,000 and a timestamp 25 hours old, age is
     * 90,000,000, which exceeds maxAge, so the result is STALE and null. A timestamp in the future
     * gives a negative age and is also STALE. A maxAge of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {

            PlaylistStatus statusWhenError;

            try {
                // The time is read before the load, so time spent reading the file does not add to
                // the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.isFailed())
                    return null;
                long age = now - storage.timestamp;
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = storage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist here, before onHandleIntent
                // publishes it as currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnfe) {
                statusWhenError = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                statusWhenError = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(statusWhenError);

        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING with an error
     * broadcast, and so does an IOException from save. Only a completed write gives SAVED and the
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null) {

            if ((filename != null) && (!"".equals(filename))) {

                try {
                    setStatus(PlaylistStatus.SAVING);
                    storage = new Playlist.PlaylistLoader(playlist);
                    if (storage == null)
                        return;
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both copies are updated; the preferences copy is what other components query through
     * readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(SHARED_PREFS_KEY_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the next step runs; the handler
     * calls it on the worker thread.
     */
    private void putStatus(String key, PlaylistStatus value) {

        SharedPreferences settings =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {

                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first, as every
     * call site here does.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if ((settings != null)
                && (settings.contains(SHARED_PREFS_KEY_STATUS))) {

            String value = settings.getString(SHARED_PREFS_KEY_STATUS, statusValue.name());

            statusValue = PlaylistStatus.valueOf(value);
        }

        return statusValue;
    }

    static Playlist getCurrentPlaylist() {
        return Radio177059_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets other code supply the base playlist that an EXPAND request works on.
     */
    static void setCurrentPlaylist(Playlist other) {
        Radio177059_PlaylistManager.currentPlaylist = other;
    }

    /**
     * The max age is set to 0, so loads started with this intent never report STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177059_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * These helpers read the stored status, so they show the last status written, even one written
     * by an earlier service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Matches the action names and the preferences file name, not the extra keys.
     */
    public static String getPrefix() {
        return "com.elnovan.melbourne.Radio177059.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader used for saving is left running so the write can finish; a pending or running
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null)
                    && ((storage.isPending()) || (storage.isRunning()))) {
                storage.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.isPending())
                    || (expander.isRunning()))
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; an explicit 0 turns
                // the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A load counts as cancelled if any of three sources says so: the service
                    // flag, the loader state or the builder state.
                    if (!cancelled && !(storage != null && storage.isCancelled()) && (expander == null || !expander.isCancelled()))
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader failed without throwing.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else
                if (ACTION_EXPAND.equals(action)) {

                    setStatus(PlaylistStatus.EXPANDING);

                    // An expand needs a base from an earlier load or setCurrentPlaylist; without
                    // one it fails immediately.
                    Playlist basePlaylist = currentPlaylist;
                    if (basePlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String basePlaylistId = basePlaylist.id;
                    Playlist expandedPlaylist = null;

                    // A missing extra yields id 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save, but "".equals(null) is false, so a null
                    // filename with the flag set still attempts a save, which savePlaylist reports
                    // as ERROR_SAVING.
                    boolean saveAfter =
                            ((!"".equals(filename))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;

                    } else {

                        if (basePlaylist != null) {

                            Resources r = getResources();

                            if (r != null) {

                                // The builder gets the base playlist's id and folder, and below it
                                // gets its load, repeat and shuffle modes.
                                expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
                                if (expander != null) {

                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);

                                    // The playback modes are copied so the expanded playlist keeps
                                    // those of the base one.
                                    expander.loadMode = basePlaylist.loadMode;
                                    expander.repeatMode = basePlaylist.repeatMode;
                                    expander.shuffleMode = basePlaylist.shuffleMode;

                                    // expandedPlaylist stays null unless the whole builder chain
                                    // completes, and null leads to ERROR_EXPANDING below.
                                    expandedPlaylist =
                                            expander
                                                    .addTracks(files, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }

                    // A cancel can reach the builder from onStartCommand while addTracks or build
                    // runs, so this check comes before the result is used.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);

                    } else {

                        if (expandedPlaylist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the base playlist, and currentPlaylist still
                            // holds it at this point.
                            AudioService.onPlaylistExpanded(basePlaylist);

                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfter)
                                savePlaylist(expandedPlaylist, filename);

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }

                    }

                } else
                    if (ACTION_SAVE.equals(action)) {

                        // The save writes whatever currentPlaylist holds; when it is null,
                        // savePlaylist reports ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);

                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(currentPlaylist, filename);

                    } else
                        if (ACTION_CANCEL.equals(action)) {

                            // Do nothing here: handled in onStartCommand().
                        }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a request the
     * worker thread is already handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            // Cancel requests are handled immediately instead of being queued.
            if (ACTION_CANCEL.equals(action)) {

                // The flag and the loader and builder states are what the load and expand branches
                // check.
                cancelled = true;

                if (storage != null) {
                    storage.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any loader or builder still pending
                // or running again.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed to super and queued, and onHandleIntent ignores
        // CANCEL when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
