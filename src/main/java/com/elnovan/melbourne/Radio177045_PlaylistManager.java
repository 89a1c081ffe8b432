/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in the status field and in shared preferences, so other components can poll
 * it through getStatus and the static check methods without binding to the service. LOAD reads a
 * file through a PlaylistLoader and publishes the result as the static currentPlaylist. EXPAND
 * builds a larger playlist from currentPlaylist plus track arrays taken from resources, and can
 * chain into a save. SAVE writes currentPlaylist to a file, and CANCEL is acted on in
 * onStartCommand on the main thread, which marks the shared loader and builder as cancelled so the
 * worker's later checks can stop.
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
 * One instance handles intents serially; state that must outlive an instance lives in the static
 * currentPlaylist and in shared preferences.
 */
public class Radio177045_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFS_NAME = "com.elnovan.melbourne.Radio177045.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.elnovan.melbourne.Radio177045.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elnovan.melbourne.Radio177045.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elnovan.melbourne.Radio177045.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elnovan.melbourne.Radio177045.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.elnovan.melbourne.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Staleness limit used when a LOAD intent has no max-age extra: 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist survives the service being destroyed between intents, and so other
     * classes can read or replace it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) reads and cancels these while
     * the worker thread replaces them; each load and save creates a fresh loader here, each EXPAND
     * a fresh builder.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; nothing in this class clears it, so it also affects later LOAD and
     * EXPAND intents handled by the same instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    // Current status; also stored in the shared preferences so it can be polled

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio177045_PlaylistManager() {
        super("Radio177045_PlaylistManager");
    }


    /**
     * A max age of zero turns off the staleness check in load, so an existing file is accepted
     * however old its timestamp.
     */
    static Intent createLoadIntent (Context context, String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177045_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;

    }

    /**
     * Returns the playlist read from fileName, or null when the file is stale, missing or
     * unreadable, and status records which; for a read that is cancelled or fails without
     * throwing, status is left as the caller set it (LOADING).
     */
    private Playlist load (String fileName, long maxAge) {

        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();

        if (fileStore != null) {

            try {
                // Taken before the read so the time spent loading does not count towards the
                // file's age.
                long now = System.currentTimeMillis();

                fileStore.load(this, fileName);

                // A cancelled or failed loader yields null without a status change; onHandleIntent
                // then tells cancellation apart by checking the loader again.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long fileAge = now - fileStore.timestamp;

                    // With maxAge 86400000 and a timestamp two days old, fileAge is 172800000,
                    // larger than maxAge, so the file is STALE and null is returned; a negative
                    // age means a timestamp in the future and counts as stale too, while a maxAge
                    // of zero or less skips the test.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even while no service instance exists; an absent key gives UNKNOWN.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains("STATUS")) {
            // The literal key matches the STATUS constant used by setStatus; valueOf throws
            // IllegalArgumentException if the stored string is not a PlaylistStatus name.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                    }

        return status;
        }


    public static String getPreferencesPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

            }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks see the last status written, which stays in place until the next setStatus
     * call.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Writes playlist to fileName and broadcasts SAVED or an error; a null playlist or a null or
     * empty name skips writing and reports ERROR_SAVING.
     */
    private void save (Playlist playlist, String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // A new loader wrapping the playlist does the writing; onDestroy leaves it running
            // while status is SAVING.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {

                try {
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries ERROR_SAVING because setStatus ran just before it.
        broadcastError(fileName, null);
    }

            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a save run to completion
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            // The loader is cancelled by writing its state directly rather than through a method.
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the intent the worker thread is already handling.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed on below and queued, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here so the field, which broadcasts read, matches what
     * getStatus returns to other components.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(STATUS, status);
    }



    private void broadcastPlaylistSaved (String fileName) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);

    }



    private void saveStatusPreference (String preferenceKey, PlaylistStatus status) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(preferenceKey, status.name());
                // commit writes before returning, so the status is persisted before any broadcast
                // that follows it.
                editor.commit();
            }
        }

    }

    /**
     * Sends the current status name as the reason, so setStatus must run before this; fileName and
     * playlistId are added only when not null.
     */
    private void broadcastError (String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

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
     * Runs on the single worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day default applies; createLoadIntent always sets
                // zero, which disables the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
        }
                else {

                    Playlist loadedPlaylist = load(fileName, maxAge);

                    // A cancellation counts whether it came from the flag, the loader or a builder
                    // left from an earlier EXPAND on this instance, and it wins over any playlist
                    // load returned.
                    if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (loadedPlaylist != null) {

                            if (loadedPlaylist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published as current before the broadcast, so receivers calling
                                // getCurrentPlaylist see it.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                            // still LOADING when the loader failed without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a LOAD or
                // setCurrentPlaylist must have supplied one; otherwise the last branch reports
                // ERROR_EXPANDING with no ids.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {

                    String sourceId = sourcePlaylist.id;

                    // Each of the four string-array resource ids is needed: a missing extra gives
                    // 0, and Resources.getStringArray throws NotFoundException for an id that
                    // names no resource.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a name that is not empty; a null name passes
                    // this test and then makes save report ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {

                        Resources r = getResources();

                        if (r != null) {
                            // The builder starts from the source playlist's id and folder, and the
                            // source's load, shuffle and repeat modes are copied before the
                            // resource tracks are added and build is called.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);

                            if (expander != null) {
                                String[] fileNames = r.getStringArray(fileResId);
                                String[] titles = r.getStringArray(titleResId);
                                String[] descriptions = r.getStringArray(descResId);
                                String[] types = r.getStringArray(typeResId);
                                expander.loadMode = sourcePlaylist.loadMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, types).build();}
                        }
                    }

                    // Checked before the result, so a cancelled builder is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }

                    else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the source playlist here, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before any save below, which
                            // writes this expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                // The save runs on this same worker thread, so status moves on from EXPANDED to
                // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                if (saveAfterExpanding) {
                                save(expandedPlaylist, fileName);
                }
                        }

        }
        else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            }

            }

            else if (ACTION_SAVE.equals(action)) {

                // For a null playlist or a bad name the status still passes through SAVING before
                // save sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current, which may be a loaded or an expanded playlist, or
                // null, which save reports as ERROR_SAVING.
                save(currentPlaylist, fileName);

            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
        }

        }


    }

}
