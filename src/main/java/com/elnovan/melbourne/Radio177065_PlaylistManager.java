/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued Intent at a
 * time, with the Intent action picking the branch in onHandleIntent. Results go out as local
 * broadcasts that carry the file path, the playlist id or the status name. The last loaded or
 * expanded playlist is kept in a static field that other code reads and replaces through
 * getCurrentPlaylist and setCurrentPlaylist. Each step writes its status to a field and to
 * SharedPreferences, so the static helpers such as isLoading can read it without a service
 * instance. Cancel intents are caught in onStartCommand on the main thread, which flags the loader
 * and builder that the worker checks after each step.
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

public class Radio177065_PlaylistManager extends IntentService {
	/**
	 * Action strings are built from getActionPrefix(), while the extras below use a fixed string,
	 * so only actions and broadcasts change with the prefix.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    // Extras use a prefix without the station part
    private static final String EXTRA_FILENAME = "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    static final String EXTRA_PLAYLIST_ID = "com.elnovan.melbourne.PlaylistManager."
            + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.elnovan.melbourne.PlaylistManager."
            + "extra.STATUS";
    
    /**
     * Name of the SharedPreferences file that holds the last status under the PROPERTIES_STATUS
     * key; putStatus writes it and getStatus reads it.
     */
    private static final String PROPERTIES_NAME = "com.elnovan.melbourne.Radio177065.PlaylistManager";
    private static final String PROPERTIES_STATUS = "STATUS";
    
    /**
     *
     * @return String prepended to all Action strings and Broadcast Local Intents
     */
    public static String getActionPrefix(){
        return "com.elnovan.melbourne.Radio177065.PlaylistManager.";
    }
    
    /**
     * @return The Intent to run this Service with
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio177065_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Static, so it outlives each service instance; an expand or save request works on whatever
     * playlist the last load or expand left here.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    private LocalBroadcastManager localBroadcastManager;
    
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio177065_PlaylistManager(){
        super("Radio177065_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running during a save is left alone, so stopping the service does not
        // cut off a write that has already started.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent, because queued intents wait behind
        // the one in progress; setting the flags at once lets the running load or expand stop
        // early.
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
        
        // The cancel intent still goes to super, so it is queued and later reaches the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null){
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String path = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 24 hours (86,400,000 ms) when the extra is absent.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24*60*60*1000);
            
            if (path == null || "".equals(path)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(path, null);
                return;
            }
            Playlist playlist = loadPlaylist(path, maxAge);
            // The cancel check comes before the null check, so a cancelled load reports
            // CANCELLED_LOADING through BROADCAST_ERROR rather than BROADCAST_PLAYLIST_NOT_LOADED.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(path, null);
                return;
            }
            
            // A null result carries the reason in the status that loadPlaylist set: NOT_FOUND,
            // STALE or ERROR_LOADING. A loader that reports failure without throwing leaves the
            // status at LOADING.
            if (playlist == null){
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, path);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }else{
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, path);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String originalPlaylistId = playlist.id;
            final Playlist expandedPlaylist;
            
            // A missing extra gives resource id 0, which is passed on to getStringArray as it is.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            String savePath = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a save path that is not empty; a null path gets past
            // this test but savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(savePath) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);
            String[] files=null, titles=null, descriptions=null, trackTypes=null;
            
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder starts from the current playlist's id and folder and copies its
                    // load, shuffle and repeat modes, so the expanded playlist has the same
                    // settings plus the tracks from the four resource arrays.
                    expander = new Playlist.PlaylistBuilder(playlist.id,
                            playlist.folder);
                    if (expander != null) {
                        files = res
                        .getStringArray(filesResId);
                        titles = res
                                .getStringArray(titlesResId);
                        descriptions = res
                                .getStringArray(descriptionsResId);
                        trackTypes = res
                                .getStringArray(trackTypesResId);
                        expander.loadMode = playlist.loadMode;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expandedPlaylist = expander.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypes)
                                .build();
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
            } else {
                expandedPlaylist = null;
            }

            // Checked after the build returns, because a cancel sent through onStartCommand can
            // mark the builder cancelled while addTracks or build is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            // On success the expanded playlist replaces currentPlaylist before an optional save,
            // so a later ACTION_SAVE writes the expanded version.
            if (expandedPlaylist != null){
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the playlist as it was before expansion, since currentPlaylist is
                // replaced only after this call.
                AudioService.onPlaylistExpanded(playlist);
                Intent broadcastIntent = new Intent();
                if (expandedPlaylist != null) {
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                if (save) {
                    savePlaylist(expandedPlaylist, savePath);
                }
            }else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this request runs; if it is null,
            // savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String path  = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, path);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel requests are handled in onStartCommand
        }
    }

    
    /**
     * Reads the stored status, not the instance field, so callers get the last status written by
     * any run of the service, or UNKNOWN if none was stored. valueOf throws if the stored name is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences properties = context
                .getSharedPreferences(PROPERTIES_NAME, 
                        Context.MODE_PRIVATE);
        if (properties != null) {
            if (properties.contains(PROPERTIES_STATUS)) {
                status = PlaylistStatus.valueOf(properties.getString(
                        PROPERTIES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so while a stored status of
     * EXPANDING stands, isExpanding, isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Path and id are added only when they are not null, and the status extra holds the name that
     * the caller set just before, such as CANCELLED_EXPANDING.
     */
    private void broadcastError(String path, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (path != null){
            broadcastIntent.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field is set before the preferences write, so onDestroy and the broadcasts see the new
     * status even if the write fails.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PROPERTIES_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences properties = getSharedPreferences(PROPERTIES_NAME,
                Context.MODE_PRIVATE);
        if (properties != null) {
            SharedPreferences.Editor editor = properties.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so a getStatus call made
                // after setStatus returns reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Every failure path (null playlist, null or empty path, IOException from save) ends in
     * ERROR_SAVING plus an error broadcast; only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String path) {

        if (playlist != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist; because the status is
            // SAVING, onDestroy will not cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, path);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(path);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    private void broadcastPlaylistSaved(String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null for a loader that is cancelled or failed, a stale file, or an I/O error; a
     * non-null result is also passed to AudioService and marks the status FRESH.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                loader.load(this, path);
                if (loader.isCancelled()
                        || loader.isFailed()) {
                    playlist = null;
                } else {
                    // Example: loadTime 100,000,000 ms and a stored timestamp of 20,000,000 ms
                    // give an age of 80,000,000 ms, just under the 24-hour default, so the
                    // playlist is FRESH. A timestamp in the future gives a negative age, which
                    // counts as STALE.
                    long age = loadTime - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

}
