/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can tell other components whether
 * a load, expansion or save is under way. A loaded or expanded playlist is kept in a static field,
 * and expand and save requests take that playlist as their input, so they only do useful work
 * after a playlist has been made current. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the loader or builder in use so the worker can stop and report cancellation.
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

public class Radio177049_PlaylistManager extends IntentService {
	
	/**
	 * The name given to the superclass is used for the worker thread that runs onHandleIntent.
	 */
	public Radio177049_PlaylistManager() {
		super("Radio177049_PlaylistManager");
	}
	
	// Builds an intent that asks the service to load the given playlist file,
	// without any limit on the age of the stored playlist.
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent i = new Intent(
				ACTION_LOAD,
				null,
				ctx,
				Radio177049_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike a missing extra,
		// which onHandleIntent treats as one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
	}
	
	/**
	 * Resource ids of the four string arrays that an expand request feeds to the builder as files,
	 * titles, descriptions and track types.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the expand request also carries a filename that is not empty; the
	 * expanded playlist is then saved to that file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.elnovan.melbourne.Radio177049.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.elnovan.melbourne.Radio177049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.elnovan.melbourne.Radio177049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.elnovan.melbourne.Radio177049.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.elnovan.melbourne.Radio177049.PlaylistManager.broadcast.ERROR";
	
	
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	
	// Get the latest playlist status from our SharedPreferences
	// Return PlaylistStatus.UNKNOWN if no previous status was stored.
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(Radio177049_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(Radio177049_PlaylistManager.PREF_STATUS))
    	{
    		// The stored text is always written from name() by writeStatusPref, so valueOf maps it
    		// back to the same constant; contains() was checked first, so the default is not used.
    		status = PlaylistStatus.valueOf(
    				prefs.getString(
    						Radio177049_PlaylistManager.PREF_STATUS,
    						PlaylistStatus.UNKNOWN.name() ));
    	}
    	return status;
	}
	
	// Return true if there is a playlist being expanded.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Return true if there is a playlist being saved or expanded.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Status is kept in two places: the field feeds the STATUS extra of this instance's
	 * broadcasts, while the preference lets the static readers see it. Call this before any
	 * broadcast that reports the status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		writeStatusPref(PREF_STATUS, newStatus);
	}
	



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
    	final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		
    		setStatus(PlaylistStatus.LOADING);
    		
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A missing extra defaults to 1000*60*60*24 = 86,400,000 ms, one day.
    		final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
    				1000 * 60 * 60 * 24);

    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    		} else {
    			Playlist list = loadPlaylist(filename, maxPlaylistAge);
    			
				// A cancel that arrives in onStartCommand while the file is being read is only
				// seen here, after loadPlaylist returns; checking before the null test reports a
				// cancelled load as cancelled rather than as not loaded.
				if (cancelled
    				|| loader != null && loader.isCancelled()
    				|| expander != null && expander.isCancelled())
    			{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			
    			if (list != null)
    			{
    				broadcastPlaylistLoaded(filename, list);
    			} else {
    				// The receiver learns why from the STATUS extra: STALE, NOT_FOUND or
    				// ERROR_LOADING as set in loadPlaylist, or still LOADING when the loader
    				// reported failure.
    				broadcastPlaylistNotLoaded(filename);
    			}
    		}
    		
    	} else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		
    		// Expansion works on whatever playlist an earlier load or expand made current; with
    		// none it fails at once.
    		Playlist list = getCurrentPlaylist();
    		
    		if (list == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		
    		Playlist expanded = null;
    		
    		// Each id defaults to 0 when the sender leaves its extra out.
    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		boolean save = false;
    		// A null filename still passes this test, so save can be true; savePlaylist then turns
    		// the null into ERROR_SAVING. Example: null filename with the save extra true gives
    		// EXPANDED followed by an error broadcast.
    		if (!"".equals(filename)) {
    			save  = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		}
    		
        	if (cancelled)
        	{
        		// Build has been cancelled
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, list.id);
				return;
        	} else {
   		
        		
	    		if (list != null) {
	    			Resources res = getResources();
	    			if (res != null)
	    			{
	    				// The builder takes the source playlist's id, folder and load, shuffle and
	    				// repeat modes, so the expanded list keeps its identity and playback
	    				// settings while its tracks come from the resource arrays. Holding it in
	    				// the field lets onStartCommand and onDestroy cancel it mid-build.
	    				expander = new Playlist.PlaylistBuilder(
	    						list.id,		// identifier
	    						list.folder);	// folder
	    				if (expander != null)
	    				{
		    	    		String[] files = res.getStringArray(filesResId);
		    	    		String[] titles = res.getStringArray(titlesResId);
		    	    		String[] descs = res.getStringArray(descResId);
		    	    		String[] types = res.getStringArray(typesResId);
		    	    		expander.loadMode = list.loadMode;
		    	    		expander.shuffleMode = list.shuffleMode;
		    	    		expander.repeatMode = list.repeatMode;
		    	    		expanded = expander
		    	    				.addTracks(
		    	    						files,
		    	    						titles,
		    	    						descs,
		    	    						types)
		    	    				.build();
	    				}
	    			}
	    		}
        	}
        		
	    		
	    		
    		// A cancel that lands during addTracks or build is caught here, once the build has
    		// returned.
    		if (expander != null && expander.isCancelled())
    		{
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, list.id);
                return;
    		}
    		
    		// EXPANDED is recorded before saving, so a follow-up save moves the status on to
    		// SAVING and then SAVED or ERROR_SAVING; broadcastPlaylistExpanded also makes the
    		// expanded list current.
    		if (expanded != null)
    		{
    			setStatus(PlaylistStatus.EXPANDED);
    			AudioService.onPlaylistExpanded(list);
    			broadcastPlaylistExpanded(expanded);
    			
    			if (save)
    			{
    				savePlaylist(expanded, filename);
    			}
    			
    		} else
    		{
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, list.id);
    		}
        	
    	} else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		
    		// When no playlist is current, savePlaylist reports ERROR_SAVING.
    		Playlist playlist = getCurrentPlaylist();
    		
			savePlaylist(playlist, filename);
    	} else if (ACTION_CANCEL.equals(action)) {
    		// Cancellation is handled in onStartCommand
    	}
	}
	
	

	/**
	 * Runs on the main thread as each intent arrives, before the superclass queues it for the
	 * worker, so a cancel takes effect while an earlier request is still being handled. The cancel
	 * intent is still passed on and queued, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is only ever set to true, so once this instance is cancelled every
				// later load or expand it handles ends as cancelled.
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	private void savePlaylist(Playlist playlist, String filename)
	{
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later cancel or onDestroy targets this save's
			// loader; onDestroy leaves it alone while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
    	}
	}


	private void writeStatusPref(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences(
				Radio177049_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so the status is stored when setStatus returns
				// and a static reader called next sees it.
				editor.commit();
			}
		}
	}
	


	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so the caller must set the error status first; for an empty load
		// filename the extra is ERROR_LOADING.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist list)
	{
		if (list == null) return;
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is made current before sending, so a receiver calling getCurrentPlaylist
		// finds it.
		setCurrentPlaylist(list);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, list.id);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistExpanded(Playlist list)
	{
		if (list == null) return;
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(list);
		i.putExtra(EXTRA_PLAYLIST_ID, list.id);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	


	private Playlist loadPlaylist(
			String filename,
			long maxAgeMilliSecs) {
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// The time is taken before reading, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				
				// Example: a max age of 86,400,000 and a timestamp 90,000,000 ms before now give
				// an age of 90,000,000, too old, so STALE is set and null returned without
				// building the playlist. A timestamp later than now gives a negative age and is
				// also STALE.
				long age = now - loader.timestamp;
				
				if (maxAgeMilliSecs > 0 && (age > maxAgeMilliSecs || age < 0)) {
					// description file too old, or its timestamp is more than now
					setStatus(PlaylistStatus.STALE);
				} else {
					// Finally load full playlist
					Playlist list = loader.toPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(list);
					return list;
				}
			} catch (FileNotFoundException e) {
				// A missing file is recorded as NOT_FOUND, apart from other read errors, which
				// become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled because every broadcast helper uses it;
		// LocalBroadcastManager delivers only to receivers in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	


	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless status is SAVING, so a save in progress
		// is left to finish.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending() || loader.isRunning()))
		{
			// Cancel loading unless a save is in progress
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}



	// INTENTS
	public final static String ACTION_PREFIX =
			"com.elnovan.melbourne.Radio177049.PlaylistManager.";
	// Actions
	public final static String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	// Extras
	public final static String EXTRA_FILENAME =
			"com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID =
			"com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS =
			"com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS =
			"com.elnovan.melbourne.PlaylistManager.extra.STATUS";
	
	
	
	// Name for shared preferences
	public final static String PREFS_NAME = "com.elnovan.melbourne.Radio177049.PlaylistManager"; 
	
	
	// Preferences to save, e.g. for last status
	public final static String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy write or cancel these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the current playlist outlives each service instance and other classes can read it
	 * through the static getter; each successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

}
