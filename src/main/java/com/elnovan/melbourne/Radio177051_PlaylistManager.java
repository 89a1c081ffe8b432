/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts whose actions share the getActionPrefix prefix.
 * Each step records a PlaylistStatus both in an instance field and in a private shared-preferences
 * file, so the static isLoading, isSaving and isExpanding helpers can read it through any context.
 * A successful load or expand stores its result in the static loadedPlaylist, which later expand
 * and save requests read, so one of them must come first. Cancel intents are caught in
 * onStartCommand on the main thread, which sets a volatile flag and cancels any loader or builder
 * before the worker thread checks them.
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
 * A background service to load, expand and save playlists asynchronously.
 */
public class Radio177051_PlaylistManager extends IntentService {
	
    /**
     * Intent actions dispatched by onHandleIntent; getActionPrefix returns a constant literal, so
     * these are fixed at class initialisation.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys are plain literals and do not follow getActionPrefix, so changing the prefix
     * leaves them as they are.
     */
    private static final String EXTRA_FILENAME = "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.elnovan.melbourne.PlaylistManager.extra.STATUS";

    /**
     * Public broadcast actions for receivers; the broadcast methods below decide which extras each
     * one carries.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Drops the trailing dot, so "com.elnovan.melbourne.Radio177051.PlaylistManager." names the
     * preferences file "com.elnovan.melbourne.Radio177051.PlaylistManager".
     */
    private static final String SHARED_PREFS_FILENAME = getActionPrefix()
            .replaceAll("\\.$", "");
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    
    /** The currently-loaded playlist. */
    private static Playlist loadedPlaylist;
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it to false.
     */
    private volatile boolean cancelled;
    
    /**
     * Last status set through setStatus; broadcastError and the not-loaded broadcast copy its name
     * into their intents.
     */
    private volatile PlaylistStatus status;

