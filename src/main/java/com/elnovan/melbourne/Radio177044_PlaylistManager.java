/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Every status change is kept in the status field
 * and also written to private shared preferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. A load reads a file through a
 * PlaylistLoader and stores the result in the static loadedPlaylist. An expand builds a new
 * playlist from that stored one plus string-array resources, and can save it afterwards, while a
 * save writes loadedPlaylist to a file. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which sets volatile flags and cancels the loader and expander that the worker thread is
 * using.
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

public class Radio177044_PlaylistManager extends IntentService {
	/**
	 * Preference key under which setStatus stores the latest status name; readStatus looks up the
	 * same key.
	 */
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Shared-preferences file name; saveStatus and readStatus must both use it or pollers would
	 * never see a status.
	 */
	private static final String NAME = "com.elnovan.melbourne.Radio177044.PlaylistManager";
	/**
	 * Static, so it outlives a single service instance: a successful load or expand sets it, and
	 * expand and save read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;

	public Radio177044_PlaylistManager() {
		super("Radio177044_PlaylistManager");
		// UNKNOWN here is in memory only; the persisted status stays as it was until the first
		// setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
	 * the limit is above zero; without this extra, onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(final Context packageContext, final String filename) {
		final Intent intent = new Intent("com.elnovan.melbourne.Radio177044.PlaylistManager.action.LOAD", null, packageContext, Radio177044_PlaylistManager.class);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on a stale, cancelled, failed, missing or unreadable file; if the loader
	 * reports cancelled or failed, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist ret = null;
		// Kept in a field so a CANCEL intent or onDestroy can mark this loader cancelled while
		// load is still running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the moment of the request and
				// not from when reading ended.
				final long requestTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					// Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
					// requestTime, oldBy exceeds the limit and the file is STALE; a timestamp
					// later than requestTime gives a negative oldBy, which also counts as stale.
					final long oldBy = requestTime - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (oldBy < 0 || oldBy > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent publishes it
						// and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(ret);
					}
				}
			} catch (final FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Falls back to UNKNOWN when the preferences or the key are missing; otherwise it turns the
	 * name that saveStatus wrote back into its constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		return "com.elnovan.melbourne.Radio177044.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio177044_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING without touching the file;
	 * otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, and onDestroy does not cancel the loader while the
			// status is SAVING, so a save in progress is not marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the in-memory copy, which the broadcasts and onDestroy read, in step with the
	 * persisted copy that other components poll.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void sendSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after this already sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Includes the current status name so receivers can tell which operation failed and why;
	 * filename and playlist id are added only when they are not null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Radio177044_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Radio177044_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expand may finish with an automatic save.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Radio177044_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader and expander are cancelled only if they are pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elnovan.melbourne.Radio177044.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
				// The default limit of 24 hours, or 86,400,000 ms, applies only when the extra is
				// absent.
				final long maxAgeMilliSecs = intent.getLongExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60_000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					final Playlist ret = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after load returns, so a load that finished while a
					// cancel was arriving is still reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (ret != null) {
						if (ret != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getLoadedPlaylist
							// already sees the new playlist.
							loadedPlaylist = ret;
							newIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
							newIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", ret.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// The status extra tells receivers the reason, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent newIntent = new Intent();
						newIntent.setAction("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if ("com.elnovan.melbourne.Radio177044.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the rest of the expand works on one playlist, even if
				// setLoadedPlaylist replaces the static field meanwhile.
				final Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					final int filesArrayRefId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayRefId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayRefId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesArrayRefId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
					// An empty filename turns autosave off; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean autosave = "".equals(filename) ? false : intent.getBooleanExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before building starts ends the expand early, with no
					// resources read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder reuses the base playlist's id and folder, and the next
							// lines copy its load, shuffle and repeat modes, so the expanded
							// playlist keeps those settings.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
							if (expander != null) {
								final String[] files = res.getStringArray(filesArrayRefId);
								final String[] titles = res.getStringArray(titlesArrayRefId);
								final String[] descriptions = res.getStringArray(descriptionsArrayRefId);
								final String[] types = res.getStringArray(typesArrayRefId);
								expander.loadMode = basePlaylist.loadMode;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// The expander may have been cancelled from onStartCommand or onDestroy while
					// addTracks or build was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, basePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);
						if (expandedPlaylist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers reading getLoadedPlaylist
							// get the expanded playlist.
							loadedPlaylist = expandedPlaylist;
							newIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// The save runs after the EXPANDED broadcast, so the stored status then
						// moves on from EXPANDED to SAVED or ERROR_SAVING.
						if (autosave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, basePlaylistId);
					}
				} else {
					// With nothing loaded there is no id to report, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.elnovan.melbourne.Radio177044.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.elnovan.melbourne.Radio177044.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elnovan.melbourne.Radio177044.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
