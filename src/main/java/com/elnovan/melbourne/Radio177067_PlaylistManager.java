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
 * IntentService for managing playlists by means of a worker thread.
 *
 */
public class Radio177067_PlaylistManager extends IntentService {

    /**
     * Current loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Current expander.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * True when the manager has been cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Name of the shared preferences file.
     */
    public static final String PREFERENCE_STRING = "com.elnovan.melbourne.Radio177067.PlaylistManager";
    /**
     * Preference key for status.
     */
    private static final String PREFERENCE_KEY_STATUS = "STATUS";
    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    
    private static final String EXTRA_STRING = "com.elnovan.melbourne.PlaylistManager.extra";

    /**
     * Key prefix for extras.
     */
    private static final String EXTRA_PREFIX = EXTRA_STRING + '.';
    /**
     * Key for Extra String containing a file name.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Key for Extra String containing a playlist ID.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Key for Extra String containing a status name.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Key for Extra resource ID for files.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Key for Extra resource ID for titles.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Key for Extra resource ID for descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Key for Extra resource ID for track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Key for Extra boolean for saving after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Key for Extra long for maximum playlist age in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    private static final String ACTION_STRING = "com.elnovan.melbourne.Radio177067.PlaylistManager.action";
    /**
     * Action for loading a playlist.
     */
    private static final String ACTION_LOAD = ACTION_STRING + '.' + "LOAD";
    /**
     * Action for expanding a playlist.
     */
    private static final String ACTION_EXPAND = ACTION_STRING + '.' + "EXPAND";
    /**
     * Action for saving a playlist.
     */
    private static final String ACTION_SAVE = ACTION_STRING + '.' + "SAVE";
    /**
     * Action for cancelling.
     */
    private static final String ACTION_CANCEL = ACTION_STRING + '.' + "CANCEL";
    
    private static final String BROADCAST_STRING = "com.elnovan.melbourne.Radio177067.PlaylistManager.broadcast";
    /**
     * Broadcast prefix.
     */
    private static final String BROADCAST_PREFIX = BROADCAST_STRING + '.';
    /**
     * Broadcast when a playlist is saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Broadcast when a playlist is expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Broadcast when a playlist is loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Broadcast when a playlist is not loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Broadcast when an error occurs.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Creates a Radio177067_PlaylistManager.
     */
    public Radio177067_PlaylistManager() {
        // The name passed to IntentService labels its single worker thread; intents are handled
        // one at a time, in arrival order, on that thread.
        super("Radio177067_PlaylistManager");
    }

    /**
     * Creates a load intent.
     * @param context context to use
     * @param fileName name of file to load
     * @return intent that was created
     */
    static Intent newLoadIntent(Context context, String fileName) {
    	// The action string selects the branch in onHandleIntent, and the explicit class makes the
    	// intent go to this service only.
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio177067_PlaylistManager.class);
    	loadIntent.putExtra(Radio177067_PlaylistManager.EXTRA_FILENAME, fileName);
    	// A max age of zero turns off the staleness check in loadPlaylist, so a file built by this
    	// method is accepted whatever its timestamp. Without this extra, onHandleIntent falls back
    	// to 86400000 ms, which is 24 hours.
    	loadIntent.putExtra(Radio177067_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
    	return loadIntent;
    }
    
