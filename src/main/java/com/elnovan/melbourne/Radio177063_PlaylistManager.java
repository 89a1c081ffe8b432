/*
 * Runs playlist jobs one at a time on the IntentService worker thread, chosen by the intent
 * action: loading from a file, expanding from string-array resources, and saving. Each step
 * records a PlaylistStatus both in the status field and in SharedPreferences through setStatus, so
 * static helpers such as isLoadingOrExpanding can query progress from any ContextWrapper without a
 * service instance. Results leave through local broadcasts and through the static currentPlaylist,
 * which EXPAND and SAVE read and which successful LOAD or EXPAND broadcasts replace. CANCEL is
 * caught in onStartCommand on the main thread, which marks the volatile worker fields cancelled so
 * the running job sees it when it checks afterwards.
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

public class Radio177063_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance; error and not-loaded broadcasts copy it so receivers learn
	 * which step failed.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so the playlist set by one service instance or by setCurrentPlaylist is what a later
	 * EXPAND or SAVE intent works on.
	 */
	private static Playlist currentPlaylist;

	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile Playlist.PlaylistLoader fileWorker;
	private LocalBroadcastManager broadcaster;

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent("com.elnovan.melbourne.Radio177063.PlaylistManager.action.LOAD", null, ctx,
				Radio177063_PlaylistManager.class);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads.
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.elnovan.melbourne.Radio177063.PlaylistManager",
				Context.MODE_PRIVATE);
		// Reads the stored preference rather than the field, so other components see the status
		// the service last committed; with no key stored the result is UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public static String getPrefix() {
		return "com.elnovan.melbourne.Radio177063.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, for example SAVE with no currentPlaylist, or a null or empty filename
		// fails at once with ERROR_SAVING and an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the worker starts so that onDestroy leaves this save running and
		// isSavingOrExpanding reports it.
		setStatus(PlaylistStatus.SAVING);
		this.fileWorker = new Playlist.PlaylistLoader(playlist);
		if (this.fileWorker == null) {
			return;
		}
		try {
			this.fileWorker.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every change goes to the field, used for broadcast extras, and to shared preferences, used
	 * by readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.elnovan.melbourne.Radio177063.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so the stored status is
				// current before any following broadcast is sent.
				editor.commit();
			}
		}
	}

	public Radio177063_PlaylistManager() {
		super("Radio177063_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is only set here, so every broadcast helper depends on onCreate having
		// run, which happens before any intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On destroy a load worker is marked cancelled, but a worker running while status is
		// SAVING is left to finish.
		if (status != PlaylistStatus.SAVING && this.fileWorker != null &&
				(this.fileWorker.isPending() || this.fileWorker.isRunning())) {
			this.fileWorker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expandTask != null &&
				(this.expandTask.isPending() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(i);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		this.fileWorker = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.fileWorker != null) {
			try {
				// now is taken before load, so time spent reading the file does not add to the
				// age. Example: with max age 86,400,000 ms and a timestamp 3,600,000 ms before
				// now, age is 3,600,000 and the result is FRESH; a timestamp later than now gives
				// a negative age and STALE.
				long now = System.currentTimeMillis();
				this.fileWorker.load(this, filename);
				// If the worker ended cancelled or failed, no playlist is built and the status
				// stays LOADING; onHandleIntent then reports the cancel or sends a not-loaded
				// broadcast.
				if (!this.fileWorker.isCancelled()
						&& !this.fileWorker.isFailed()) {
					long age = now - this.fileWorker.timestamp;
					// A non-positive max age disables the staleness check
					if (maxAgeMillisec > 0L && (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.fileWorker.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent broadcasts the load.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				// A missing file becomes NOT_FOUND rather than ERROR_LOADING because
				// FileNotFoundException is caught before its parent IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.elnovan.melbourne.Radio177063.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
			// Without the extra the max age defaults to 86,400,000 ms, which is 24 hours;
			// createLoadIntent always passes 0 instead.
			final long maxAgeMillisec = intent.getLongExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisec);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation wins over the load result: even a loaded playlist is dropped and
			// CANCELLED_LOADING goes out as an error broadcast.
			if (this.cancelRequested ||
					(this.fileWorker != null && this.fileWorker.isCancelled()) ||
					(this.expandTask != null && this.expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null playlist here means STALE, NOT_FOUND, ERROR_LOADING or an unchanged LOADING,
			// and that status travels in the not-loaded broadcast.
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				broadcastNotLoaded(filename);
			}
		} else if ("com.elnovan.melbourne.Radio177063.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND builds a full playlist from string-array resources, using currentPlaylist's
			// id, folder and playback modes.
			Playlist empty = currentPlaylist;
			if (empty == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept before building so cancel and error broadcasts can name the playlist
			// being expanded.
			final String currId = empty.id;
			int filesId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", 0);
			int 	descriptionsId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist later rejects it with ERROR_SAVING.
			boolean doSave = (!"".equals(filename) &&
					intent.getBooleanExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			Playlist playlist = null;
			Resources res = null;
			if (this.cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, empty.id);
				return;
			} else if (empty != null) {
				res = getResources();
				if (res != null) {
					// The builder takes id and folder from currentPlaylist and, below, its load,
					// shuffle and repeat modes; the four resource arrays go to addTracks in this
					// order.
					this.expandTask = new Playlist.PlaylistBuilder(empty.id, empty.folder);
					if (this.expandTask != null) {
						String files[] = res.getStringArray(filesId);
						String titles[] = res.getStringArray(titlesId);
						String descriptions[] = res.getStringArray(descriptionsId);
						String trackTypes[] = res.getStringArray(trackTypesId);
						Playlist.PlaylistBuilder builder = this.expandTask;
						builder.loadMode = empty.loadMode;
						builder.shuffleMode = empty.shuffleMode;
						builder.repeatMode = empty.repeatMode;
						playlist = builder.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// onStartCommand may cancel expandTask while build runs, so cancellation is checked
			// afterwards and overrides a built playlist.
			if (this.expandTask != null && this.expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the original currentPlaylist object;
				// broadcastPlaylistExpanded then replaces currentPlaylist with the built one.
				AudioService.onPlaylistExpanded(empty);
				broadcastPlaylistExpanded(playlist);
				if (doSave) {
					// Saving follows the expand broadcast, so status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currId);
			}
		} else if ("com.elnovan.melbourne.Radio177063.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
			// Saves whatever currentPlaylist holds at this moment; null leads to ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.elnovan.melbourne.Radio177063.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
			;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread and can reach a job already running in onHandleIntent; the
		// volatile fields carry the flags to the worker thread.
		if (intent != null &&
				"com.elnovan.melbourne.Radio177063.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelRequested = true;
			if (this.fileWorker != null) {
				this.fileWorker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			stopSelf();
		}
		// CANCEL intents are still passed on and queued, reaching onHandleIntent where they do
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Post a broadcast with extras describing loaded file
	 * @param filename
	 * @param playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent i = new Intent();
		i.setAction("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Writes the static field, so the loaded playlist becomes the one that later SAVE and
		// EXPAND intents use.
		this.currentPlaylist = playlist;
		i.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		this.broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent i = new Intent();
		i.setAction("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		this.currentPlaylist = playlist;
		i.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		this.broadcaster.sendBroadcast(i);
	}

	private void broadcastNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Here status holds the reason the load produced no playlist.
		i.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
		i.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so the answer is the last status written, which may
	 * come from a service instance that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

}
