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

/**
 * This runs in a service spawned thread, so doesn't block the main UI thread.
 */
public class Radio177055_PlaylistManager extends IntentService {

	/**
	 * Static so an expanded or loaded playlist outlives each service instance; it is shared across
	 * intents and read by clients through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status; setStatus also persists it so static helpers can read it
	 * without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
	 * is never reset, so once set it affects every later intent this instance handles.
	 */
	private volatile boolean cancelled;

	/** Package only for use in action name. */
	static final String ACTION_PREFIX = "com.elnovan.melbourne.Radio177055.PlaylistManager."; 

	/** Broadcast actions */

	public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	
	/** Intent actions. */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Intent extras. */
	private static final String EXTRA_FILENAME = "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.elnovan.melbourne.PlaylistManager.extra.STATUS";

	public Radio177055_PlaylistManager() {
		super("Radio177055_PlaylistManager");
	}

	/**
	 * Returns an intent to start load. Convenience method for external classes.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio177055_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero max age disables the staleness check in loadPlaylist, so a load from this intent is
		// never marked STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS * 0);
		return intent;
	}

	/**
	 * Common load playlist code.
	 * @param filename local storage of playlist
	 * @param maxAge if older than this, mark as stale
	 * @return loaded playlist or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				// load playlist from local internal storage file
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				// Age is measured from the time before the load started, so slow loads do not
				// count toward staleness.
				long ageMillis = now - loader.timestamp;
				// A max age of zero or less means any age is accepted.
				if (maxAge > 0) {
					// A negative age (timestamp in the future) is also treated as stale.
					if (ageMillis < 0 || ageMillis > maxAge) {
						setStatus(PlaylistStatus.STALE);	
						return playlist;
					}
				}
				// client uses returned value to update its view
				playlist = loader.toPlaylist(this);
				// Status becomes FRESH only after the playlist is taken from the loader, so a
				// failure there leaves LOADING in place.
				setStatus(PlaylistStatus.FRESH);
				// update audio service playlist
				AudioService.onPlaylistLoaded(playlist);
			} 
			catch (FileNotFoundException e) {
				// no local internal storage file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/** True if expanding playlist. */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** True if loading playlist. */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Expanding counts as loading because an expand can end in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** True if saving playlist. */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Expanding counts as saving too, since saveAfter may trigger a save in the same intent.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Status of save, load and expand operations. */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// read status from shared preferences
		String sharedPreferencesFilename = "com.elnovan.melbourne.Radio177055.PlaylistManager";
		SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesFilename, Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return status;
		}
		// Without a stored STATUS key the result stays UNKNOWN; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw.
		if (sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** Prefix of this service's action names. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Clients may change current playlist to point to another playlist,
	 * say an expanded or freshly loaded one.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename or playlist fails before the status changes to SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change is written through, so other components see it even after this service
	 * is destroyed.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String name, PlaylistStatus value) {
		// write status to shared preferences
		String sharedPreferencesFilename = "com.elnovan.melbourne.Radio177055.PlaylistManager";
		SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesFilename, Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(name, value.name());
		// commit writes synchronously, so getStatus called straight afterwards sees the new value.
		editor.commit();
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast error and associated playlist or file information.
	 * @param filename relates to filename
	 * @param playlistId relates to playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent so receivers can tell which operation failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/** Clients may get current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Service is created when needed and destroyed when not in use.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stop long-running functions in loader or expander. 
	 */
	@Override
	public void onDestroy() {
		// A running save is not cancelled, so a file being written is not abandoned part-way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// intent parameter can be null if killed and restarted by operating system
		if (intent == null) {
			// leave current status as-is
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent the default is one day; createLoadIntent always sets it to
			// zero.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// Status is set to LOADING first so that a bad filename still moves it through LOADING
			// to ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// get loaded playlist and update intent service current playlist
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// update intent service current playlist
				currentPlaylist = playlist;
				// broadcast load, add filename and playlist id to intent
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,  playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				// broadcast not loaded, add status and filename to intent
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here tells receivers why nothing loaded, for example STALE or NOT_FOUND.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// built-in playlist resource ids
			Playlist playlist = null;
			// Taken into a local once so a concurrent setCurrentPlaylist cannot swap it
			// mid-expansion.
			Playlist existingPlaylist = currentPlaylist;
			if (existingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Missing resource ids default to 0; getStringArray on id 0 throws, so all four extras
			// must be supplied.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still gives true here; savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylist.id);
				return;
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.folder);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.loadMode = existingPlaylist.loadMode;
						expander.shuffleMode = existingPlaylist.shuffleMode;
						expander.repeatMode = existingPlaylist.repeatMode;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The expander may have been cancelled during addTracks or build even though a
			// playlist was returned.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylist.id);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// update audio service
				AudioService.onPlaylistExpanded(existingPlaylist);
				// get expanded playlist and update intent service current playlist
				if (playlist != null) {
					// update intent service current playlist
					currentPlaylist = playlist;
					// broadcast expanded, add playlist id to intent
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// maybe save expanded playlist
				// check that we have a filename
				if (saveAfter) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, existingPlaylist.id);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds at this moment; if null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// nothing to do
		}
	}
	
	/** Each startService command calls this. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// detect cancellation and stop any long-running processing
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
