/*
 * Runs playlist loading, expanding and saving as queued intents on an IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action and
 * records progress through setStatus. setStatus also mirrors the status into private
 * SharedPreferences, so the static readStatus helpers can query it without a service instance. The
 * in-memory result lives in the static currentPlaylist: load and expand replace it, save writes it
 * out, and expand needs one to be present. Cancel intents are handled in onStartCommand and set
 * flags that the worker checks after each long step.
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

public class Radio177048_PlaylistManager extends IntentService {

	/**
	 * Holds the persisted status under the key "STATUS"; persistStatus writes it and readStatus
	 * reads it.
	 */
	private static final String PREFERENCES_FILENAME =
			"com.elnovan.melbourne.Radio177048.PlaylistManager";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread but read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. It is used for both loading and saving, so it holds whichever of the two ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Kept in a field so that a cancel intent can reach the builder while the worker is inside
	 * build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent, which also stops the service.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so that it outlives service instances. It is the source for every save and every
	 * expand.
	 */
	private static Playlist currentPlaylist;
	
	public Radio177048_PlaylistManager() {
		super("Radio177048_PlaylistManager");
	}
	
	// Used for `startService`.
	private static final String ACTION_SAVE = "com.elnovan.melbourne.Radio177048.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.elnovan.melbourne.Radio177048.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elnovan.melbourne.Radio177048.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.elnovan.melbourne.Radio177048.PlaylistManager.action.CANCEL";

	// Intent extras.
	private static final String EXTRA_PLAYLIST_ID =
			"com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME =
			"com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
			"com.elnovan.melbourne.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions.
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.ERROR";

	public static String getPreferencesName() {
		return "com.elnovan.melbourne.Radio177048.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of zero disables the staleness check in loadPlaylist, so this load accepts a saved
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio177048_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. If the stored string names no PlaylistStatus
	 * constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		stopLoading();
		cancelExpanding();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order. Any other action,
	 * including cancel, falls through with no effect.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day. A file saved 2 hours ago (age 7,200,000) loads;
				// one saved 25 hours ago is reported as STALE.
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// A cancelled loader or builder is treated as cancellation; the check
				// runs after loading so a result that arrived too late is discarded.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					savePlaylistAndBroadcast(playlist, BROADCAST_PLAYLIST_LOADED, filename);
					return;
				} else {
					// The status set by loadPlaylist, such as NOT_FOUND or STALE, travels with the
					// filename.
					Intent out = new Intent();
					out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					out.addCategory(Intent.CATEGORY_DEFAULT);
					out.putExtra(EXTRA_STATUS, status.name());
					out.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(out);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist already in memory, so a load or
				// setCurrentPlaylist must come first.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					String oldPlaylistId = oldPlaylist.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for the default 0.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descr_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still honours the flag,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources R = getResources();
						if (R != null) {
							// The new playlist keeps the old id, folder and modes, and takes its
							// tracks from the four arrays.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
							if (expander != null) {
								String[] files = R.getStringArray(files_res_id);
								String[] titles = R.getStringArray(titles_res_id);
								String[] descr = R.getStringArray(descr_res_id);
								String[] track_types = R.getStringArray(track_types_res_id);
								Playlist.PlaylistBuilder builder = expander;
								builder.loadMode = oldPlaylist.loadMode;
								builder.shuffleMode = oldPlaylist.shuffleMode;
								builder.repeatMode = oldPlaylist.repeatMode;
								newPlaylist = builder
									.addTracks(files, titles, descr, track_types)
									.build();
							}
						}
					}

					// Checked after build, so a cancel that arrives during build discards the
					// result instead of replacing currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the old playlist before savePlaylistAndBroadcast replaces
						// it.
						AudioService.onPlaylistExpanded(oldPlaylist);
						savePlaylistAndBroadcast(newPlaylist, BROADCAST_PLAYLIST_EXPANDED, null);
						if (saveAfter) {
							// Runs after the EXPANDED broadcast, so status then moves on and a
							// saved or error broadcast follows.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) { // Only saves `currentPlaylist`
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy. The cancel intent is still passed to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					// The loader is cancelled by setting its state directly, while the builder is
					// cancelled through its cancel method.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null for a cancelled or failed loader, a stale file, or an exception; in the last
	 * two cases status records the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistStore = new Playlist.PlaylistLoader();
		try {
			if (playlistStore != null) {
				// Age is measured from before the load starts, so the time spent reading does not
				// count toward it.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				Playlist playlist = null;
				if (playlistStore.isCancelled() ||
						playlistStore.isFailed()) { // Loader has been cancelled or errored.
					return null;
				} else {
					long savedAt = playlistStore.timestamp;
					long age = now - savedAt;
					// A negative age means the timestamp lies in the future, for example after a clock
					// change, and is treated as stale like an over-age file.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
		} catch (FileNotFoundException ffne) {
			// Must come before the IOException catch, because FileNotFoundException is its
			// subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * The status is always included; the filename and playlist id are included only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent out = new Intent();
		out.setAction(BROADCAST_ERROR);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			out.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			out.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(out);
	}

	/**
	 * Skipped during SAVING, because playlistStore then holds the save's loader.
	 */
	private void stopLoading() {
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	private void cancelExpanding() {
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	}

	/**
	 * Publishes the playlist as current before broadcasting, so receivers can read it through
	 * getCurrentPlaylist. Writes nothing to disk and ignores null.
	 */
	private void savePlaylistAndBroadcast(Playlist playlist, String action,
			String filename) {
		if (playlist != null) {
			Intent out = new Intent();
			out.setAction(action);
			out.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			if (filename != null) {
				out.putExtra(EXTRA_FILENAME, filename);
			}
			out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(out);
		}
	};
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	};
	
	/**
	 * Updates both the field and the preference, so broadcasts and readStatus agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", newStatus);
	};

	private void broadcastPlaylistSaved(String filename) {
		Intent out = new Intent();
		out.setAction(BROADCAST_PLAYLIST_SAVED);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(out);
	}
	
	private void persistStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit is synchronous, so readStatus sees the value as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
