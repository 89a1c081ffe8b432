/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It reports each outcome as a local broadcast and records its progress as a
 * PlaylistStatus, both in a field and in a private preferences file, so other components can query
 * it through readStatus. LOAD reads a stored playlist through PlaylistLoader and can reject it
 * when it is older than a requested maximum age. EXPAND builds a larger playlist from the static
 * currentPlaylist plus four string-array resources, then optionally saves it. SAVE writes
 * currentPlaylist to a file. CANCEL is acted on in onStartCommand, so running work can be stopped
 * while it is still in progress.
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

public class Radio177050_PlaylistManager extends IntentService {

	/**
	 * Builds a LOAD request for the given file. Setting the maximum age to 0 switches off the
	 * freshness check in loadPlaylist. An intent without this extra would instead default to one
	 * day in onHandleIntent.
	 */
	static Intent createLoadIntent(		        
			Context context,
			String defaultFilename) {
		Intent intent = new Intent ("com.elnovan.melbourne.Radio177050.PlaylistManager.action.LOAD", null, context, Radio177050_PlaylistManager.class);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", defaultFilename);
    	intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed, and records
     * the outcome with setStatus. The loader is kept in the field so that onStartCommand and
     * onDestroy can mark it cancelled mid-load. When the loader is cancelled or failed, no status
     * is set here, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long requiredFreshnessMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (null != loader) {
    		try {
    			// The current time is taken before load(), so the time spent loading does not
    			// count towards the stored playlist's age.
    			long timeNow = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.isFailed()) {
    				
    	    		// A negative age means the stored timestamp is later than timeNow. The next
    	    		// test treats that as stale.
    	    		long ageMillis = (timeNow - loader.timestamp);
    	    		// The check applies only when the limit is positive. For example, with a limit
    	    		// of 86400000, a playlist stored 90000000 ms ago is STALE and one stored 1000
    	    		// ms ago loads.
    	    		if (0 < requiredFreshnessMillis && (0 > ageMillis || ageMillis > requiredFreshnessMillis)) {
    	    			// stored playlist is older than the required freshness, so don't load it
    		    		setStatus(PlaylistStatus.STALE);
    	    		}
    	    		else {
    	    			playlist = loader.toPlaylist(this);
    	    			setStatus(PlaylistStatus.FRESH);
    	    			// The audio service is notified here, before onHandleIntent checks for
    	    			// cancellation.
    	    			AudioService.onPlaylistLoaded(playlist);
    	    		}
    			}
    		} catch (FileNotFoundException e) {
    			// This catch must stay ahead of the IOException catch, because
    			// FileNotFoundException is a subclass of IOException.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

    
    /**
     * Reads the value last written by putStatus, so it works from any context, not only this
     * service instance. It returns UNKNOWN when nothing has been stored yet. valueOf expects the
     * text of a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.elnovan.melbourne.Radio177050.PlaylistManager",
    			MODE_PRIVATE);
    	if (null != prefs
    	&& prefs.contains("STATUS")) {
    		String statusText = prefs.getString("STATUS",
    				PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusText);
    	}
    	return status;
    }
    
    /**
     * The prefix matches the action, broadcast and preferences names, but not the extra keys,
     * which use a shorter prefix.
     */
    public static String getPrefix() {
		return "com.elnovan.melbourne.Radio177050.PlaylistManager.";
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the saving loader, so it is not marked cancelled.
		// Setting its state to CANCELLED lets a running load abort.
		if (PlaylistStatus.SAVING != status
			&& null != loader
			&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		// allow load to abort
		}
		
		if (null != expander
			&& (expander.isRunning()
				|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Replaces the shared playlist that EXPAND starts from and SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Saving requires a non-null playlist and a non-empty filename. Any other input, or an
	 * IOException from save, falls through to ERROR_SAVING and an error broadcast. Success returns
	 * early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist
			&& null != filename
			&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Keeps the field and the persisted copy in step. The field feeds the broadcast extras, and
	 * the persisted copy feeds readStatus. putStatus uses commit, which writes synchronously, so a
	 * later readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}


	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}


	private void putStatus(
				String name,
				PlaylistStatus value) {
			SharedPreferences settings = getSharedPreferences("com.elnovan.melbourne.Radio177050.PlaylistManager", MODE_PRIVATE);
			if (null != settings) {
				SharedPreferences.Editor preferencesEditor = settings.edit();
				if (null != preferencesEditor) {
					preferencesEditor.putString(name, value.name());
					preferencesEditor.commit();
				}
			}
		}


	/**
	 * The current status name is attached so receivers can tell which operation failed and why.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}


	static boolean isBusyLoading(ContextWrapper context) {
		// Note that we treat "EXPANDING" as "loading" too.
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}


	static boolean isBusySaving(ContextWrapper context) {
		// Note that we treat "EXPANDING" as "saving" too.
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Static state shared across service instances. It is exposed through getCurrentPlaylist and
	 * setCurrentPlaylist, and replaced by successful LOAD and EXPAND requests.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread, while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a CANCEL request and never cleared in this class. onStartCommand calls stopSelf right
	 * after setting it.
	 */
	private volatile boolean cancelled;

    
    public Radio177050_PlaylistManager() {
        super("Radio177050_PlaylistManager");
    }

    
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcaster exists before the first
		// broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
        String action = intent.getAction();
        if ("com.elnovan.melbourne.Radio177050.PlaylistManager.action.LOAD".equals(action)) {
        
        	// LOADING is persisted before the filename check, so isBusyLoading reports true for
        	// the whole request.
        	setStatus(PlaylistStatus.LOADING);
        
        	String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
    		long requiredFreshnessMillis = intent.getLongExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    		if (null != filename && !"".equals(filename)) {
            	Playlist playlist = loadPlaylist(filename, requiredFreshnessMillis);
            	// Cancellation wins over a result. Even when a playlist was loaded, a set flag or
            	// a cancelled loader or builder gives CANCELLED_LOADING, and no loaded broadcast
            	// is sent.
            	if (cancelled
        			||
        			((null != loader && loader.isCancelled())
        			|| (null != expander && expander.isCancelled()))) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	}
            	else if (null != playlist) {
            		if (null != playlist) {
    	        		Intent intentOut = new Intent();
    	                intentOut.setAction("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	                intentOut.addCategory(Intent.CATEGORY_DEFAULT);
    	                // The shared playlist is replaced before the broadcast, so receivers
    	                // calling getCurrentPlaylist see the new one.
    	                currentPlaylist = playlist;
    	                intentOut.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
    	        		intentOut.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    	                broadcaster.sendBroadcast(intentOut);
    	        	}
            	}
            	else {
            		Intent intentOut = new Intent();
                    intentOut.setAction("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING after a cancelled or failed loader.
                    intentOut.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
                    intentOut.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intentOut);
            	}
            }
    		else {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    		}
    	}
        else if ("com.elnovan.melbourne.Radio177050.PlaylistManager.action.EXPAND".equals(action)) {
    		
    		setStatus(PlaylistStatus.EXPANDING);
    	
         	// Reading currentPlaylist once into a local keeps the whole expansion working on the
         	// same playlist, even if setCurrentPlaylist is called meanwhile.
         	Playlist originalPlaylist = currentPlaylist;
         	Playlist expandedPlaylist = null;
         	String playlistId = null;
         	if (null != originalPlaylist) {
        		playlistId = originalPlaylist.id;
        	
	    		// Each resource id defaults to 0 when absent, so callers must supply all four ids
	    		// for getStringArray to find the arrays.
	    		int filesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", 0);
	        	int titlesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	int descriptionsResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	int trackTypesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	String saveAs = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
	        	// Saving needs the SAVE_AFTER_EXPANDING flag. A null saveAs passes the
	        	// empty-string test, but savePlaylist then rejects it with ERROR_SAVING.
	        	boolean doSave = !"".equals(saveAs)
	    			&& intent.getBooleanExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	
	    		// A cancel that arrived before building started returns here without creating a
	    		// builder.
	    		if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, originalPlaylist.id);
	        		return;
	    		}
	    		else if (null != originalPlaylist) {
	    			Resources resources = getResources();
	        		if (null != resources) {
	        			expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.folder);
	        			if (null != expander) {
	        	    		String[] albumTrackFiles = resources.getStringArray(filesResId);
	        	    		String[] albumTrackTitles = resources.getStringArray(titlesResId);
	        	    		String[] albumTrackDescriptions = resources.getStringArray(descriptionsResId);
	        	    		String[] albumTrackTypes = resources.getStringArray(trackTypesResId);

	        	    		// The expanded playlist keeps the original's load, shuffle and repeat
	        	    		// modes; only tracks are added.
	        	    		expander.loadMode = originalPlaylist.loadMode;
	        				expander.shuffleMode = originalPlaylist.shuffleMode;
	        				expander.repeatMode = originalPlaylist.repeatMode;
	        				
	        				expandedPlaylist = expander.addTracks(
								albumTrackFiles, albumTrackTitles,
								albumTrackDescriptions, albumTrackTypes)
							.build();
	        			}
	        		}
	    		}
	    		if (null != expander && expander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	    		}
	    		else if (null != expandedPlaylist) {
	            	setStatus(PlaylistStatus.EXPANDED);

	            	// The audio service receives the original playlist, not the expanded one.
	            	AudioService.onPlaylistExpanded(originalPlaylist);
	            	
	            	if (null != expandedPlaylist) {
	            		Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	currentPlaylist = expandedPlaylist;
	                	broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
	            	}
	            	// The save runs after the EXPANDED broadcast, so the status moves from
	            	// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
	            	if (doSave) {
	            		savePlaylist(expandedPlaylist, saveAs);
	            	}
	    		}
	    		else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId);
	            }
        	}
        	else {
        		// Reached when there is no current playlist to expand.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}
         }
        else if ("com.elnovan.melbourne.Radio177050.PlaylistManager.action.SAVE".equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
    		String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
    		// savePlaylist sets SAVING again itself. A null current playlist or a missing filename
    		// ends in ERROR_SAVING.
    		savePlaylist(currentPlaylist, filename);
        }
        else if ("com.elnovan.melbourne.Radio177050.PlaylistManager.action.CANCEL".equals(action)) {
        	// cancelling is handled in onStartCommand()
        }
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// IntentService queues intents and handles them one at a time, so a CANCEL would otherwise
		// wait behind the very work it should stop. onStartCommand runs as each intent arrives, so
		// the flag and the loader and builder states change while that work is still running.
		if (null != intent) {
			String action = intent.getAction();
	        if ("com.elnovan.melbourne.Radio177050.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (null != loader) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		// allow load to abort
	        	}
	        	if (null != expander) {
	        		expander.cancel();
	        	}
	        	// Stopping triggers onDestroy, which repeats the loader and builder cancellation.
	        	stopSelf();
	        }
		}
		// The super call still queues every intent, CANCEL included, for onHandleIntent, where a
		// CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