    /**
     * Loads a playlist.
     *
     * @param fileName name of the file
     * @param maxAgeMillis maximum file age
     * @return new playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
       	// This local shadows the status field. The field is still updated, because each branch
       	// passes the value to setStatus.
       	PlaylistStatus status;
        Playlist playlist = null;
        // The loader is kept in a field so that onStartCommand and onDestroy, running on the main
        // thread, can mark it cancelled while this worker thread is still loading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Take the time before loading, so the age is measured from the request and not
                // from when a slow load ends.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a file stamped 3,600,000 ms before now has age 3,600,000. With a
                    // max age of 86,400,000 it is accepted. A timestamp in the future gives a
                    // negative age and counts as stale.
                    final long fileAge = now - loader.timestamp;
                    // The check runs only when maxAgeMillis is above zero. A stale file is never
                    // turned into a playlist, so null is returned and the caller broadcasts
                    // not-loaded.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        // older than the maximum age
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    } else {
                        playlist = loader.toPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                        // publish the playlist as loaded
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O failures, so listeners can tell
                // NOT_FOUND from ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the last saved status from preferences.
     *
     * @param ctxWrapper context to read preferences from
     * @return saved status, or UNKNOWN if none was saved
     */
    static PlaylistStatus loadStatus(ContextWrapper ctxWrapper) {
        // UNKNOWN is returned when no status was ever stored in the preferences file.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs =
            ctxWrapper.getSharedPreferences(Radio177067_PlaylistManager.PREFERENCE_STRING, 0);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(Radio177067_PlaylistManager.PREFERENCE_KEY_STATUS)) {
                // valueOf throws if the stored string does not match a PlaylistStatus constant.
                // Stored values are written only through saveStatus, using status.name().
                status = PlaylistStatus.valueOf(
                    sharedPrefs.getString(Radio177067_PlaylistManager.PREFERENCE_KEY_STATUS, status.name()));
            }
        }
        return status;
    }

    /**
     * Gets the playlist preference key prefix.
     *
     * @return preference prefix with "."
     */
    public static String getPreferenceKeyPrefix() {
        return PREFERENCE_STRING + '.';
    }

    /**
     * Sets the current playlist.
     *
     * @param currentPlaylist new current playlist
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // This is a static field shared by every instance and by callers outside the service.
        // Expand and save work on whatever playlist is stored here when their intent is handled.
        Radio177067_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the given playlist to the given file name.
     *
     * @param playlist playlist to save
     * @param fileName target file name
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        PlaylistStatus status = PlaylistStatus.SAVED;
        // A null playlist or a null or empty file name skips writing and goes straight to the
        // error path below.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            status = PlaylistStatus.ERROR_SAVING;
        } else {
            // SAVING is stored before the write. onDestroy reads this status and leaves a saving
            // loader running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    status = PlaylistStatus.SAVED;
                    setStatus(status);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    status = PlaylistStatus.ERROR_SAVING;
                }
            }
        }
        // Every failure path, whether bad input or an IOException, ends here. It stores
        // ERROR_SAVING and broadcasts an error carrying the file name.
        if (status == PlaylistStatus.ERROR_SAVING) {
            setStatus(status);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the given status.
     *
     * @param status status to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every change to the in-memory status is also written to preferences. The static
        // isExpanding and similar checks read that stored copy, not this field.
        saveStatus(PREFERENCE_KEY_STATUS, status);
    }

    /**
     * Broadcasts saved intent with filename.
     *
     * @param fileName name of file saved
     */
    private void broadcastPlaylistSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Uses LocalBroadcastManager, so only receivers in this process get the broadcast.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves status in preferences.
     *
     * @param key key to set
     * @param status status to set
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCE_STRING, 0);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously. The stored status is therefore current before
                // this worker thread goes on to broadcast.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts error.
     *
     * @param fileName optional file name
     * @param playlistId optional playlist ID
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra holds the status field as it is at send time. Callers set the failing status
        // first, so receivers see the reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     *
     * @return playlist, or null if not loaded/expanded yet
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, so callers can check it from another component without an instance
     * of this service.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = loadStatus(ctxWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = loadStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = loadStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled. Every broadcast method depends on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Cancelling it here could leave a half-written
        // file.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Cancellation sets the loader state directly, while the expander is cancelled
                    // through its own method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
            // read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation can come from onStartCommand, through the cancelled flag, or
                    // from the loader or expander being marked cancelled. Any of these turns the
                    // result into CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // we have not been cancelled during loading or expanding
                        if (playlist != null) {
                            broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            broadcastNotLoaded(fileName);
                        }
                    } else {
                        // Assigning the field first lets the error broadcast carry
                        // CANCELLED_LOADING.
                        status = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(status);
                        broadcastError(fileName, null);
                    }
                } else {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared static playlist, which must have been loaded or
                // set beforehand. Otherwise the branch at the end reports ERROR_EXPANDING with no
                // ID.
                final Playlist toExpand = Radio177067_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (toExpand != null) {
                    playlistId = toExpand.id;
                    // Zero is the default when an extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name is not equal to the empty string, so saving can still be
                    // asked for with a null name. savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylist =
                        !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, toExpand.id);
                        return;
                    } else {
                        // expand the playlist
                        if (toExpand != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in a field before use, so a cancel request can reach the
                                // builder while addTracks and build are running.
                                expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.folder);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesId);
                                    final Playlist.PlaylistBuilder builder = expander;
                                    builder.loadMode = toExpand.loadMode;
                                    builder.shuffleMode = toExpand.shuffleMode;
                                    builder.repeatMode = toExpand.repeatMode;
                                    playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                                }
                            }
                        }
                    }
                    // This is checked after building, so a cancel that arrives during the build
                    // overrides a successful result.
                    if (expander != null && expander.isCancelled()) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, toExpand.id);
                    } else {
                        if (playlist != null) {
                            status = PlaylistStatus.EXPANDED;
                            setStatus(status);
                            // AudioService gets the playlist that was expanded from, while the
                            // broadcast carries the new one and makes it current.
                            AudioService.onPlaylistExpanded(toExpand);
                            broadcastPlaylistExpanded(playlist);
                            if (savePlaylist) {
                                // The save runs on this same worker thread after the expanded
                                // broadcast, so listeners hear about the expansion before the save
                                // result.
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            status = PlaylistStatus.ERROR_EXPANDING;
                            setStatus(status);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Radio177067_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing, just let onStartCommand() stop us from running
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation has to be handled here, not in onHandleIntent, because the worker thread
        // may be busy with an earlier intent and would reach the cancel only after that intent
        // finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The intent is still passed on, so the cancel intent also gets queued and handled as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts expanded playlist.
     *
     * @param playlist playlist that was expanded
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the shared current playlist before listeners are
            // told, so a receiver calling getCurrentPlaylist sees the new one.
            Radio177067_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts loaded playlist.
     *
     * @param fileName filename
     * @param playlist playlist that was loaded
     */
    private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the current playlist is updated before the broadcast goes out.
            Radio177067_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts load unsuccessful.
     *
     * @param fileName name of target file
     */
    private void broadcastNotLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status that explains why nothing loaded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
} // class Radio177067_PlaylistManager
