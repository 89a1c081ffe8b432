/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Load reads a file through
 * Playlist.PlaylistLoader and rejects it when older than a maximum age. Expand rebuilds the shared
 * static currentPlaylist from string-array resources, and save writes a playlist back to a file.
 * Each step records a PlaylistStatus both in a volatile field and in shared preferences, so the
 * static helpers can read progress from any context. Cancel intents act on the main thread in
 * onStartCommand by flagging the loader or builder that the worker is running.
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

public class Radio177047_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.elnovan.melbourne.Radio177047.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.elnovan.melbourne.Radio177047.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.elnovan.melbourne.Radio177047.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.elnovan.melbourne.Radio177047.PlaylistManager.action.CANCEL";
	
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false for the life of the instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the static accessors and every service instance share it; broadcastLoaded and
	 * broadcastExpanded replace it, expand reads it as its skeleton and save writes it out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can reach the
	 * task the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager mBroadcastManager;
	
	public static String getActionPrefix()
	{
		return "com.elnovan.melbourne.Radio177047.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent buildLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio177047_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String EXTRA_FILENAME = "com.elnovan.melbourne.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.elnovan.melbourne.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.elnovan.melbourne.Radio177047.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String BROADCAST_PREFIX = "com.elnovan.melbourne.Radio177047.PlaylistManager.broadcast.";
	static final String EVENT_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String EVENT_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String EVENT_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String EVENT_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String EVENT_ERROR = BROADCAST_PREFIX + "ERROR";

	public Radio177047_PlaylistManager()
	{
		super("Radio177047_PlaylistManager");
	}

	@Override public void onCreate()
	{
		super.onCreate();
		
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// During SAVING the loader field holds the PlaylistLoader created by savePlaylist, which
		// is why the check below leaves it alone.
		final PlaylistStatus status = this.status;
		//Cancel the loader or expander, in case the service was killed with a task running
		if (status != PlaylistStatus.SAVING)	//Can and should cancel loader, unless we are saving
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();	//Kills service thread which was created for the Intent
	}

	/**
	 * Runs on the main thread before the intent is queued, so cancellation takes effect while the
	 * worker is still busy; the cancel intent is still passed on and later ignored by
	 * onHandleIntent.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		//Cancel asynchronous task, in case one is running
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when
				// the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel flagged on any of the three overrides whatever status loadPlaylist
					// set, giving CANCELLED_LOADING and an error broadcast instead of a result.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// A null playlist covers the stale, not found and I/O error cases; the
						// not-loaded broadcast carries the status loadPlaylist left, so receivers
						// can tell them apart.
						if (playlist != null)
							broadcastLoaded(filename, playlist);
						else
							broadcastNotLoaded(filename);
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the
				// skeleton partway through the expansion.
				final Playlist skeletalPlaylist = currentPlaylist;
				if (skeletalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = skeletalPlaylist.id;
				
				// Each id must name a string-array resource; the default 0 names none, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the flag is true, but savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, skeletalPlaylist.id);
					return;
				}
				else if (skeletalPlaylist != null)
				{
					final Resources res = getResources();
					if (res != null)
					{
						// The builder takes the skeleton's id and folder, and the three modes are
						// copied below so the expanded playlist keeps them.
						expander = new Playlist.PlaylistBuilder(skeletalPlaylist.id, skeletalPlaylist.folder);
						if (expander != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.loadMode = skeletalPlaylist.loadMode;
							expander.shuffleMode = skeletalPlaylist.shuffleMode;
							expander.repeatMode = skeletalPlaylist.repeatMode;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expansion reports an
				// error even if build returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the skeleton before broadcastExpanded replaces
					// currentPlaylist with the expanded playlist.
					AudioService.onPlaylistExpanded(skeletalPlaylist);
					broadcastExpanded(playlist);
					// Saving runs after the broadcast, so its SAVING and then SAVED or
					// ERROR_SAVING statuses overwrite EXPANDED.
					if (save)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever currentPlaylist holds at this moment; a null playlist or
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; every other outcome returns null
	 * with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long timestamp = loader.timestamp;
					final long age = now - timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the limit and the result is STALE with null returned; a
					// timestamp in the future gives a negative age and is also stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// Caught before IOException, of which it is a subclass, so a missing file gives
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field with a loader wrapping the playlist; onDestroy skips cancelling
		// it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	//The 'status' field holds the current status of the service
	private void setStatus(final PlaylistStatus status)
	{
		// Updates the in-memory field for this instance and persists the same value so readStatus
		// can see it without a service reference.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored value is always an enum name written
	 * by putStatus, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, 0);
		if (sp != null && sp.contains(PREF_STATUS))
			playlistStatus = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Also counts EXPANDING as loading.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also counts EXPANDING as saving, since an expand intent may save afterwards.
	 */
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void putStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, blocking the worker thread until the preference is
				// stored.
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(final String filename, final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(EVENT_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before the broadcast goes out, so receivers calling
			// getCurrentPlaylist see the loaded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(EVENT_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field's current value, which holds the reason the load produced no
		// playlist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(EVENT_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(EVENT_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when non-null; the status extra is always present.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(EVENT_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mBroadcastManager.sendBroadcast(intent);
	}
}
