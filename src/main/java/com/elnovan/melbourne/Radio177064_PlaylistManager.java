/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each step records a status both in a volatile field and
 * in private preferences, so other components can query progress through the static helpers. A
 * loaded or expanded playlist is kept in a static field, which expand and save then use as their
 * input. A cancel request is acted on as soon as it arrives, by flagging the running loader or
 * builder.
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

public class Radio177064_PlaylistManager extends IntentService {

	/**
	 * Serves as the prefix of every action and broadcast name, and also as the name of the
	 * preferences file that holds the status.
	 */
	private static final String NAMESPACE = "com.elnovan.melbourne.Radio177064.PlaylistManager";
	/**
	 * Extras use this separate prefix, so getPrefix does not match extra keys.
	 */
	private static final String EXTRA_NAMESPACE = "com.elnovan.melbourne.PlaylistManager";
	
	/**
	 * intent actions
	 */
	public static final String ACTION_LOAD_PLAYLIST = NAMESPACE + ".action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = NAMESPACE + ".action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = NAMESPACE + ".action.EXPAND";
	public static final String ACTION_CANCEL = NAMESPACE + ".action.CANCEL";

	/**
	 * intent broadcasts
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = NAMESPACE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = NAMESPACE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = NAMESPACE + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = NAMESPACE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = NAMESPACE + ".broadcast.ERROR";

	/**
	 * intent extras
	 */
	public static final String EXTRA_FILENAME = EXTRA_NAMESPACE + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_NAMESPACE + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_NAMESPACE + ".extra.STATUS";
	
	/**
	 * This is static, so it outlives the service instance and is shared between load, expand and
	 * save requests and other callers.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * The field is volatile because the worker thread writes it while onStartCommand and onDestroy
	 * read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Once set, this flag stays true for the rest of this service instance, so later expand
	 * requests end early as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio177064_PlaylistManager() {
		super("Radio177064_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, 
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio177064_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing, unreadable, failed or cancelled load, and the status
	 * tells these cases apart. A cancelled or failed load without an exception leaves the status
	 * at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {				
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					// For example, a timestamp 90,000,000 ms old with a maxAge of 86,400,000 is
					// STALE. A timestamp in the future gives a negative age, which is also STALE.
					long age = time - loader.timestamp;
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						loadedPlaylist = null;
					} else {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else {
					loadedPlaylist = null;
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
				loadedPlaylist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				loadedPlaylist = null;
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it reflects any instance's last step.
	 * The stored text is always an enum name written by saveStatus, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;
		SharedPreferences settings = contextWrapper.getSharedPreferences(NAMESPACE, MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains("STATUS")) {
				statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Matches the action and broadcast names, which all begin with NAMESPACE followed by a dot.
	 */
	public static String getPrefix() {
		return NAMESPACE + '.';
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio177064_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status must be persisted as well as set, because the static queries only read the
	 * preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio177064_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Radio177064_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the stored status is on disk before the next step runs on
	 * the worker thread.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(NAMESPACE, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(Radio177064_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status name goes with every error, so receivers can tell a cancellation from
		// a load, expand or save failure.
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			intent.putExtra(Radio177064_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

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
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so that the file is not cut off part-way. A load or expand
		// that is still pending or running is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				final Playlist loadedPlaylist;
				// LOADING is recorded before the extras are checked, so queries show work in
				// progress at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the default allows a playlist up to 24 hours
				// (86,400,000 ms) old.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel that arrives mid-load
					// reports CANCELLED_LOADING even if a playlist came back.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(loadedPlaylist != null) {
						if(loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
							setLoadedPlaylist(loadedPlaylist);
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
						// The status here is STALE, NOT_FOUND, ERROR_LOADING or LOADING, which
						// tells receivers why no playlist came back.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				final Playlist playlist;
				// Expansion needs a playlist already loaded into the static field; without one it
				// reports ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getLoadedPlaylist();
				if(playlist != null) {
					final String id = playlist.id;
					// Each of the four ids must name a string-array resource, because each one is
					// passed to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename passes this check, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist result;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypeStrings;
					final Resources resources;
					// A cancel received before or during an earlier request makes every later
					// expand on this instance stop here.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						result = null;
						return;
					} else if(playlist != null && (resources = getResources()) != null) {
						// A new builder keeps the id and folder and copies the playback modes from
						// the loaded playlist, then gets tracks from the four parallel resource
						// arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
						if(expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypeStrings = resources.getStringArray(trackTypesResId);

							expander.loadMode = playlist.loadMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							result = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
						} else {
							result = null;
						}
					} else {
						result = null;
					}
					// The builder's own cancel flag, set from onStartCommand or onDestroy, takes
					// priority over any result it built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if(result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
	
						if(result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
							// The expanded playlist replaces the loaded one, so a later save or
							// expand works on the expanded tracks.
							setLoadedPlaylist(result);
			
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is recorded before savePlaylist runs, so it shows even when the input is
				// rejected straight away.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach a load or expand that the worker is running now. The cancel intent is still queued
        // afterwards, where onHandleIntent ignores it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
        	if(loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if(expander != null) {
        		expander.cancel();			
        	}
			// Stopping the service leads to onDestroy, which cancels anything that is still
			// pending.
			stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
