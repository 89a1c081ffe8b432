/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static readStatus helpers. A loaded or expanded playlist is kept in a static field that
 * outlives each service instance: expanding reads it, replaces it with the expanded version and
 * may then save it. Cancel requests are acted on in onStartCommand on the main thread, which flags
 * the running loader or expander; the worker checks those flags once its current step returns.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio177046_PlaylistManager extends IntentService {

    /* A broadcast manager for sending broadcast messages */
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by actions and broadcasts; getActionPrefix hands it out so receivers can build
     * matching filters. Extras use the shorter EXTRA_PREFIX instead.
     */
    private static final String PREFIX = "com.elnovan.melbourne.Radio177046.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.elnovan.melbourne.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +   "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

    private static final String SHARED_PREFS_NAME = "com.elnovan.melbourne.Radio177046.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it survives across service instances; it is written by a successful load, a
     * successful expand and setCurrentPlaylist, and read by expand and save, with no locking
     * around either.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread; volatile so the
     * worker sees the change.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so onStartCommand and onDestroy on the main thread see the loader or builder the
     * worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value persisted by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio177046_PlaylistManager() {
        super("Radio177046_PlaylistManager");
    }

    /**
     * Passing 0 ms disables the staleness check in loadPlaylist, which only applies when the
     * maximum age is above zero; a load intent without this extra falls back to one day in
     * onHandleIntent.
     */
    static Intent newLoadIntent(final android.content.Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio177046_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IO error. Cancel and
     * loader failure leave the status unchanged, so onHandleIntent must tell those cases apart
     * itself.
     */
    private Playlist loadPlaylist(final String pathname, final long maxAgeMSecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so age counts from the start of the request. Example:
                // timestamp 1,000, now 5,000 and max age 3,000 give age 4,000, which is over
                // 3,000, so STALE; a timestamp later than now gives a negative age and is stale
                // too.
                final long now = System.currentTimeMillis();

                loader.load(this, pathname);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAgeMSecs > 0L && (age < 0L || age > maxAgeMSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it as current and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fno) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Gives UNKNOWN when nothing was ever written; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                final String val = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(val);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code install the playlist that a later expand or save acts on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it goes straight to
     * ERROR_SAVING. The playlist is wrapped in a loader stored in the shared field, which
     * onDestroy leaves running while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String newFilename) {
        boolean saved = false;

        if (playlist != null && newFilename != null && !"".equals(newFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, newFilename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(newFilename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Covers both rejected input and an IOException from save; the error broadcast carries the
        // filename even when it is null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(newFilename, null);
        }
    }

    /**
     * Field first, then preferences, so broadcasts built afterwards carry the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String mmFilename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, mmFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String prefName, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus on any thread
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, which is how receivers tell one kind of failure from
     * another; filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, which remains after the service finishes, so they
     * report the last recorded step rather than whether work is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish, but any running or pending expansion is
        // cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is validated.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; it applies only when the extra
                // is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a returned playlist, which is then discarded without
                    // becoming current. The expander check can also pick up a builder left
                    // cancelled by an earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            msgIntent.putExtra(EXTRA_FILENAME, filename);
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                    } else {
                        // The status extra explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader failed without throwing.
                        final Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra(EXTRA_STATUS, status.name());
                        msgIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                } else {
                    // Reached for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist out
                // partway through.
                final Playlist unexpanded = currentPlaylist;
                if (unexpanded != null) {
                    final String unexpandedPlaylistId = unexpanded.id;
                    Playlist expanded = null;
                    // The four array ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and records ERROR_SAVING.
                    final boolean doSave = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building starts skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the load, shuffle and repeat modes
                                // of the one it replaces.
                                expander.loadMode = unexpanded.loadMode;
                                expander.shuffleMode = unexpanded.shuffleMode;
                                expander.repeatMode = unexpanded.repeatMode;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building is found only after build returns, and it wins over
                    // any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expanded != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the unexpanded playlist before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(unexpanded);
                        if (expanded != null) {
                            final Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // No current playlist exists, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current, so a load, an expand or setCurrentPlaylist
                // must come first; savePlaylist then sets SAVING again.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Intentionally blank
            }
        }
    }

    /**
     * Runs on the main thread even while the worker is busy, so a cancel takes effect at once
     * instead of waiting in the queue. It flags the loader and expander, asks the service to stop,
     * and still passes the intent to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
