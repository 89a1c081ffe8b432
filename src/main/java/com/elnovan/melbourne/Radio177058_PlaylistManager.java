/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. setStatus keeps the current status in a volatile
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * helpers can read it from any ContextWrapper without a service instance. A successful load or
 * expand puts its playlist in a static field, and a later expand or save reads it from there, so
 * both need an earlier load. Cancel requests arrive through onStartCommand on the main thread,
 * which flags the running tasks so the worker sees the flag when it checks after loading or
 * building.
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
 * <p>
 * An {@link IntentService} for loading and saving a playlist file, or expanding a loaded playlist into a new one.
 * <p>
 * Results and errors are broadcast via the {@link LocalBroadcastManager} class
 */
public class Radio177058_PlaylistManager extends IntentService {
	public Radio177058_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio177058_PlaylistManager");
	}

	/**
	 * Shared by every instance and null until the first successful load; load and expand replace
	 * it, and expand and save read it.
	 */
	static private Playlist loadedPlaylist;
	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are missing; otherwise it parses the
	 * stored enum name, and valueOf throws if the name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ( pref == null || !pref.contains("STATUS") ) return result;

		String resultName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		return PlaylistStatus.valueOf(resultName);
	}

	public static String getActionPrefix() {
		return "com.elnovan.melbourne.Radio177058.PlaylistManager.";
	}
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.elnovan.melbourne.PlaylistManager.extra.STATUS";

	private static final String PREFS = "com.elnovan.melbourne.Radio177058.PlaylistManager";
	/**
	 * Must equal the literal "STATUS" that readStatus looks up, or the static helpers would always
	 * see UNKNOWN.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * The worker's latest status, copied into EXTRA_STATUS by broadcastError and by the not-loaded
	 * broadcast.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept as fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel the work running on the worker thread.
	 */
	volatile private Playlist.PlaylistLoader loadTask;
	volatile private Playlist.PlaylistBuilder expandTask;
	/**
	 * Only ever set to true, by a cancel request; a new service instance starts with it false.
	 */
	volatile private boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	static Intent newLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio177058_PlaylistManager.class);

    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
    	// maxAgeMs > 0; an intent without this extra gets one day instead.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns the playlist only when it loaded fresh, after setting FRESH and telling
	 * AudioService. It returns null when the loader was cancelled or failed (status unchanged),
	 * when the file is stale, when it is not found, or on an I/O error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		loadTask = new Playlist.PlaylistLoader();
		if ( loadTask == null ) return null;

		Playlist result = null;
		try {
			long nowMs = System.currentTimeMillis();
			loadTask.load(this, filename);
			if (loadTask.isCancelled() || loadTask.isFailed()) {
				return null;
			}

			// nowMs is read before the load, so load time does not add to the age. Example: with
			// maxAgeMs 86,400,000 and a timestamp 90,000,000 ms before nowMs, ageMs exceeds the
			// limit and the file is STALE; a timestamp in the future gives a negative age, which
			// is also STALE.
			long ageMs = nowMs - loadTask.timestamp;
	    	if ( maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs) ) {
	    		setStatus(PlaylistStatus.STALE);
	    		return result;
	    	}

	    	result = loadTask.toPlaylist(this);
	    	setStatus(PlaylistStatus.FRESH);
	    	AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps
	 * the playlist in a loader to write it and reports SAVED or ERROR_SAVING by broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loadTask = new Playlist.PlaylistLoader(playlist);
		if ( loadTask == null ) return;
		
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first and commit() writes the preference synchronously, so readStatus on
	 * another thread sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREF_STATUS, status);
    }
    
    /**
     * Sends whatever status is current, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	intent.putExtra(EXTRA_STATUS, status.name());
    	if ( filename != null ) intent.putExtra(EXTRA_FILENAME, filename);
    	if ( playlistId != null ) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
    }
        
    private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ( prefs == null ) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if ( editor != null ) {
			editor.putString(key, value.name());
			editor.commit();
		}
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
		// Created here, before any onHandleIntent call, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; only a running or pending load is marked
    	// cancelled, while the builder is cancelled in every case.
    	if ( status != PlaylistStatus.SAVING ) { // TODO: interrupt saving for app exit?
		    if ( loadTask != null && ( loadTask.isRunning() || loadTask.isPending() ) ) {
		    	loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
    	}

	    if ( expandTask != null && ( expandTask.isRunning() || expandTask.isPending() ) ) {
	    	expandTask.cancel();
	    }
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if ( ACTION_LOAD.equals(action) ) {
			Intent resultIntent = null;

			// LOADING is stored before any checks, so other components see it while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default is 1000 * 60 * 60 * 24 = 86,400,000 ms; newLoadIntent passes 0
			// instead.
			long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if ( filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist result = loadPlaylist(filename, maxAgeMs);
	    	// && binds tighter than ||, so any one of the three conditions is enough. A cancel
	    	// request wins even when loading finished with a result, and a cancelled expand task
	    	// also counts here.
	    	if ( cancelled || loadTask != null && loadTask.isCancelled() || expandTask != null && expandTask.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
	    	}
	    	
			// Covers every null return from loadPlaylist; EXTRA_STATUS tells receivers which one
			// it was, such as STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed.
			if ( result == null ) {
				resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

		    	resultIntent.putExtra(EXTRA_STATUS, status.name());
		    	resultIntent.putExtra(EXTRA_FILENAME, filename);
			} else {
				resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast is sent, so receivers can call getLoadedPlaylist
				// right away.
				Radio177058_PlaylistManager.setLoadedPlaylist(result);
		    	resultIntent.putExtra(EXTRA_FILENAME, filename);
		    	resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			}

			broadcastManager.sendBroadcast(resultIntent);
		}
		else if ( ACTION_EXPAND.equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);

			String playlistId = null;
			Playlist playlist = null;
			
			Playlist mediaItems = Radio177058_PlaylistManager.getLoadedPlaylist();
			if (mediaItems != null) {
				playlistId = mediaItems.id;
	
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a true extra and a filename that is not empty; a missing
				// filename is null, which passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				// A cancel request received before this point stops the expansion before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, mediaItems.id);
					return;
				} else if (mediaItems != null) {
					Resources res = getResources();
					if (res != null) {
						// The expanded playlist keeps the loaded one's id and folder and copies its
						// metadata below.
						expandTask = new Playlist.PlaylistBuilder(mediaItems.id, mediaItems.folder);
						if (expandTask != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							Playlist.PlaylistBuilder builder = expandTask;
							// The load, shuffle and repeat modes carry over from the loaded
							// playlist to the expanded one.
							builder.loadMode = mediaItems.loadMode;
							builder.shuffleMode = mediaItems.shuffleMode;
							builder.repeatMode = mediaItems.repeatMode;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancellation while building takes precedence, and any built playlist is
				// discarded.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(mediaItems);
				    	if ( playlist != null ) {
				    		Intent bintent = new Intent();
				    		bintent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				    		bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting, so receivers read
							// the expanded version.
							Radio177058_PlaylistManager.setLoadedPlaylist(playlist);
							bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(bintent);
				    	}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
			    	// Saving comes after the EXPANDED broadcast, so the stored status then moves
			    	// on to SAVING and ends as SAVED or ERROR_SAVING.
			    	if ( save ) {
			    		savePlaylist(playlist, filename);
			    	}
				}
			} else {
				// Reached when no playlist has been loaded, so the broadcast has neither an id nor
				// a filename.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			return;
		}
		else if ( ACTION_SAVE.equals(action) ) {
			// savePlaylist sets SAVING again unless it rejects its input, in which case it sets
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Radio177058_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if ( ACTION_CANCEL.equals(action) ) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy with an earlier intent. It
		// marks both tasks cancelled and stops the service, and the cancel intent itself still
		// goes on to super.onStartCommand.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if ( loadTask != null ) loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( expandTask != null ) expandTask.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
