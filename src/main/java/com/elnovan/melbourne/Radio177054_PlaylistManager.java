/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping the
 * current playlist in a static field shared with callers through getCurrentPlaylist and
 * setCurrentPlaylist. Each action first records a status in private shared preferences through
 * setStatus, so other components can poll it with readStatus and the is... helpers, and then
 * reports the outcome as a local broadcast. LOAD reads a file through a PlaylistLoader and rejects
 * data older than a maximum age. EXPAND builds a new playlist on top of the current one from four
 * string-array resources and may save it. SAVE writes the current playlist. CANCEL is acted on in
 * onStartCommand, before it is queued, by flagging the running loader or builder.
 */
package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio177054_PlaylistManager extends IntentService {

	/** Fields */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The loader and expander are written on the worker thread in onHandleIntent but read in
	 * onStartCommand and onDestroy on the main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the value last written to preferences; sendErrorBroadcast and the
	 * PLAYLIST_NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so any LOAD or EXPAND this instance
	 * handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with the rest of the process;
	 * it is replaced only by a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/* Local broadcast notification manager */
	private LocalBroadcastManager broadcastManager;

	/** Constructor */
	public Radio177054_PlaylistManager() {
		super("Radio177054_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, while a LOAD intent without this
	 * extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String pathName) {
    	Intent intent = new Intent("com.elnovan.melbourne.Radio177054.PlaylistManager.action.LOAD",
    										null,
    										context,
    										Radio177054_PlaylistManager.class);

    	intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", pathName);
    	intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 
    					0L);	// never expire playlist
		return intent;
	}

	/**
	 * Returns a playlist only when the loader is neither cancelled nor failed and its timestamp is
	 * within maxAge. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves LOADING in place when the loader reports cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String pathName, long maxAge) {
		Playlist playlist = null;
    	PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from the moment the load starts, not from when it finishes.
				long now = System.currentTimeMillis();
				loader.load(this, pathName);
					if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Worked example: with maxAge 86400000 (one day), data stamped two hours
					// earlier gives an age of 7200000 and is accepted. A timestamp in the future
					// gives a negative age and is marked STALE. A maxAge of zero or less skips the
					// check.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// create the playlist from loader data
						playlist = loader.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it receives the playlist even if the load is then
						// reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// errorStatus stays UNKNOWN on success or staleness, so the status set inside the try
			// block is not overwritten.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file that storeStatus writes and returns UNKNOWN when no status
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {  
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
  		SharedPreferences settings =
  			context.getSharedPreferences("com.elnovan.melbourne.Radio177054.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {
			/* Get playlist status string */
 			status = PlaylistStatus.valueOf(
 							settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.elnovan.melbourne.Radio177054.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path skips saving and goes straight to ERROR_SAVING with
	 * an error broadcast. A save that throws IOException ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String pathName) {
		boolean result = false;
		if (playlist != null && pathName != null && !"".equals(pathName)) {
	    	setStatus(PlaylistStatus.SAVING);

	    	// save playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, pathName);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		if (result) {
			// Notify the application using a Broadcast 
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(pathName);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(pathName, null);
		}
	}

	private void sendSavedBroadcast(String path) {
        Intent intent = new Intent();
        intent.setAction("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * storeStatus uses commit, which writes synchronously, so a readStatus call made right
	 * afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {  
  		SharedPreferences settings = getSharedPreferences("com.elnovan.melbourne.Radio177054.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored as the enum name so that readStatus can rebuild it with valueOf.
				editor.putString(key, status.name());

            	// Commit the edits
            	editor.commit();
			} 
		}
	}

	/**
	 * Carries the current status so receivers can tell which operation failed; the path and id
	 * extras are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String path, String id) {
        Intent intent = new Intent();
        intent.setAction("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", this.status.name());
        if (path != null)
        	intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", path);
        if (id != null)
        	intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {  
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {  
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {  
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/** 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is the one writing the playlist, so only a
		// pending or running load is marked cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} 
		}		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();	// Cancel playlist expanding
		} 
		super.onDestroy();
	}

	/** 
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		// Get action
		String action = intent.getAction();
		
		// LOADING is stored before any work, so isLoadingOrExpanding returns true for the whole
		// load.
		if ("com.elnovan.melbourne.Radio177054.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// 	Get playlist file pathname
			String pathName = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");

			// Calculate most recent age data that is acceptable
			long maxAge = intent.getLongExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 
											   DateUtils.DAY_IN_MILLIS);	// 1 Day
			
			// A missing or empty path fails at once with ERROR_LOADING, before any loader is
			// created.
			if (pathName == null || "".equals(pathName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(pathName, null);
				return;
			}

			// 	Load existing playlist
			Playlist playlist = loadPlaylist(pathName, maxAge);

			// Cancellation is checked after the load, so a CANCEL that arrives during loading wins
			// over a successful result.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(pathName, null);
				return;
			}
			
			if (playlist != null) {	// Broadcast if load successful
				if (playlist != null) {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_LOADED");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // currentPlaylist is replaced only here and after a successful expand.
			        currentPlaylist = playlist;

			        broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", pathName);
			        broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			        broadcastManager.sendBroadcast(broadcastIntent);
				}
			}  else {
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // The status is the one loadPlaylist left behind: STALE, NOT_FOUND, ERROR_LOADING,
		        // or LOADING when the loader itself reported cancelled or failed.
		        broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
		        broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", pathName);
		        broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ("com.elnovan.melbourne.Radio177054.PlaylistManager.action.EXPAND".equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);

			// A local copy of the static field is used, so the build is not affected if
			// currentPlaylist is reassigned while it runs.
			Playlist current = currentPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
	    	String id = current.id;
	    	
	    	/* Resource IDs for string arrays */
	    	int filesSzResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", 0);
	    	// Each of the four resource-id extras must name a string-array resource, because
	    	// getStringArray throws Resources.NotFoundException for an id such as the default 0.
	    	int	titlesSzResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", 0);
	    	int	descriptionsSzResId = 
	    			intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    	int	trackTypesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    	// The path is used twice: a non-empty value together with SAVE_AFTER_EXPANDING set to
	    	// true makes the expanded playlist be saved there.
	    	String path = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");

	    	/* Should we save new playlist? */
	    	boolean save = !"".equals(path) && 
					intent.getBooleanExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    	
	    	Playlist playlist = null;
	    	if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		sendErrorBroadcast(null, current.id);	// Current playlist
	    		return;
	    	} else if (current != null) {
	    		Resources appResources = getResources();
	    		if (appResources != null) {
	    			// 	Create playlist builder
	    			expander = new Playlist.PlaylistBuilder(current.id,	// id
													current.folder);	// folder
	    			if (expander != null) {
	    				String[] files = appResources.getStringArray(filesSzResId);
	    				String[] titles = appResources.getStringArray(titlesSzResId);
	    				String[] descriptions = 
	    								appResources.getStringArray(descriptionsSzResId);

	    				String trackTypes[] = appResources.getStringArray(trackTypesResId);

	    				// Carries the current playlist's load, shuffle and repeat modes across, since the
	    				// builder starts with only the id and folder.
	    				expander.loadMode = current.loadMode;		// load mode
	    				expander.shuffleMode = current.shuffleMode;	// shuffle mode
	    				expander.repeatMode = current.repeatMode;	// repeat mode
	    				// The builder's result becomes the new playlist, but only if the builder
	    				// was not cancelled, which is checked first below.
	    				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    			} 
	    		}
	    	}
	    	// A builder cancelled during addTracks or build takes precedence over any playlist it
	    	// returned.
	    	if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, id);	// Current playlist
			} else if (playlist != null) {	// result successful
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the pre-expansion playlist object before currentPlaylist
				// is switched to the expanded one.
				AudioService.onPlaylistExpanded(current);
				if (playlist != null) {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        currentPlaylist = playlist;
			        broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			        broadcastManager.sendBroadcast(broadcastIntent);
				}             		

				// Saving optionally done
				if (save) {
					// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers learn of
					// the expansion even if saving then fails with ERROR_SAVING.
					savePlaylist(playlist, path);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, id);	// Current playlist
			}
		} else if ("com.elnovan.melbourne.Radio177054.PlaylistManager.action.SAVE".equals(action)) {
			// Writes whatever currentPlaylist holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			// 	Get playlist file pathname
			String pathName = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");

			// 	Save existing playlist
			savePlaylist(currentPlaylist, pathName);
		}
		else if ("com.elnovan.melbourne.Radio177054.PlaylistManager.action.CANCEL".equals(action)) {
			/* Nothing to do here */			
		}
	}

    /** 
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		/* If a cancellation request has been received we must stop all
		   activity in the service
		 */
		if (intent != null && 
				"com.elnovan.melbourne.Radio177054.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand runs on the main thread, so these flags take effect while
			// onHandleIntent is still busy on the worker thread. The CANCEL intent is still passed
			// to super and queued, where onHandleIntent ignores it.
			cancelled = true;	// Indicate cancel action
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();	// Cancel playlist expanding
			}
			stopSelf();	// Stop the service
	    }
		
		/* Continue processing playlist actions */
		return super.onStartCommand(intent, flags, startId);
	}
}
