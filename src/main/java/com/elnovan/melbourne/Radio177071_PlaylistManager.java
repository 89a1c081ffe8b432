/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes a
 * playlist to a file. A CANCEL intent is caught in onStartCommand and flags the job that is
 * running. Each step records its PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read it from
 * any context. Results go out as local broadcasts. The last loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE read, so they depend on an earlier LOAD or
 * setCurrentPlaylist.
 */
package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents to onHandleIntent one at a time, so the job fields below describe at
 * most one running job; only the cancel and teardown paths touch them from the main thread.
 */
public class Radio177071_PlaylistManager extends IntentService {
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.elnovan.melbourne.Radio177071.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREFERENCE = "STATUS";
    private static final String ACTION_PREFIX = "com.elnovan.melbourne.Radio177071.PlaylistManager.";
    
	/**
	 * Static, so a playlist loaded by one started instance stays available to the next EXPAND or
	 * SAVE and to getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
    /**
     * Loader and builder of the job in progress. They are volatile because onStartCommand and
     * onDestroy read them on the main thread to cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; LOAD and EXPAND check it and end with a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * result read it to report why a job failed.
     */
    private volatile PlaylistStatus status;
    
    /**
     * Assigned in onCreate, before any intent reaches onHandleIntent, so the broadcast helpers can
     * use it without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    
    public Radio177071_PlaylistManager() {
        super("Radio177071_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177071.PlaylistManager.action.LOAD", null, context,
                Radio177071_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, since that check runs only
        // for positive values.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the named file with a new PlaylistLoader held in fileHandler so a cancel can reach it.
     * Returns the playlist, or null when the load is cancelled, fails, is stale, is missing or
     * throws. On success it sets FRESH and hands the playlist to AudioService. On the stale,
     * missing and I/O error paths it sets a matching status, which onHandleIntent then puts into
     * the PLAYLIST_NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(final String uuid, final long maxFileAgeMillis) {
        Playlist playlist = null;
        
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler == null)
            return playlist;
        
        try {   
            // The time is taken before the load, so the age compares the file stamp with when the
            // request began, not with when reading finished.
            long now = System.currentTimeMillis();
            fileHandler.load(this, uuid);
            if (fileHandler.isCancelled() || fileHandler.isFailed())
                return playlist;
            
            // If max age requested, check if file is fresh
            if (maxFileAgeMillis > 0) {
                // Example: with a limit of 86400000 ms and a file stamped 90000000 ms before now,
                // age is 90000000, above the limit, so the status becomes STALE and null is
                // returned.
                long age = now - fileHandler.timestamp;
                // A negative age means the stamp lies after now. It is treated as stale, just like
                // an over-age file.
                if (age < 0 || age > maxFileAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            
            playlist = fileHandler.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Allow the AudioService to access the new playlist
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfx) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers can
            // tell the two cases apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException iox) {
            iox.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;                    
    }  

    /**
     * Reads the status persisted by setStatus, so callers need no reference to a running service
     * instance. It returns UNKNOWN when nothing is stored. The stored name goes through
     * PlaylistStatus.valueOf, which throws IllegalArgumentException for a string that is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;          
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREFERENCE))
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
 
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist under filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in fileHandler so a CANCEL arriving mid-save can mark it cancelled; onDestroy
            // leaves it alone while the status is SAVING.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null)
                return;
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from reaching the error status below.
                return;
            }
            catch (IOException iox) {
                iox.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step: the field feeds this instance's
     * broadcasts, and the preference feeds the static queries such as isLoading.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        savePreference(PLAYLIST_STATUS_PREFERENCE, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void savePreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, unlike apply, so the new status is stored before
                // the job goes on to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Reports a failure together with the current status name. Filename and playlistId are added
     * only when non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reason comes from the status field, so callers set the failure status before calling
        // this.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it too, so during an expansion all
     * three queries return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown, a pending or running loader is marked cancelled unless the status is
        // SAVING, so a save in progress is not cut off. A pending or running builder is cancelled
        // in every case.
        if (status != PlaylistStatus.SAVING && fileHandler != null
                && (fileHandler.isPending() || fileHandler.isRunning()))
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        // LOAD needs a non-empty FILENAME extra. On success the playlist becomes currentPlaylist
        // and PLAYLIST_LOADED carries the filename and playlist id. Otherwise PLAYLIST_NOT_LOADED
        // carries the status that loadPlaylist left.
        if ("com.elnovan.melbourne.Radio177071.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86400000 ms, which is 24 hours; newLoadIntent always
            // puts 0, which turns the check off.
            long maxAgeMillis = intent.getLongExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because a CANCEL can arrive on the main thread while
            // loadPlaylist runs. The cancelled error replaces the normal result even if a playlist
            // was read.
            if (cancelled || (fileHandler != null && fileHandler.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            Intent result = new Intent();
            if (playlist != null) {
                result.setAction("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_LOADED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                result.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
                result.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            }
            else {
                result.setAction("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING. It stays LOADING when the loader reports failure without
                // loadPlaylist setting a status.
                result.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
                result.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
            }
            localBroadcastManager.sendBroadcast(result);
        }
        else if ("com.elnovan.melbourne.Radio177071.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND builds a new playlist with the same id and folder as currentPlaylist, takes
            // its tracks from four string-array resources named by the intent extras, and can then
            // save it.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            boolean saveAfterExpanding = false;
            // Each resource id defaults to 0 when its extra is absent; the four arrays are passed
            // together to addTracks.
            int filesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0);
            int trackTypesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0);
            String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
            // A null FILENAME passes this test, so with SAVE_AFTER_EXPANDING set, savePlaylist
            // then reports ERROR_SAVING.
            if (!"".equals(filename)
                    && intent.getBooleanExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;

            Playlist expandedPlaylist = null;
            // A CANCEL that is already flagged skips reading the resources entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                    // Held in the expander field so a CANCEL or onDestroy on the main thread can
                    // stop the build.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = expander;
                        // Playback modes are copied from the source playlist; only the tracks come from
                        // resources.
                        builder.loadMode = playlist.loadMode;
                        builder.shuffleMode = playlist.shuffleMode;
                        builder.repeatMode = playlist.repeatMode;
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after building, because a cancel during addTracks or build leaves the
            // expander flagged as cancelled.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                Intent result = new Intent();
                result.setAction("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast is sent, so receivers calling
                // getCurrentPlaylist get the expanded playlist.
                currentPlaylist = expandedPlaylist;
                result.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                localBroadcastManager.sendBroadcast(result);
                // The save runs after the EXPANDED broadcast, so a save failure is reported as a
                // separate error and the expansion still stands.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.elnovan.melbourne.Radio177071.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes currentPlaylist to the FILENAME extra; savePlaylist sets SAVING again
            // and handles a null playlist or name.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they take effect while another intent is being processed
        if (intent != null
                && "com.elnovan.melbourne.Radio177071.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // These writes run on the main thread while onHandleIntent may be mid-job on the
            // worker thread; the volatile fields make them visible there.
            cancelled = true;
            if (fileHandler != null)
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf asks the service to stop, which leads to onDestroy. The super call below
            // still passes this intent on, and onHandleIntent has no branch for CANCEL.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
