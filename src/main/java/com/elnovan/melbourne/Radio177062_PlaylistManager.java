/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread and reports
 * each outcome to the app through local broadcasts. Every job first records a PlaylistStatus both
 * in a field and in private shared preferences, so other components can query progress through the
 * static helpers without a service instance. A successful load or expansion replaces the static
 * shared playlist before its broadcast goes out, and an expansion can chain into a save of the new
 * playlist. Cancel requests are caught in onStartCommand on the main thread and are seen by the
 * running job through volatile fields.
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
public class Radio177062_PlaylistManager extends IntentService {

    // Action passed in with an Intent telling the Playlist Manager to load a new Playlist.
    //
    private static final String ACTION_LOAD = "com.elnovan.melbourne.Radio177062.PlaylistManager.action.LOAD";

    // Action passed in with an Intent telling the Playlist Manager to expand
    // the current Playlist.
    //
    private static final String ACTION_EXPAND = "com.elnovan.melbourne.Radio177062.PlaylistManager.action.EXPAND";

    // Action passed in with an Intent telling the Playlist Manager to SAVE the specified
    // Playlist file.
    //
    private static final String ACTION_SAVE = "com.elnovan.melbourne.Radio177062.PlaylistManager.action.SAVE";

    // Action passed in with an Intent telling the Playlist Manager to CANCEL any active operation.
    //
    private static final String ACTION_CANCEL = "com.elnovan.melbourne.Radio177062.PlaylistManager.action.CANCEL";

    // Constant for passing in the playlist file name to be loaded, saved, etc.
    //
    private static final String EXTRA_FILENAME = "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";

    /**
     * Oldest acceptable age of a loaded playlist, measured from its stored timestamp; zero or less
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Constants for the resources IDs of arrays to be passed in when the Playlist Manager is
    // being asked to expand an existing Playlist.
    //
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra for expand requests; it is read only when the file name extra is not an empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the default age limit when a load intent carries no age
     * extra.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    // Broadcast Actions to indicate whether a Playlist was successfully loaded or not.
    //
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Constant for broadcasting the ID of the Playlist concerned.
    //
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast action to indicate a Playlist was saved with a new file name.
    //
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast action to notify of an error from one of the long-lasting operations of this class (load,
    // save or expand).
    private static final String BROADCAST_ERROR = "com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.ERROR";

    // Constants passed in Broadcast Intents to indicate the new playlist status or error.
    //
    public static final String EXTRA_STATUS = "com.elnovan.melbourne.PlaylistManager.extra.STATUS";

    /**
     * These four fields are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static so it outlives any one service instance and can be read by other components between
     * jobs.
     */
    private static Playlist currentPlaylist; // the shared in-memory playlist

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reads the status last persisted by writeStatus, falling back to UNKNOWN when nothing has
     * been stored yet, so callers get a value even if the service never ran.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.elnovan.melbourne.Radio177062.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /* Getters and Setters
       ------------------- */

    public static String getPrefix() {
        // Common prefix shared by the action and broadcast names, so intents built from it match
        // the constants above.
        return "com.elnovan.melbourne.Radio177062.PlaylistManager.";
    }

