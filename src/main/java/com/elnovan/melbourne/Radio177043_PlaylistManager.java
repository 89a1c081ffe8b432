/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose extras carry the filename, playlist id or
 * status name. onHandleIntent dispatches on the intent action to loadPlaylist, to a resource-based
 * expansion, or to savePlaylist. Each step records its progress through setStatus, which also
 * writes it to private shared preferences so the static isXxx helpers can read it from any
 * ContextWrapper, even after the service is destroyed. The static currentPlaylist is shared
 * between requests: a successful load or expansion replaces it, and expansion and save read it.
 * Cancellation arrives through onStartCommand on the main thread and reaches the worker through
 * volatile flags and the loader and expander states.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio177043_PlaylistManager extends IntentService {

    /* Intent actions */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /* Broadcasts */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /* Intent extras */
    private static final String EXTRA_FILENAME = "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.elnovan.melbourne.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every action and broadcast constant is this prefix plus a suffix, so a receiver filters on
     * getActionPrefix() followed by, for example, "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.elnovan.melbourne.Radio177043.PlaylistManager.";
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy read them and change their
     * cancel state on the main thread, while onHandleIntent replaces them on the worker thread.
     * loader is replaced on every load and on every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    /**
     * cancelled is set by a cancel intent and never cleared in this class, so later load and
     * expand requests handled by the same service instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and broadcastPlaylistNotLoaded copy this value's name into EXTRA_STATUS, so
     * the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The field is static so it outlives each service instance and is reachable from the static
     * getter and setter.
     */
    private static Playlist currentPlaylist;

    /* Status values */
    private static final String STATUS = "STATUS";

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist because that
     * check applies only when maxAgeMillis is greater than 0. An intent without this extra gets
     * the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio177043_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio177043_PlaylistManager() {
        super("Radio177043_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(Radio177043_PlaylistManager.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because the worker thread takes intents one at a time and would
        // reach a queued cancel only after the running request ends. Marking the loader and
        // expander lets a running load or expansion notice. super.onStartCommand still queues the
        // intent, and the ACTION_CANCEL branch in onHandleIntent does nothing with it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
                // stopping expand
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Change the status and store it in persistent memory.
     *
     * @param newStatus The enum value that represents the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory field is updated first and then persisted, so broadcasts sent right after
        // this call read the new value.
        status = newStatus;
        storeStatus(STATUS, newStatus);
    }

    /**
     * Reads the status of the playlist manager service from persistent memory,
     * to find out if it is in the middle of trying to load, expand or save.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences("com.elnovan.melbourne.Radio177043.PlaylistManager", Context.MODE_PRIVATE);

        // A missing key gives UNKNOWN. A stored value is the enum name written by storeStatus and
        // is turned back into the enum with valueOf.
        if ((prefs != null) && (prefs.contains(STATUS))) {
            String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusString);
        }

        return playlistStatus;
    }

    /**
     * Indicates whether the playlist manager service is currently in the
     * process of expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the playlist manager service is currently in the
     * process of loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // A persisted status is read here rather than the instance field, so callers can query it
        // without a reference to the service.
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates whether the playlist manager service is currently in the
     * process of saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Stores the status to persistent memory so that it can still be read
     * after the playlist manager service has been destroyed.
     */
    private void storeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.elnovan.melbourne.Radio177043.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the calling thread, normally the worker thread,
                // so the status is on disk before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // On destroy a pending or running load is cancelled, except while the status is SAVING,
        // because savePlaylist keeps its own loader in the same field.
        boolean isSaving = (status == PlaylistStatus.SAVING);
        if ((!isSaving) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending or running expansion is always cancelled when the service is destroyed.
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
            // stopping expand
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the request with ERROR_LOADING before any loader
                // is created, and the error broadcast omits the filename when it is null.
                boolean filenameIsValid = ((filename != null) && (!("".equals(filename))));

                if (!filenameIsValid) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The cancel test runs after loadPlaylist returns, so a cancel during loading
                // overrides any status loadPlaylist set, such as FRESH or STALE, with
                // CANCELLED_LOADING. A cancelled expander left over from an earlier request also
                // counts.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // handle cancel request
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // have playlist
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null result carries whatever status loadPlaylist left in EXTRA_STATUS, for
                    // example STALE or NOT_FOUND.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds a new playlist with the current playlist's id and folder plus
                // tracks from four string array resources. It requires a current playlist;
                // otherwise it reports ERROR_EXPANDING without an id.
                final Playlist oldPlaylist = Radio177043_PlaylistManager.currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                Playlist newPlaylist = null;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final boolean afterExpandingSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Saving needs the flag and a filename other than "". A null filename passes this
                // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveRequested = (afterExpandingSave && ((!("".equals(filename)))));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder is stored in the volatile field before tracks are added, so
                        // a cancel intent or onDestroy can stop it while it runs.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);

                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The load, shuffle and repeat modes are copied so the expanded
                            // playlist plays the same way as the one it replaces.
                            expander.loadMode = oldPlaylist.loadMode;
                            expander.shuffleMode = oldPlaylist.shuffleMode;
                            expander.repeatMode = oldPlaylist.repeatMode;
                            newPlaylist = expander
                                    .addTracks(files, titles, descs, trackTypes)
                                    .build();
                        }
                    }
                }

                // handle cancel request
                if ((expander != null) && (expander.isCancelled())) {
                    // This is checked after build, so a cancel during addTracks or build reports
                    // CANCELLED_EXPANDING with the old playlist id instead of a result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the old playlist before broadcastPlaylistExpanded
                    // replaces currentPlaylist with the new one.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (newPlaylist != null) {
                        broadcastPlaylistExpanded(newPlaylist);
                    }

                    // Saving happens after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and receivers see
                    // EXPANDED first.
                    if (saveRequested) {
                        savePlaylist(newPlaylist, filename);
                    }// else: don't save
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save writes whatever is current: the latest loaded or expanded playlist, or one
                // set through setCurrentPlaylist. If there is none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * @return the loaded playlist, or null if it could not be loaded, the load
     * was cancelled or the playlist is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader is published in the volatile field before load starts, so onStartCommand
        // can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        PlaylistStatus newStatus;
        try {
            // The time is taken before loading, so the time spent reading the file does not add to
            // the playlist's age.
            final long nowTimestamp = System.currentTimeMillis();
            loader.load(Radio177043_PlaylistManager.this, filename);

            // A cancelled or failed load returns null without changing the status, which leaves
            // LOADING for the caller to replace or report.
            if ((!loader.isCancelled()) && (!loader.isFailed())) {
                // For example, with a max age of 86400000 and a saved timestamp 100000000 ms ago,
                // the age exceeds the limit and the status becomes STALE. A timestamp in the
                // future gives a negative age and is also treated as stale.
                final long playlistAge = nowTimestamp - loader.timestamp;

                if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                    // too old
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.toPlaylist(Radio177043_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before the loaded broadcast is sent
                // by the caller.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(newStatus);
        return playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
            // sees the newly loaded playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
        /* } else: broadcastPlaylistNotLoaded should have been used */
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name goes into the extra so receivers can tell a stale playlist from
        // a missing or unreadable one.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in the loaded case, the expanded playlist becomes current before receivers are
            // notified.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        boolean filenameValid = ((filename != null) && (!("".equals(filename))));
        boolean havePlaylist = (playlist != null);

        if (filenameValid && havePlaylist) {
            // SAVING is set again here because the expand path reaches this method without the
            // ACTION_SAVE branch having set it.
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for a loader wrapping the playlist, which is why
            // onDestroy leaves it alone while saving.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Radio177043_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An invalid filename, a null playlist and an IOException all end here with ERROR_SAVING
        // and an error broadcast that carries the filename.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is always included, while the filename and playlist id are added only when they
     * are non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * This replaces the playlist used by the next expand or save without sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio177043_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * @return the playlist that is current in the playlist manager service,
     * i.e. which was the result of the most recent parse or expansion (save
     * doesn't change this) or was set explicitly, or null if there is none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
