package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Radio177069_PlaylistManager service for creating and managing logic play lists.
 * 
 * Can load and save play lists from/to files - this is expensive, requiring
 * the use of an IntentService. Can also expand play lists from string array
 * resources.
 *
 * Multiple requests to load/save/expand a play list are serialized via
 * the use of an IntentService.
 *
 * The current status is kept in shared preferences and reported through
 * local broadcasts.
 */
public class Radio177069_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and both static accessors; replaced only after a successful load or
	 * expand, so a failed request keeps the previous play list.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile; it is never reset, so once set every later request on this instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Cached copy of the last status written to preferences; onDestroy reads it to decide whether
	 * a running loader may be cancelled.
	 */
	private volatile PlaylistStatus status;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio177069_PlaylistManager() {
		super("Radio177069_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the persisted status is left alone until
        // setStatus is first called.
        status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates and returns intent to load file named 'filename'.
	 * 
	 * @return intent which starts asynchronous loading of file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The action must match the prefix check in onHandleIntent exactly or the intent is
		// silently ignored.
		Intent intent = new Intent(Radio177069_PlaylistManager.getActionPrefix()
				+ "action.LOAD", null, context,
				Radio177069_PlaylistManager.class);

		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);

		// A max age of 0 accepts a saved play list of any age.
	    intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}


	/**
	 * Returns prefix for actions of this class.
	 * 
	 * @return actions prefix for this class.
	 */
	public static String getActionPrefix() {
		return "com.elnovan.melbourne.Radio177069.PlaylistManager.";
	}

	/**
	 * Loads playlist from 'filename' if it's fresh enough, and records the
	 * resulting status.
	 * 
	 * @param filename path to play list file.
	 * @param maxAgeMillis how old a play list can be to still be valid;
	 *        0 or less accepts any age.
	 * 
	 * @return loaded play list or null if cannot load file or it's too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Stays null on every path except a fresh, successful build, so callers treat null as
		// "nothing loaded".
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		PlaylistStatus error;

		try {
			// Taken before loading, so the time spent reading the file does not count toward the
			// play list's age.
			long currentTime = System.currentTimeMillis();

			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// Example: saved 90000000 ms ago with the default max age of 86400000 ms gives
				// STALE; a negative age, meaning a file time in the future, also counts as stale.
				long cachedAge = currentTime - loader.timestamp;
				if (maxAgeMillis > 0L && (cachedAge < 0L || cachedAge > maxAgeMillis)) {
				    setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Only reached when the load was neither cancelled nor failed; otherwise null is
				// returned and the status stays LOADING.
				playlist = loader.toPlaylist(this);

			    setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			// That's OK, we just don't have one.
		    error = PlaylistStatus.NOT_FOUND;

		} catch (IOException e) {
		    e.printStackTrace();
		    error = PlaylistStatus.ERROR_LOADING;
		}
	    // Reached only after an exception; the normal paths return inside the try block.
	    setStatus(error);
		return playlist;
	}

    /**
     * Static so callers outside the service can query progress; reads the same preferences file
     * and key that saveStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String key = "STATUS";

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.elnovan.melbourne.Radio177069.PlaylistManager",
            Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(key)) {
            // valueOf throws if the stored name no longer matches a constant, for example after an
            // enum constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves play list to 'filename'. Runs on IntentService thread.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null name or a missing play list is reported as a save error without
		// touching the file system.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}
	    setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
		return;
	}

	/**
	 * Keeps the field and the persisted value in step; every status change must go through here so
	 * readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() +
				"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
				filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.elnovan.melbourne.Radio177069.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the following
				// broadcast is sent.
				editor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() +
				"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so setStatus must run before sendError for the receiver to get the
		// matching status.
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status =
			readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status =
			readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in the constructor because a Context is only usable once the
		// service is created.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			/**
			 * Loads file as a play list if it's fresh enough.
			 * 
			 * (Sends error broadcast if the filename is missing or the
			 * user changed their mind in the meantime. Sends not-loaded
			 * broadcast if no play list was loaded. Sends loaded broadcast
			 * once building the play list has completed successfully.)
			 */
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				Playlist playlist = null;
			    // Set before validation so that readStatus reports LOADING while this request
			    // runs.
			    setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent
						.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");

				// A missing extra defaults to one day, 86400000 ms; createLoadIntent passes 0,
				// which accepts any age.
				long maxAgeMillis =	intent.getLongExtra(
						"com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				if (filename == null || "".equals(filename)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading because cancel can arrive from the main thread while
				// loadPlaylist is running; a cancel overrides any result.
				if (this.cancelled ||
					(loader != null && loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() +
							"broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() +
						"broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Published before the broadcast so receivers that call getCurrentPlaylist see
					// the new play list.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(
						"com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
						filename);
					broadcastIntent.putExtra(
						"com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

				return;
			}

			/**
			 * Expands play list, saves if requested by user.
			 * 
			 * Send error broadcast if the user cancelled or an error
			 * occurred, don't save play list.
			 * Send expanded broadcast once expanding the play list has
			 * completed successfully.
			 */
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist playlist = null;
			    setStatus(PlaylistStatus.EXPANDING);

				// Copied once so a concurrent setCurrentPlaylist cannot change the source midway
				// through expanding.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				String playlistId = oldPlaylist.id;

				// A missing resource extra defaults to 0, and getStringArray throws for id 0.
				final int filesResourceId = intent.getIntExtra(
						"com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra(
						"com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra(
						"com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra(
						"com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent
						.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
				// A null filename still passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean shouldSaveAfterExpanding = intent.getBooleanExtra(
						"com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false)
						&& !"".equals(filename);

				final Resources resources;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null
						&& (resources = getResources()) != null) {
					Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(oldPlaylist.id,
							oldPlaylist.folder);
					if (builder != null) {
						// Published before expanding so onStartCommand and onDestroy can cancel
						// this builder while it works.
						this.expander = builder;
						final String[] files = resources.getStringArray(filesResourceId);
						final String[] titles = resources.getStringArray(titlesResourceId);
						final String[] descriptions = resources.getStringArray(descriptionsResourceId);
						final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

						builder.loadMode = oldPlaylist.loadMode;
						builder.shuffleMode = oldPlaylist.shuffleMode;
						builder.repeatMode = oldPlaylist.repeatMode;

						playlist = this.expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}

				// The builder may have been cancelled mid-expand even though build returned a play
				// list; cancellation wins.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				// Passes the source play list, not the newly built one.
				AudioService.onPlaylistExpanded(oldPlaylist);

				Intent broadcastIntent;
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() +
							"broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					setCurrentPlaylist(playlist);

					broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Runs after the expanded broadcast, so receivers may see EXPANDED and then a save
				// error for the same request.
				if (shouldSaveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				return;
			}
			/**
			 * Saves currently active/loaded play list to 'filename'.
			 * 
			 * Send error broadcast if an error occurred.
			 * 
			 * Sends saved broadcast once saving of the play list has
			 * completed successfully.
			 */
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
			    // savePlaylist sets SAVING again; setting it here covers the wait while reading
			    // the current play list.
			    setStatus(PlaylistStatus.SAVING);

				final Playlist oldPlaylist = currentPlaylist;

				final String filename = intent
						.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");

				savePlaylist(oldPlaylist, filename);
				return;
			}
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles a cancel request at once, before queued intents are
	 * processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents are queued for onHandleIntent, so a cancel is handled here on arrival; the flags
		// make running work stop early.
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The intent is still passed to super and queued, where onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		/**
		 * Cancels unfinished loading (unless saving) and unfinished
		 * expanding.
		 */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
