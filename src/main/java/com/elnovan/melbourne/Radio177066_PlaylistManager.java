/*
 * An IntentService that loads, expands and saves playlists on its worker thread, keeping one
 * static current playlist and persisting a status name in private SharedPreferences so other
 * components can query it through the static helpers. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and broadcasts loaded, not-loaded or error over
 * LocalBroadcastManager. An expand builds a new playlist from four string-array resources, using
 * the current playlist's id, folder and modes, and can then save it. A cancel is seen in
 * onStartCommand on the main thread, so it can stop a loader or builder that the worker thread is
 * still running. Status is always set before a broadcast, so the status extra reports the outcome.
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

/**
 * Responsible for managing playlist data directly.
 */
public class Radio177066_PlaylistManager extends IntentService {
    /**
     * Actions carry the station part so they stay distinct per station; PREFS_NAME is also derived
     * from this prefix.
     */
    private static final String INTENT_PREFIX = "com.elnovan.melbourne." + "Radio177066" + ".PlaylistManager.";
    private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

    // Extras use a prefix without the station part.
    private static final String EXTRA_PREFIX = "com.elnovan.melbourne.PlaylistManager.";
    /**
     * These four extras hold resource ids of string arrays for expanding; an absent one reads as
     * 0, which is not a valid resource id, so all four must be supplied.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * A long in milliseconds; any value of zero or below switches off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Package-visible so receivers in the same package can register for these actions with the
     * local broadcast manager.
     */
    static final String ACTION_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

    /**
     * Drops the trailing dot, giving "com.elnovan.melbourne.Radio177066.PlaylistManager" as the
     * preferences file name.
     */
    private static final String PREFS_NAME = INTENT_PREFIX.substring(0, INTENT_PREFIX.length() - 1);
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a cancel request and read by the worker after it finishes a step.
     */
    private volatile boolean cancelled;
    /**
     * The same field holds the loader used for saving, because savePlaylist replaces it; onDestroy
     * relies on the status to tell the two uses apart.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static so the playlist outlives each service instance; it is replaced by onPlaylistLoaded,
     * onPlaylistExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the intent that loads the specified playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null/*uri*/, context, Radio177066_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Passing 0 makes the "maxAgeMillis > 0" test in loadPlaylist false, so a file of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public Radio177066_PlaylistManager() {
        super("Radio177066_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the persisted status so callers see the last state even when the service is not
     * running; a missing key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static public String getPrefix() {
        return INTENT_PREFIX;
    }

    /**
     * Makes this playlist the currently loaded one.
     * @param playlist the new currently loaded playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the currently loaded playlist, if any.
     * @return null if there isn't one yet
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is a playlist currently being expanded?
     * @return true if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently being loaded or expanded?
     * @return true if a playlist is currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently being saved or expanded?
     * @return true if a playlist is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every outcome is reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone here, so a save in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs before the intent is queued, so this reaches work already
            // running on the worker thread; the cancel intent is still queued by super and then
            // ignored in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A missing or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load returns, so a cancellation overrides whatever status
                    // loadPlaylist set, even if a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        onPlaylistLoaded(filename, playlist);
                    } else {
                        // A null result covers stale, missing and unreadable files; the
                        // broadcast's status extra carries whatever loadPlaylist left.
                        onPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the build uses one consistent playlist even if the
                // static field is replaced meanwhile.
                final Playlist current = Radio177066_PlaylistManager.currentPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    Playlist playlist = null;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null and passes the empty-string test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation before building skips reading the resources entirely.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(current.id, current.folder);
                            if (playlistExpander != null) {
                                final String[] resFiles = resources.getStringArray(filesResID);
                                final String[] resTitles = resources.getStringArray(titlesResID);
                                final String[] resDescriptions = resources.getStringArray(descriptionsResID);
                                final String[] resTrackTypes = resources.getStringArray(trackTypesResID);
                                // The modes are copied from the current playlist so the expanded
                                // one keeps its load, shuffle and repeat settings.
                                playlistExpander.loadMode = current.loadMode;
                                playlistExpander.shuffleMode = current.shuffleMode;
                                playlistExpander.repeatMode = current.repeatMode;
                                playlist = playlistExpander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
                            }
                        }
                    }
                    // The builder may be cancelled from onStartCommand while addTracks or build is
                    // running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist from before expansion, since
                        // currentPlaylist is only replaced in onPlaylistExpanded below.
                        AudioService.onPlaylistExpanded(current);
                        if (playlist != null) {
                            onPlaylistExpanded(playlist);
                        }
                        if (saveAfterExpanding) {
                            // Saving moves the status on through SAVING to SAVED or ERROR_SAVING,
                            // so EXPANDED is not the last status persisted.
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // No playlist loaded, or no filename, ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(Radio177066_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; every other case returns
     * null and leaves a status describing why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started
                // rather than after a slow read.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long dateModified = playlistLoader.timestamp;
                    long age = now - dateModified;
                    // With the one-day default of 86400000 ms and a file modified 30 hours
                    // earlier, age is 108000000, which exceeds the limit, so the status is STALE
                    // and null is returned; a timestamp in the future gives a negative age and is
                    // stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch converts the loaded data and notifies AudioService.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports the result itself, by a saved broadcast on success or an error broadcast otherwise,
     * so callers need no follow-up.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
        if (playlist != null && filename != null && !"".equals(filename)) {
            status = PlaylistStatus.SAVING;
            setStatus(status);
            // Replaces any earlier loader with one wrapping the playlist to be written.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                status = PlaylistStatus.SAVED;
                setStatus(status);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_SAVING;
            }
        }
        // Reached on a null playlist, a missing or empty filename, or an IOException while
        // writing.
        setStatus(status);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field, used in broadcast extras, and the preferences, read by getStatus
     * from other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void onPlaylistLoaded(String playlistFilename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Radio177066_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void onPlaylistNotLoaded(String playlistFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets a receiver tell STALE from NOT_FOUND or ERROR_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Radio177066_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * commit() writes synchronously, which is acceptable here because callers run on the worker
     * thread, and it means the status is stored before the following broadcast goes out.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are optional; each is added only when known, so receivers must
     * handle either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
