/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file. Each
 * step reports its outcome as a local broadcast and persists a PlaylistStatus name in shared
 * preferences, so the static getters can report progress without a reference to the service. A
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so those
 * actions need an earlier LOAD or a setCurrentPlaylist call. CANCEL is handled in onStartCommand
 * on the main thread, which sets flags that the worker checks after each step.
 */
package com.elnovan.melbourne;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio177053_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the persisted status and supplies the STATUS extra of every ERROR broadcast;
	 * volatile because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while the worker is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
	 * on the same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance, which stops once its intent queue
	 * drains.
	 */
	private static Playlist currentPlaylist = null;

	public Radio177053_PlaylistManager()
	{
		super("Radio177053_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent ret = new Intent("com.elnovan.melbourne.Radio177053.PlaylistManager.action.LOAD", null, context, Radio177053_PlaylistManager.class);
		ret.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		ret.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return ret;
	}

	/**
	 * Returns a playlist only on the FRESH path, which also notifies AudioService; staleness, a
	 * missing file or an IOException set a status and return null, while a cancelled or failed
	 * loader returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					return null;
				}

				long diff = now - playlistLoader.timestamp;

				// With a one-day max age (86,400,000 ms) and a file stamped 90,000,000 ms before
				// now, diff exceeds the limit and the result is STALE with no playlist; a
				// timestamp after now gives a negative diff and is also stale.
				if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so any component can check progress; valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.elnovan.melbourne.Radio177053.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return ret;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	/**
	 * Matches the start of the action names and the preferences file name used in this class.
	 */
	public static String getPrefix()
	{
		return "com.elnovan.melbourne.Radio177053.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader in SAVING state is the one savePlaylist created to write a file, so it is left
		// running rather than cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.elnovan.melbourne.Radio177053.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading and wins over the result: a playlist
					// read before the cancel is discarded and reported as CANCELLED_LOADING.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.elnovan.melbourne.Radio177053.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.elnovan.melbourne.Radio177053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING when the loader reported failure or cancellation.
							broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.elnovan.melbourne.Radio177053.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					boolean save = false;
					// All four ids must name existing string arrays: getStringArray throws
					// Resources.NotFoundException for an id that does not exist, and nothing here
					// catches it.
					int filesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME");

					// A null filename passes this check, so a requested save then goes to
					// savePlaylist, which rejects it as ERROR_SAVING.
					if (!"".equals(filename))
					{
						save = intent.getBooleanExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The builder keeps the source playlist's id and folder, and the modes
							// copied below carry its load, shuffle and repeat settings over to the
							// expanded playlist.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);

							if (playlistExpander != null)
							{
								String[] filesResArray = res.getStringArray(filesResId);
								String[] titlesResArray = res.getStringArray(titlesResId);
								String[] descriptionsResArray = res.getStringArray(descriptionsResId);
								String[] trackTypesResArray = res.getStringArray(trackTypesResId);
								playlistExpander.loadMode = playlist.loadMode;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								expandedPlaylist = playlistExpander.addTracks(filesResArray, titlesResArray, descriptionsResArray, trackTypesResArray).build();
							}
						}
					}

					// Checked before success, so an expansion cancelled midway is reported even if
					// build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.elnovan.melbourne.Radio177053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs only after the EXPANDED broadcast, so receivers learn of
						// the expansion before the SAVED or ERROR broadcast from savePlaylist.
						if (save)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.elnovan.melbourne.Radio177053.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.elnovan.melbourne.Radio177053.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Replaces playlistLoader with one wrapping the playlist; the SAVING status set first keeps
	 * onDestroy from cancelling it. A null playlist, a null or empty filename and an IOException
	 * all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename!= null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
			{
				return;
			}

			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elnovan.melbourne.Radio177053.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elnovan.melbourne.Radio177053.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.elnovan.melbourne.Radio177053.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Uses the same preferences file that getStatus reads; commit writes synchronously, so a
	 * getStatus call made right after setStatus returns the new value.
	 */
	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences("com.elnovan.melbourne.Radio177053.PlaylistManager", android.content.Context.MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