    /**
     * An age of 0 disables the staleness check in loadPlaylistFile, so a playlist built from this
     * intent loads however old its file is.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio177062_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Don't store the current playlist in the static variable except via this setter method.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Don't access the current playlist from the static variable except via this getter method.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading as well, so callers treat an expansion in progress as a busy
     * playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus working = readStatus(contextWrapper);
        return working == PlaylistStatus.LOADING
                || working == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus working = readStatus(contextWrapper);
        return working == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus working = readStatus(contextWrapper);
        return working == PlaylistStatus.SAVING
                || working == PlaylistStatus.EXPANDING;
    }

    /**
     * The name given to the superclass labels the worker thread that runs onHandleIntent.
     */
    public Radio177062_PlaylistManager() {
        super("Radio177062_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here so that every broadcast method can send without looking the manager
        // up again.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel play list loading if we were not actually saving, and any building in progress.
        //
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending()
                        || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending()
                    || builder.isRunning()) {
                // The builder is cancelled whatever the status, because expansion results are
                // thrown away once the service goes.
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Each branch sets its starting status first, so the persisted value shows the job as
            // in progress while it runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, while intents from createLoadIntent pass
                // 0 and skip the check.
                final long acceptableAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                Playlist resultPlaylist = null;
                if (playlistFileName != null
                        && !"".equals(playlistFileName)) {
                    resultPlaylist = loadPlaylistFile(playlistFileName, acceptableAge);
                } else {
                    // A null or empty name reports ERROR_LOADING without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                // Cancellation wins over any result: a playlist loaded just before a cancel
                // request is dropped and reported as CANCELLED_LOADING.
                if (cancelled
                        || loader != null
                        && loader.isCancelled()
                        || this.builder != null
                        && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if (resultPlaylist != null) {
                    // broadcastPlaylistLoaded also stores the playlist as the current one, so
                    // listeners reading getCurrentPlaylist see the new playlist when the broadcast
                    // arrives.
                    Intent broadcastIntent = broadcastPlaylistLoaded(playlistFileName, resultPlaylist);
                    if (broadcastIntent != null) {
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The broadcast carries the status left by loadPlaylistFile, such as STALE or
                    // NOT_FOUND, so receivers can tell why nothing was loaded.
                    Intent broadcastIntent = broadcastPlaylistNotLoaded(playlistFileName);
                    if (broadcastIntent != null) {
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Kept before building so that cancel and error broadcasts can still name the
                    // playlist being expanded.
                    String playlistId = currentPlaylist.id;
                    Playlist resultPlaylist = null;
                    // The four resource IDs name parallel string arrays that addTracks combines
                    // into new tracks.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean toBeSavedAfterExpanding = false;
                    // A missing name (null) still passes this test; savePlaylist then rejects it
                    // and reports ERROR_SAVING after the expansion.
                    if (!"".equals(saveAsFileName)) {
                        toBeSavedAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new builder keeps the current playlist's id and folder, so
                                // the expanded playlist replaces it under the same id.
                                this.builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                                if (this.builder != null) {
                                    String[] files = resources
                                            .getStringArray(filesResourceId);
                                    String[] titles = resources
                                            .getStringArray(titlesResourceId);
                                    String[] descriptions = resources
                                            .getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources
                                            .getStringArray(trackTypesResourceId);
                                    // Carry the playback modes of the current playlist over to the new builder.
                                    this.builder.loadMode = currentPlaylist.loadMode;
                                    this.builder.shuffleMode = currentPlaylist.shuffleMode;
                                    this.builder.repeatMode = currentPlaylist.repeatMode;
                                    resultPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    resultPlaylist = null;
                                }
                            } else {
                                resultPlaylist = null;
                            }
                        } else {
                            resultPlaylist = null;
                        }
                    }
                    // A builder cancelled during build is checked before the result, so a partly
                    // built playlist is never published.
                    if (this.builder != null
                            && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        // Publishing through broadcastPlaylistExpanded also makes the expanded
                        // playlist current before listeners are told.
                        Intent broadcastIntent = broadcastPlaylistExpanded(resultPlaylist);
                        if (broadcastIntent != null) {
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (toBeSavedAfterExpanding) {
                            // The save runs on this same worker thread right after the expand
                            // broadcast, so the status moves on from EXPANDED to SAVING and then
                            // SAVED or ERROR_SAVING.
                            savePlaylist(resultPlaylist, saveAsFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a loaded playlist; with none, the error broadcast carries
                    // neither file name nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing is loaded, savePlaylist receives null and reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), saveAsFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the rest of this instance's life, and both load and
                // expand check it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asking the service to stop leads to onDestroy, which cancels any loader or
                // builder still pending or running.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The playlist and a non-empty name are both required; failing either check, or an IOException
     * from the write, ends in ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist(Playlist playlistToSave, String saveAsFileName) {
        if (playlistToSave != null
                && saveAsFileName != null
                && !"".equals(saveAsFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving goes through a loader built from the playlist, stored in the field so
            // onDestroy and cancel requests can see it.
            this.loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveAsFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveAsFileName);
                // Returning here keeps a successful save from falling through to the error
                // reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveAsFileName, null);
    }

    private Playlist loadPlaylistFile(String playlistFileName, long maxAgeMillis) {
        Playlist result = null;
        // A new loader replaces any earlier one, so cancel requests reach only the latest job.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled()
                        && !loader.isFailed()) {
                    // Age is start time minus the file's timestamp; for example, with the one-day
                    // default of 86,400,000 ms, a playlist stamped 25 hours earlier gives
                    // 90,000,000 ms and is marked STALE, and a timestamp later than the start time
                    // gives a negative age and is also STALE.
                    long elapsed = startTime - loader.timestamp;
                    if (maxAgeMillis > 0L
                            && (elapsed < 0L || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is converted and returned; in every other case the
                        // result is null and the caller sends the not-loaded broadcast.
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, which lets a missing file be
                // reported as NOT_FOUND rather than as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // The status is persisted as well as kept in memory so that the static readStatus helpers
        // see it from any component.
        writeStatus("STATUS", newStatus);
    }

    private Intent broadcastPlaylistLoaded(String playlistFileName, Playlist loadedPlaylist) {
        Intent intent = null;
        if (loadedPlaylist != null) {
            // Returns null for a null playlist, and the caller then sends nothing.
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(loadedPlaylist);
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        }
        return intent;
    }

    private Intent broadcastPlaylistNotLoaded(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        return intent;
    }

    private Intent broadcastPlaylistExpanded(Playlist newPlaylist) {
        Intent intent = null;
        if (newPlaylist != null) {
            intent = new Intent();
            // The action is built from getPrefix, so it has the same form as the other broadcast
            // names.
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(newPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        }
        return intent;
    }

    private void broadcastPlaylistSaved(String saveAsFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, saveAsFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String failedFileName, String failedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which operation failed and whether it was
        // cancelled or in error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (failedFileName != null) {
            intent.putExtra(EXTRA_FILENAME, failedFileName);
        }
        if (failedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, failedPlaylistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences("com.elnovan.melbourne.Radio177062.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously, so the new status is stored before the job goes on
                // to its next step or broadcast.
                editor.commit();
            }
        }
    }
}