    /**
     * Shared by loading and saving; onDestroy and onStartCommand may mark it cancelled from the
     * main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    
    private volatile Playlist.PlaylistBuilder expandTask;
    
    /**
     * Assigned in onCreate, so every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    
    public Radio177051_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super(Radio177051_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * accepting it regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio177051_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age makes loadPlaylist accept a file of any age, instead of the 24-hour
        // default onHandleIntent applies when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Loads a playlist from a file.
     * @param filename the name of the file
     * @param maxAgeMillis how old the saved playlist may be; zero or less accepts any age
     * @return the loaded playlist or null if it's out of date or unloadable
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns null for a stale, missing, unreadable, failed or cancelled load; only a fresh
        // load yields a playlist and sets FRESH. A failed or cancelled load that throws nothing
        // leaves the status the caller set.
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
        	try {
        		// Time is taken before loading, so the time spent reading the file does not count
        		// toward the age.
        		final long now = System.currentTimeMillis();
        		loadTask.load(this, filename);
        		if (!loadTask.isCancelled() && !loadTask.isFailed()) {
        	        final long age = now - loadTask.timestamp;
        			// With maxAgeMillis 86,400,000, a file saved one hour ago (age 3,600,000) is
        			// accepted, while a timestamp 1,000 ms in the future gives age -1000 and is
        			// treated as stale.
        			if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
        				playlist = loadTask.toPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        		        // AudioService hears of the playlist here, before onHandleIntent decides
        		        // whether to broadcast it or report cancellation.
        		        AudioService.onPlaylistLoaded(playlist);
        			} else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		}
        	} catch (final FileNotFoundException fnfe) {
        		// A missing file gets its own status, so receivers can tell it apart from a read
        		// error.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (final IOException ioe) {
        		ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
    }

    /**
     * Reads the current status of the playlist manager.
     * @param context an app context
     * @return the status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
        	// A stored name is mapped back through valueOf, so it must match a PlaylistStatus
        	// constant.
        	status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Returns the action prefix.
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // Shared by the action names, the broadcast names and the preferences file name; changing
        // it also renames that file, so a status stored under the old name would no longer be
        // read.
        return "com.elnovan.melbourne.Radio177051.PlaylistManager.";
    }
    
    /**
     * Sets the loaded playlist.
     * @param playlist the playlist
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        // Replaces the shared playlist without sending any broadcast.
        loadedPlaylist = playlist;
    }
    
    /**
     * Saves the loaded playlist to a file.
     * @param playlist the playlist
     * @param filename the name of the file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
	    // Null or empty input is reported as ERROR_SAVING; the error broadcast leaves out the
	    // filename extra when it is null.
	    if ((playlist == null) || (filename == null) || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	    } else {
        	setStatus(PlaylistStatus.SAVING);
	        // Wraps the playlist in a loader to use its save; since the status is SAVING at this
	        // point, onDestroy leaves this loader uncancelled.
	        loadTask = new Playlist.PlaylistLoader(playlist);
	        if (loadTask != null) {
	        	try {
	        		loadTask.save(this, filename);
	        		// SAVED is persisted before the broadcast, so a receiver that calls readStatus
	        		// sees the finished state.
	        		setStatus(PlaylistStatus.SAVED);
	            	broadcastSaved(filename);
	        	} catch (final IOException ioe) {
	        		ioe.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
	        	}
	        }
	    }
	}

    /**
     * Sets the current playlist status and saves it to storage.
     * @param status the status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first, then persisted, so the in-memory status and the stored one
        // agree after every call.
        this.status = status;
        putStatus(SHARED_PREFS_KEY_STATUS, status);
    }
    
    /**
     * Broadcasts a message that a playlist was saved.
     * @param filename the name of the file
     */
    private void broadcastSaved(final String filename) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);    	
    }

    /**
     * Makes the playlist the loaded one and broadcasts that it was loaded.
     * @param filename the name of the file
     * @param playlist the loaded playlist
     */
    private void broadcastLoaded(final String filename, final Playlist playlist) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Assigned before sending, so a receiver that calls getLoadedPlaylist gets the playlist
    	// this broadcast announces.
    	loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        // Dereferences the playlist; the only caller passes a non-null one.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the playlist the loaded one and broadcasts that it was expanded.
     * @param playlist the expanded playlist
     */
    private void broadcastExpanded(final Playlist playlist) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Saves the status to storage.
     * @param key the key
     * @param playListStatus the status
     */
    private void putStatus(final String key, final PlaylistStatus playListStatus) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(key, playListStatus.name());
            	// commit writes synchronously, so the new status is on disk before the worker goes
            	// on to the next step.
            	editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error.
     * @param filename the filename
     * @param playlistId the playlist ID
     */
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell which failure or cancellation happened;
        // every caller sets the status just before.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	broadcaster.sendBroadcast(intent);    	
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * @param context an app context
     * @return true if the playlist manager is expanding tracks
     */
    static boolean isExpanding(final ContextWrapper context) {
    	// Reads the persisted value rather than the instance field, so it works from any component
    	// holding a context.
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @param context an app context
     * @return true if the playlist manager is loading or expanding
     */
    static boolean isLoading(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading here and as saving in isSaving.
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

    /**
     * @param context an app context
     * @return true if the playlist manager is saving or expanding
     */
    static boolean isSaving(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
	    broadcaster = LocalBroadcastManager.getInstance(this);    	
    }
    
    @Override
    public void onDestroy() {
    	// A loader is cancelled only when no save is in progress; an active builder is always
    	// cancelled.
    	if ((status != PlaylistStatus.SAVING) && (loadTask != null) 
    			&& (loadTask.isPending() || loadTask.isRunning())) {
    		loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
    		expandTask.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService delivers intents one at a time, so only one request runs at once; a null
        // intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before anything else, so isLoading reports true for the
            	// whole load.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
                if ((filename == null) || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading and wins over the result: even a loaded
                // playlist is reported as CANCELLED_LOADING rather than broadcast.
                if (cancelled || ((loadTask != null) && loadTask.isCancelled())
                		  || ((expandTask != null) && expandTask.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                } else if (playlist != null) {
                	broadcastLoaded(filename, playlist);
                } else {
                	// Sent when loading ended without a playlist; its status extra is STALE,
                	// NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed without throwing.
                	final Intent still = new Intent();
                	still.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	still.addCategory(Intent.CATEGORY_DEFAULT);
                    still.putExtra(EXTRA_STATUS, status.name());
                    still.putExtra(EXTRA_FILENAME, filename);
                	broadcaster.sendBroadcast(still);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the shared playlist into a local variable, so the whole expansion works
                // on one playlist even if the static field changes.
                final Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                // Each resource id defaults to 0, which getStringArray does not resolve, so
                // callers must supply all four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set gives
                // doSave true, and savePlaylist then reports ERROR_SAVING.
                final boolean doSave = ((!"".equals(filename)) 
                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist playlist = null;
                // The cancel flag is checked once here, before building; after that, cancelling
                // only reaches the builder through expandTask.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, oldPlaylist.id);
                	return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expandTask = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
                        if (expandTask != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expandTask.loadMode = oldPlaylist.loadMode;
                            expandTask.shuffleMode = oldPlaylist.shuffleMode;
                            expandTask.repeatMode = oldPlaylist.repeatMode;
                            // The builder keeps the old id and folder and copies the load, shuffle
                            // and repeat modes, so the expanded playlist replaces the old one
                            // under the same id.
                            playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
        		// A cancelled builder takes priority over its result, even if build returned a
        		// playlist.
        		if ((expandTask != null) && expandTask.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);        			
        		} else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
            		// AudioService is given the playlist from before expansion, while the
            		// broadcast below carries the expanded one.
            		AudioService.onPlaylistExpanded(oldPlaylist);
                    if (playlist != null) {
                    	broadcastExpanded(playlist);
                    }
                    // Saving happens after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (doSave) {
                    	savePlaylist(playlist, filename);        	
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again, to SAVING or ERROR_SAVING, depending on
                // whether a playlist is loaded and a filename given.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// Runs on the main thread as soon as the intent arrives, so a cancel reaches the running
    	// loader or builder without waiting for the worker queue. The cancel intent still goes to
    	// super, which queues it, and onHandleIntent then does nothing with it.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loadTask != null) {
    			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expandTask != null) {
    			expandTask.cancel();
    		}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}
