/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through a LocalBroadcastManager broadcast. Each
 * step's progress goes both to a volatile field and to private SharedPreferences, so other
 * components can check it through the static readStatus helpers without binding to the service.
 * The playlist itself lives in a static field shared with callers. Expand and save work on that
 * field rather than on data in the intent, so a load or a setCurrentPlaylist call must come first.
 * Cancel intents are handled in onStartCommand on the main thread: they set a flag and cancel the
 * active loader or builder while the worker is still busy.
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

public class Radio177060_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load and each save, and read from the main thread by cancel and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created fresh for each expand. It is kept afterwards, so later loads in the same instance
	 * also check its cancelled state.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last setStatus call and is copied into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances. It is the input for expand and save, and is
	 * replaced when a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "com.elnovan.melbourne.Radio177060.PlaylistManager.";

	// extras use a prefix without the station part
	private static final String EXTRA_PREFIX = "com.elnovan.melbourne.PlaylistManager.";

	// intents incoming
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// intents outgoing

    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String PREFS_NAME = "com.elnovan.melbourne.Radio177060.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	public Radio177060_PlaylistManager() {
		super("Radio177060_PlaylistManager");
	}

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

	/**
	 * Reads the persisted status, so it works even when the service is not running. It returns
	 * UNKNOWN when nothing has been stored yet. Stored values always come from name() in
	 * storeStatus, so valueOf gets a real constant back.
	 */
	static final PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static final boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Sets max age 0, which turns off the staleness check in loadPlaylist, so a saved playlist of
     * any age is accepted. The caller must still start the service with this intent.
     */
    static final Intent createLoadIntent(Context context, String filename) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, context, Radio177060_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return msgIntent;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field is reused by savePlaylist, so the SAVING check keeps a save in progress
		// from being marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist pl = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less disables the age check in loadPlaylist.
				long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					pl = loadPlaylist(filename, maxAgeMsecs);
					// Any of the three cancel signals wins, even when a playlist was returned, so
					// nothing is published to currentPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						broadcastPlaylistLoaded(pl, filename);
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, which the status extra tells
						// apart. If the loader reports failure without throwing, the status extra
						// still reads LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// the playlist mid-expand.
				Playlist loadedPlaylist = currentPlaylist;
				String playlistId = null;

				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;

					// A missing extra yields 0, which is not a resource id. All four array ids
					// must be supplied for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. Example: filename null with
					// the flag true leads to savePlaylist(pl, null), which ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Returns early, skipping the result branches below, so no builder is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						String[] newFiles;
						String[] newTitles;
						String[] newDescriptions;
						String[] newTrackTypes;

						if (loadedPlaylist != null) {
							Resources res = getResources();
							if (res != null) {

								expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
                                    loadedPlaylist.folder);
								if (expander != null) {
									newFiles = res.getStringArray(filesResId);
									newTitles = res.getStringArray(titlesResId);
									newDescriptions = res.getStringArray(descriptionsResId);
									newTrackTypes = res.getStringArray(trackTypesResId);

									// Copies the playback modes so the expanded playlist keeps the
									// loaded playlist's settings.
									expander.loadMode = loadedPlaylist.loadMode;
									expander.shuffleMode = loadedPlaylist.shuffleMode;
									expander.repeatMode = loadedPlaylist.repeatMode;

									pl = expander
											.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes)
											.build();
								}
							}
						}
					}

					// Cancellation is checked before the built result, so a cancelled expand
					// reports an error even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(pl, loadedPlaylist);
						// Saving runs after the expanded broadcast, so the persisted status ends
						// as SAVED or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No loaded playlist, so the error broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled. If it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist pl_tc = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl_tc, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ignore
			}

		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename before touching the loader. Only
	 * IOException is caught; other exceptions propagate to the worker thread.
	 */
	private final void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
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
	}

	/**
	 * Publishes the playlist to currentPlaylist before sending, so receivers that call
	 * getCurrentPlaylist see it. The FRESH status was already set by loadPlaylist.
	 */
	private final void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private final void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private final void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * AudioService is told about the original playlist before currentPlaylist is replaced, and
	 * even when the built playlist is null.
	 */
	private final void broadcastPlaylistExpanded(Playlist playlist, Playlist original) {
		AudioService.onPlaylistExpanded(original);
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

    /**
     * Always carries the status; filename and playlist id are added only when non-null, so
     * receivers must allow either to be missing.
     */
    private final void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The time is taken before load, and age is now minus the saved timestamp. A future timestamp
	 * (negative age) also counts as stale. Example: maxAge 3600000 with age 5000000 gives STALE
	 * and returns null. FileNotFoundException is caught before its superclass IOException.
	 */
	private final Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAge = now - loader.timestamp;
					if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * commit() writes synchronously on the worker thread, so once this returns, readStatus
	 * anywhere sees the new value.
	 */
	private final void setStatus(final PlaylistStatus value) {
		status = value;
		storeStatus(PREFS_KEY_STATUS, value);
	}

	private final void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	public static final String getActionPrefix() {
	    return ACTION_PREFIX;
    }

    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
