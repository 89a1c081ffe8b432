/*
 * Runs playlist work on the IntentService worker thread: load intents read a playlist file and
 * check its age, expand intents rebuild the current playlist from string-array resources and may
 * save it, and save intents write the current playlist to a file. Each outcome reaches callers as
 * a local broadcast built from the ACTION_PLAYLIST_* or ACTION_ERROR constants, carrying the
 * filename or playlist id. Every status change goes through setStatus, which keeps it in a
 * volatile field and in shared preferences, so static helpers such as readStatus can query it from
 * other components. The current playlist lives in a static field shared across service instances,
 * and cancel intents are caught in onStartCommand so they take effect while earlier work is still
 * running.
 */
package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio177061_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds only the status under KEY_CURRENT_STATUS; putStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.elnovan.melbourne.Radio177061.PlaylistManager";
    public static final String ACTION_PREFIX = "com.elnovan.melbourne.Radio177061.PlaylistManager.";
    private static final String KEY_CURRENT_STATUS = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Extra holding the permitted playlist age in milliseconds; zero or less turns the staleness
     * check in loadPlaylist off.
     */
    private static final String LOAD_MAX_AGE_MILLIS = "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only by the expand branch, where it decides whether the expanded playlist is written to
     * the FILENAME extra.
     */
    private static final String LOAD_SAVE_PLAYLIST = "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXPAND_TITLES = "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXPAND_DESCRIPTIONS = "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXPAND_FILES = "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXPAND_TRACK_TYPES = "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String STATUS = "com.elnovan.melbourne.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILENAME = "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_LOAD_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * Static so the playlist outlives each service instance; the load, expand and save branches
     * all read or replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy cancel the loader and expander on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared, so it also affects later intents handled by the
     * same instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio177061_PlaylistManager() {
        super("Radio177061_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which disables the staleness check, so any readable file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio177061_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(LOAD_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no usable playlist results, leaving the reason in status: NOT_FOUND,
     * ERROR_LOADING, STALE, or unchanged when the loader reports cancellation or failure.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // The clock is read before load, so the age is measured from when loading started.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                return playlist;
            }

            final long elapsed = now - playlistLoader.timestamp;
            // With the one-day default, a file stamped 25 hours ago gives elapsed 90,000,000 >
            // 86,400,000 and is STALE; a negative elapsed means the timestamp lies in the future
            // and is treated as stale too.
            if ((maxAgeMillis > 0) && ((elapsed < 0) || (elapsed > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, but the static loadedPlaylist is only replaced by
            // onHandleIntent after its cancel check.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance, and UNKNOWN
     * when nothing was stored; a stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(KEY_CURRENT_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_CURRENT_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a completed write sets SAVED and broadcasts ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses playlistLoader for writing, and onDestroy leaves it alone while status is
            // SAVING so a save in progress is not cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setLoadedPlaylist(Playlist expanded) {
        loadedPlaylist = expanded;
    }

    /**
     * The field is set first because broadcastError reads it; putStatus commits synchronously, so
     * readStatus sees the value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_CURRENT_STATUS, status);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any component holding a ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled; otherwise a running or pending loader is
        // marked cancelled, and a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread; each branch first sets an in-progress
     * status, then broadcasts its outcome.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // A missing extra falls back to one day, whereas createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(LOAD_MAX_AGE_MILLIS, DEFAULT_LOAD_MAX_AGE_MILLIS);

                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading so a cancel that arrived mid-load wins over any result;
                // the expander check also catches an expander left cancelled by an earlier expand.
                if ((cancelled) || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(STATUS, status.name());
                    broadcast.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers calling getLoadedPlaylist get
                        // the new playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(FILENAME, filename);
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whichever playlist is current; with none, it ends in
                // ERROR_EXPANDING and an error broadcast naming neither file nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loaded = loadedPlaylist;
                Playlist expanded = null;
                boolean save = false;

                if (loaded != null) {
                    final String loadedId = loaded.id;
                    // Each extra is a string-array resource id; a missing one defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXPAND_FILES, 0);
                    final int titlesId = intent.getIntExtra(EXPAND_TITLES, 0);
                    final int descriptionsId = intent.getIntExtra(EXPAND_DESCRIPTIONS, 0);
                    final int trackTypeId = intent.getIntExtra(EXPAND_TRACK_TYPES, 0);
                    final String filename = intent.getStringExtra(FILENAME);

                    // Saving is considered only when the filename is not empty; a null filename
                    // still reads the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(LOAD_SAVE_PLAYLIST, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if ((loaded != null) && (getResources() != null)) {
                        // The builder is created with the loaded playlist's id and folder, and is
                        // kept in playlistExpander so cancel requests can reach it.
                        playlistExpander = new Playlist.PlaylistBuilder(loaded.id, loaded.folder);
                        if (playlistExpander != null) {
                            final String[] files = getResources().getStringArray(filesId);
                            final String[] titles = getResources().getStringArray(titlesId);
                            final String[] descriptions = getResources().getStringArray(descriptionsId);
                            final String[] trackTypes = getResources().getStringArray(trackTypeId);
                            final Playlist.PlaylistBuilder builder = playlistExpander;
                            // Playback settings are copied from the loaded playlist so
                            // only the track lists differ.
                            builder.loadMode = loaded.loadMode;
                            builder.shuffleMode = loaded.shuffleMode;
                            builder.repeatMode = loaded.repeatMode;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel that arrived during building wins even if a playlist was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loaded);

                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swapped before broadcasting, and saving runs afterwards, so
                            // ACTION_PLAYLIST_SAVED or the save error follows
                            // ACTION_PLAYLIST_EXPANDED.
                            loadedPlaylist = expanded;
                            broadcast.putExtra(PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a cancel
     * reaches the loader and expander while the worker is still inside an earlier intent; stopSelf
     * then asks the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously on the calling thread, letting readStatus in other components
     * see the change at once.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status comes from the field, so callers set it first; filename and playlist id are added
     * only when non-null, which is why expand errors carry at most the id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
