/*
 * Runs a radio playlist screen: it gets a playlist (built from resource arrays, or loaded and
 * expanded by the playlist manager service), shows it in a RecyclerView, and controls playback by
 * sending start-service intents to a bound AudioService. An AudioCacheService is bound next to it
 * to download, delete and reconcile cached copies of tracks, and a background task syncs cache
 * records with files on disk and with the player's state. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each of those steps; the service
 * references, the playlist and the cached view references are shared fields that arrive
 * asynchronously, so most handlers null-check them first. Context-menu actions lead into a
 * permission flow that sets a track as ringtone, notification or alarm sound, and into track info
 * dialogs that background tasks fill in.
 */
package com.elnovan.melbourne;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter; refreshList passes this activity for all three roles when it
 * creates the adapter.
 */
public class Radio177068 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Set in audioConnection.onServiceConnected from the binder's serviceReference and cleared in
	 * onDestroy; it stays null until the first connection, so every use is guarded by a null check
	 * or by isPlaylistPlaying.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered with localBroadcastManager, from onStart until onStop
	 * nulls it, so onStart can tell whether it still has to register.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list; it is replaced by the manager's playlist on LOADED or
	 * EXPANDED broadcasts, and by the service's own instance when the two match on connect.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultId, and the
	 * share fallbacks use it to name the station.
	 */
	int stationIndex = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * True between cacheConnection.onServiceConnected and onStop or a disconnect; onStart binds
	 * again only while it is false.
	 */
	private boolean cacheServiceBound;
	private CacheLoader cacheBinding;

	/**
	 * Created and executed each time the cache service connects, and cancelled in onStop so its
	 * loop stops at the next isCancelled check.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Request type 1, 2 or 3 (ringtone, notification, alarm), kept across the write-settings
	 * screen and the storage-permission prompt; -1 means nothing is pending.
	 */
	private int pendingRequestType = -1;
	/**
	 * List position that goes with pendingRequestType; -1 means nothing is pending, and
	 * onActivityResult resumes the request only when both values are set.
	 */
	private int pendingTrackIndex = -1;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private AudioCacheService cacheService;
	/**
	 * A single Toast reused by showToast, so a new shuffle or repeat message replaces the shown
	 * text instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarColors, which onCreate calls before any button is tinted.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Set by audioConnection on connect and cleared in onStop or on disconnect; guards
	 * unbindService, which throws when the connection is not bound.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set before bindService is called so a second onStart or playTrack does not bind again while
	 * the first connection is still pending.
	 */
	private boolean audioServiceBinding = false;
	/**
	 * Feature switches that decide which context-menu entries onCreateItemContextMenu adds and
	 * which groups onContextItemSelected acts on; ringtone, notification and alarm start off,
	 * share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
	 * it.
	 */
	private boolean showShareAction = true;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Flipped on each tick of progressBlinker so the elapsed time alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity, so it posts to the thread that built the activity; task callbacks
	 * use it to change dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, saved as
	 * "StatusText" and reapplied in onCreate after recreation.
	 */
	private String statusText;
	private int displayRotation = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True when the track resources need the playlist manager to expand them; it decides between
	 * manager load or expand and a direct build, and whether onStop and onRestart touch the saved
	 * file.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; refreshList or the
	 * service connection clears it after the first autoplay attempt.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Position from the launch extra "AutoPlayTrack"; -1 means none, and it is reset to -1 once it
	 * has been used.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Null until the options menu is built, or when the refresh item has been removed; the spinner
	 * methods only touch the action view when it is set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner start that was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is there.
	 */
	private boolean progressStartPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True while the track info dialog (id 2) is shown; it is saved so onCreate can restore it,
	 * and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated body of dialog 2; onPrepareDialog fills it in and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Content of the track info dialog, kept in fields rather than in the view so
	 * onSaveInstanceState can store it and onPrepareDialog can refill a rebuilt dialog.
	 */
	String trackInfoTitle;
	int trackInfoScrollY;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched behind progress dialog 3; it is non-null only while a
	 * fetch is pending and is saved under "GettingTrackInfo".
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task; it is cancelled in onDestroy or when progress dialog 3 is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri or page that last failed to give readable stream info; isNewHtml returns false for it so
	 * it is not fetched again. Declared volatile so a write from one thread is visible to the
	 * others.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;
	private static boolean enabled = true;
	/**
	 * Shared lookup used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Undoes what onStart set up, in this order: save the expandable playlist, cancel the cache
	 * sync, unbind both services, unregister the three receivers, drop cached views and stop the
	 * spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Saves only a manager-backed playlist, and only when the manager is not already saving or
		// expanding, so a new save is not queued on top of one in progress.
		if (playlistExpandable && !Radio177068_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Each unbind is guarded by its flag because unbindService throws IllegalArgumentException
		// for a connection that is not bound.
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			// Clears the pending-bind flag as well, so the next onStart binds again.
			audioServiceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these references makes setTrackTitle and the Stopped handler look the views up
		// again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(Radio177068.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators by view id; a null view
	 * or an unknown id does nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
            final int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Gives the service this playlist first, so that TRACK_INDEX refers to it;
					// playback starts at the current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and stop go to the service only when it is bound; before the
					// connection arrives the tap is dropped.
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
            }
            else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// If the service holds this playlist it moves to the previous track itself;
				// otherwise only the local cursor moves and the list is redrawn to highlight the
				// new row, without starting playback.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				// Same split as previous: the service advances while it holds this playlist;
				// otherwise the cursor moves with reason MANUAL and only the list is redrawn.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and shows a toast with the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
				// reads as OFF, so the first tap selects ONE_TRACK.
				final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
        }
    }

	/**
	 * Context items carry the list position as their item id and the action as their group id,
	 * matching what onCreateItemContextMenu adds; an item id of -1 is passed to super. Returns
	 * true for every group handled here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;

		final int listIndex = menuItem.getItemId();
		final int id = menuItem.getGroupId();

		if (listIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		boolean handled = true;
		switch (id) {
			// Groups 1 to 3 set the track as a sound: with write-settings access it goes straight
			// to the storage-permission step, otherwise the user is first sent to the system
			// write-settings screen.
			case 1 :
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetAsSound(1, listIndex);
					} else {
						requestWriteSettings(1, listIndex);
					}
				}
				break;

			case 2 :
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetAsSound(2, listIndex);
					} else {
						requestWriteSettings(2, listIndex);
					}
				}
				break;

			case 3 :
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetAsSound(3, listIndex);
					} else {
						requestWriteSettings(3, listIndex);
					}
				}
				break;

			// Shares the selected track's formatted text as plain text; the station name is the
			// fallback text, and a missing playlist or item gives an error toast.
			case 4 :
				if (shareEnabled) {
					String text;
					if (playlist != null) {
						final AudioItem item = playlist.getItem(listIndex);
						if (item != null) {
							text = formatNowPlaying(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            startActivity(shareIntent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Caching support

			case 11 :
				// Start background download and auto-play
				if (playlist != null) {
					// Only downloadable tracks that are not streams are fetched. The PendingIntent
					// lets the cache service start playback once the download finishes; without a
					// bound service the same request goes out as a DOWNLOAD start intent carrying
					// the uri, the autoplay flag and the PendingIntent.
					final AudioItem item = playlist.getItem(listIndex);
					if (item != null && item.isDownloadable() && !item.type.isStream()) {
						final PendingIntent pendingIntent = createAutoPlayIntent(playlist, listIndex, item.title);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download with no autoplay; when unbound the start intent sets AUTOPLAY to false and
			// carries no PendingIntent.
			case 12 :
				// Start background download, do not auto-play
				if (playlist != null) {
					final AudioItem item = playlist.getItem(listIndex);
					if (item != null && item.isDownloadable() && !item.type.isStream()) {
						if (cacheService != null) {
							cacheService.downloadDefault(item.uri);
						} else {
                            Intent cacheIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
					}
				}
				break;

			case 13 :
				// Cancel in-progress download
				if (playlist != null && cacheService != null) {
					final AudioItem item = playlist.getItem(listIndex);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			// Both groups play the chosen position through playTrack, which also binds the service
			// if needed.
			case 14 :
			case 15 :
				// Play the selected track
				playTrack(listIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
                break;

			case 16 :
				// Pause
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17 :
				// Stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Stop and reset: for the service's current track the player is reset and the stored
			// cache progress set to 0; for any other track only the progress is zeroed. The list
			// is redrawn only when something changed.
			case 18 :
				// Stop and reset
				boolean changed = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayer();
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(listIndex), 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(listIndex), 0);
							changed = true;
						}
					}

					if (changed) {
						// Refresh list
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19 :
				// Delete downloaded file
				if (playlist != null) {
					final AudioItem item = playlist.getItem(listIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;

			case 6 :
				// Show track information
				if (playlist != null) {
					final AudioItem item = playlist.getItem(listIndex);
					if (item != null) {
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;

			default :
				handled = false;
		}
		return handled || super.onContextItemSelected(menuItem);
	}

	/**
	 * The order matters: inflate the controls, bind the buttons and the list, restore saved state,
	 * read the launch intent, and only then choose where the playlist comes from, because that
	 * choice depends on the restored dialog flags and the autoplay flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio177068_activity_title);

		// Inflates the radio controls into the music_controls stub; an inflated id of -1
		// (View.NO_ID) lets the root keep the id it has in its own layout.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		final Intent intent;
		// A local copy of showingTrackInfo that, together with gettingTrackInfo, picks the load
		// age further down.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoItem = item;
			gettingTrackInfo = item != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the last title text, since the views were created fresh.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is armed only on a fresh launch: after a rotation savedInstanceState is
		// non-null, and a launch from the notification sets fromNotification, so both leave it
		// false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the manager is idle the source is chosen now. An expandable playlist is loaded from
		// its saved file, with a max age of 0 while a track info dialog is being restored and
		// 86400000 ms (24 hours) otherwise; a plain one is built at once.
		if (!Radio177068_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio177068_track_types, R.array.Radio177068_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
			} else {
				// Builds the playlist straight from the four resource arrays, with the asset
				// folder, repeat OFF, the current shuffle mode and the class name as id, then
				// shows it.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio177068/radio_playlist_629043_504518_177068";
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Radio177068_track_files, R.array.Radio177068_track_titles, R.array.Radio177068_track_descriptions, R.array.Radio177068_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// The manager is busy, so its broadcast will deliver the playlist; flags are
			// recomputed only on a fresh launch (restored values are kept otherwise), and the
			// spinner shows while it expands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio177068_track_types, R.array.Radio177068_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio177068_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadAd(this, adLayout);

		// Records the rotation current at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to derive the colours from the toolbar theme rather than from
		// a swatch.
		applyToolbarColors(-1);
	}



	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the fields that onCreate reads back, under the same keys, so open track info dialogs,
	 * the title and the spinner state survive recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view only while that dialog is
		// showing; otherwise the last stored value is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Pins share to the toolbar or removes it, and keeps the refresh item only when
	 * needRefreshAction is set; a spinner requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles toolbar items; every case that sets handled returns true, and the rest fall through
	 * to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = false;
		Playlist.ShuffleMode mode = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

            case R.id.share:
                String text = "";
                // Share text prefers the service's current title (skipping empty text and the
                // no_track placeholder), then appends the item's uri when it is remote. For
                // example title "Tune" with a remote item gives listening_to("Tune") followed by a
                // space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

			// Saves the scroll position first, then asks the manager to rebuild the playlist from
			// resources.
			case R.id.refresh :
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop :
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Both shuffle cases leave handled false, so the item is still passed to super after
			// the mode changes.
			case R.id.shuffle_mode_off :
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;

			case R.id.shuffle_mode_on :
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;

			default :
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Persists the scroll position and the current track each time the screen loses focus.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	@Override
	public void onDestroy() {
		// Cancelling the info task keeps its result from opening dialogs after the activity is
		// destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap plays the
	 * row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Builds the long-press menu for a valid position: group ids pick the action and the item id
	 * carries the position, as onContextItemSelected expects. The ringtone entry also needs
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;


		// Context Menu Specific
		final AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen the manager's status is read again: EXPANDED triggers a fresh
		// expansion, SAVED reloads the file if it is under 86400000 ms (24 hours) old, and any
		// other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio177068_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds both services and registers the three receivers, each guarded so that repeated starts
	 * do not bind or register twice; updateNowPlayingUi does nothing until the audio service is
	 * connected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Bind to the audio service
		if (!audioServiceBound && !audioServiceBinding) {
			// The binding flag is raised before bindService so a later call, such as one from
			// playTrack, does not bind again while the connection is pending.
			audioServiceBinding = true;
			Intent intent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for intents from the service
		if (audioServiceReceiver == null) {
			// Filter for the service's state, text, position, track and error broadcasts, all
			// handled by AudioServiceReceiver.
			final IntentFilter filter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
			filter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
			filter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
			filter.addAction("com.elnovan.melbourne.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listen for responses from the ringtone manager
		if (ringtoneReceiver == null) {
			final IntentFilter setRingtoneFilter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		// Listen for responses from the playlist manager
		if (playlistReceiver == null) {
			// Manager results (loaded, not loaded, saved, expanded, error) are handled by
			// PlaylistManagerReceiver.
			final IntentFilter playlistFilter = new IntentFilter("com.elnovan.melbourne.Radio177068.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.elnovan.melbourne.Radio177068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.elnovan.melbourne.Radio177068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.elnovan.melbourne.Radio177068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.elnovan.melbourne.Radio177068.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateNowPlayingUi();
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177068_activity_title);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Hands the manager a playlist shell (folder, modes and id, but no tracks) through the static
	 * setCurrentPlaylist, plus the resource ids to expand into it; the manager saves after
	 * expanding, and the spinner runs until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elnovan.melbourne.Radio177068.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177068_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio177068/radio_playlist_629043_504518_177068";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio177068_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177068_track_files);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177068_track_titles);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177068_track_descriptions);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177068_track_types);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177068_playlist.json");
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
	 * answer comes back as LOADED or NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.elnovan.melbourne.Radio177068.PlaylistManager.action.LOAD", null, this, Radio177068_PlaylistManager.class);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177068_playlist.json");
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Private preferences holding the shuffle and repeat modes written by setShuffleMode and
	 * setRepeatMode.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Turns playback broadcasts into UI updates, but only while the service holds this playlist,
	 * so updates about any other playlist leave this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Make sure the data is intended for us
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
				final int mode = intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or names no known state.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Playing stops the blink and leaves the elapsed time visible.
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused starts blinking the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;

					// Preparing shows the incoming title and resets the seek bar and the time to
					// the start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the progress and clears the title, unless it already shows
					// the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Every state change redraws the list so the row indicators follow the player.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder; when the player is stopped a real
				// title is blanked instead, matching the Stopped handling above.
				String text = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					final AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
				// Errors take the place of the track title; a broadcast without a message changes
				// nothing.
				final String errorMessage = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)", skipping empty parts and their commas, then appends
	 * the uri for remote items; with no title the uri alone is used. For example title "Song",
	 * empty album, artist "Band" and year "1999" on a local item give "Song (Band, 1999)". The
	 * result is always wrapped in listening_to.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					nowPlaying += " (";
					if (haveAlbum) {
						nowPlaying += album;
						if (haveArtist) {
							nowPlaying += ", " + artist;
						}
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveArtist) {
						nowPlaying += artist;
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the write-settings screen; access is checked again, and a
		// pending sound request resumes if it is now granted or is dropped if not.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						requestSetAsSound(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * From API 23 write access depends on Settings.System.canWrite; earlier versions report it as
	 * always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending request and asks for confirmation; OK opens the system write-settings
	 * page for this package with request code 50, while Cancel, another button or dismissing the
	 * dialog clears the pending request.
	 */
	private void requestWriteSettings(int type, final int trackIndex) {
		final int titleResId = R.string.write_settings_permission_request;
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(titleResId), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Launch Android Write Settings screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elnovan.melbourne"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}

					case DialogInterface.BUTTON_NEUTRAL:
					default :
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Saves the request, then checks storage permission: if it is missing, it shows a rationale
	 * dialog when Android asks for one, or requests the permission directly using the type as
	 * request code so onRequestPermissionsResult knows which sound was meant. If already granted,
	 * it sets the sound now and clears the pending request.
	 */
	private void requestSetAsSound(int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request a Permission
								final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
								// pendingRequestType equals the type passed in, so the request
								// code is 1, 2 or 3 as in the direct branch.
								ActivityCompat.requestPermissions(Radio177068.this, permissions, pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_NEUTRAL:
							default :
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				// Request a permission
				final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1 :
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2 :
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3 :
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default :
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1 to 3 match the types used in requestSetAsSound; a grant sets the pending track as
	 * that sound. The pending request is cleared whatever the code or result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in turn that external storage is mounted, that the playlist exists, that the index is
	 * valid, that the item is not a live stream, and that a ringtone has telephony; only then does
	 * SetRingtoneService get the item, the asset folder and the type. Each failed check shows its
	 * own toast.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int titleId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				titleId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION :
				titleId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM :
				titleId = R.string.alarm_sound;
				break;

			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(titleId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the manager's results to this screen: a loaded or expanded playlist replaces the
	 * current one, a missing file leads to an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.elnovan.melbourne.Radio177068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean playlistIsPlaying;
				if (audioService != null) {
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					// The service takes the new playlist when it has none or when it holds one
					// matching the current list; with no service bound nothing is handed over.
					playlistIsPlaying = audioServicePlaylist == null || audioServicePlaylist.matches(playlist);
				} else {
					playlistIsPlaying = false;
				}
				// Repeat and shuffle are carried from the old playlist to the replacement, so
				// reloading does not reset the user's modes.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist updatedPlaylist = Radio177068_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				} else {
					// A null manager playlist ends handling here, so nothing is synced, shown or
					// saved.
					return;
				}
				syncServicePlaylist(playlist);
				refreshList();
				savePlaylist();
				// playlistIsPlaying can be true only when audioService was non-null above, so the
				// dereference here is guarded.
				if (playlistIsPlaying) {
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
				}

				updateNowPlayingUi();
				// Restarts the pause blink when the service is paused on this playlist, because
				// the UI refresh above does not start it.
				if (audioService != null && isPlaylistPlaying()) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.elnovan.melbourne.Radio177068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.elnovan.melbourne.Radio177068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as LOADED but with no save here, since expandPlaylist already
				// asked the manager to save; the spinner stops even when no playlist arrived.
				final boolean playlistIsPlaying;
				if (audioService != null) {
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					playlistIsPlaying = audioServicePlaylist == null || audioServicePlaylist.matches(playlist);
				} else {
					playlistIsPlaying = false;
				}
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist updatedPlaylist = Radio177068_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("com.elnovan.melbourne.Radio177068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elnovan.melbourne.Radio177068.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws if the status string names no PlaylistStatus; only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default :
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a new playlist to the service while keeping the service's current track selected. When
	 * the service holds a playlist other than this.playlist that does not match the new one, it
	 * returns without handing anything over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist previousPlaylist = audioService.getPlaylist();
			if (previousPlaylist != null) {
				Playlist.prepare();
				if (!previousPlaylist.equals((Object) this.playlist)) {
					if (!previousPlaylist.matches(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist
					int index = previousPlaylist.getCurrentIndex();
					// The previous index is reused only if it still points at the service's
					// current item; otherwise the item is looked up in the new list, first as an
					// item and then by uri. For example, a current track at index 4 that sits at
					// index 2 in the new list selects 2.
					if (index == -1 || !AudioItem.areSame(previousPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves its current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player's state so rows drawn from the new playlist show the right
				// play state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The playlist is passed through the static setCurrentPlaylist before the SAVE intent starts,
	 * so it is in place when the manager handles the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.elnovan.melbourne.Radio177068.PlaylistManager.action.SAVE", null, this, Radio177068_PlaylistManager.class);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177068_playlist.json");
		Radio177068_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates only when the service holds this playlist: the title is reloaded only while the
	 * cached view reference is null, and a position of -1 shows "0:00". While playing,
	 * progressUpdater is scheduled after 1000 ms.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				final int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * With a true argument and this playlist in the service, pause is shown and play hidden; in
	 * every other case play is shown and pause hidden. The buttons are looked up again if their
	 * references were dropped.
	 */
	private void updatePlayPauseButtons(boolean paused) {
		final boolean playingPlaylist = paused && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Swaps the refresh item for a progress view when the item exists; otherwise it sets
	 * progressStartPending so onCreateOptionsMenu starts the spinner once the menu is built.
	 */
	private void startRefreshSpinner() {
		boolean hadMenuItem = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			hadMenuItem = false;
		}
		progressStartPending = hadMenuItem;
	}

	/**
	 * Restores the plain refresh icon and clears any pending start, so a later menu rebuild does
	 * not spin again.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStartPending = false;
	}

	/**
	 * False for null or for the value stored in lastBadHtml, so a stream that failed before is not
	 * fetched again.
	 */
	private boolean isNewHtml(String html) {
		if (html == null || html.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), together with the
	 * playlist's playback state and current track, in the activity's private preferences; commit
	 * writes synchronously before onPause returns.
	 */
	private void saveListState() {
		final LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the row saved by saveListState, defaulting to the top.
	 */
	private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Takes the shuffle mode from the local playlist, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final Playlist.ShuffleMode defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = defaultShuffleMode;
			}
		}
		return mode;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
	 * position. Autoplay runs only when a playlist and the service are both present; otherwise the
	 * flags stay set for audioConnection to use.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		final RecyclerView.Adapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177068);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			// An explicit launch index wins and is consumed whether or not it plays; playback
			// starts only if the service is stopped, or paused on a different playlist. For
			// example "AutoPlayTrack"=3 with a stopped service calls playTrack(3).
			if (autoPlayTrackIndex >= 0) {
				// Start playing the track at the specified index
				int position = autoPlayTrackIndex;
				boolean same = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(position);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Without autoplay there is nothing to start; autoPlayOnStart is already false
				// here.
				if (!autoPlayOnStart) {
					return;
				}

				// Start playing the first track
				boolean same = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
        }
	}

	/**
	 * On connect, a non-empty matching service playlist replaces the local instance (so the list
	 * shows the live cursor and state); otherwise the service is given this playlist. The same
	 * autoplay rules as refreshList then run, since the playlist may have loaded before the
	 * service connected.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder; if serviceReference yields null, the null
			// checks below skip the rest.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;

			updateNowPlayingUi();
            if (audioService != null && isPlaylistPlaying()) {
                final AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            boolean same = false;
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    same = playlist.matches(activePlaylist);
                    if (same) {
                        playlist = activePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(activePlaylist);
                        }
                    }
                } else {
					// Set the playlist
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
	            if (autoPlayTrackIndex >= 0) {
	                // Start playing the track at the specified index
	                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying())) {
	                    playTrack(autoPlayTrackIndex);
	                }
	                autoPlayTrackIndex = -1;
	                autoPlayOnStart = false;
	            } else if (autoPlayOnStart) {
	                // Start playing the first track
	                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying())) {
	                    playTrack(0);
	                }
	                autoPlayOnStart = false;
				}
            }
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * On each connection it selects the shared cache file, merges this screen's cache file into
	 * it, and starts a new CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			final AudioCacheService audioCacheService = cacheService;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio177068_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio177068.this;
			cacheSyncTask.execute();
		}

		// Clears the bound flag so the next onStart binds again.
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * A swatch of -1 takes the text colour of the toolbar theme, if the theme attribute resolves;
	 * any other value is used as is. The accent comes from the same theme with the icon colour as
	 * fallback, and the buttons, title and time are then tinted.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
				iconColor = swatchColor;
			}
		} else {
			iconColor = swatchColor;
		}
		accentColor = iconColor;
		int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), iconColor);
		}
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}
		final ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A real swatch colour also paints the controls bar; the text colour always goes through
	 * applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColour, int textColour) {
		if (swatchColour != -1) {
			toolbarColor = swatchColour;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColour);
	}

	/**
	 * Records the text before touching the view, so it is saved even when the view is missing.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Clears the pending fetch, then posts to the handler to close progress dialog 3, fill the
	 * info fields and open dialog 2. With real stream info the title gains the current song, and
	 * the status block lists online or offline, the listeners, the peak, the maximum and the
	 * bitrate; with none the status block stays empty.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				public void run() {
					removeDialog(3);
					String statusDescription;
					if (info != null && info != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						// The song title goes below the item title after a blank line; for example
						// item "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
						// An empty song title leaves just the item title.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
						statusDescription = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						statusDescription = "";
					}
					trackInfoShoutcast = statusDescription;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
    }

	/**
	 * Id 2 is the track info dialog, whose inflated body is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it; id 3 is the indeterminate progress
	 * dialog shown while info is fetched.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

		switch (id) {
			case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;

			case 3:
				ProgressDialog progressDialog;
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds it afresh; with no task running, the cancel leaves the
                // fields alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

            default:
                dialog = super.onCreateDialog(id);
				break;
        }

        return(dialog);
    }

	/**
	 * For id 2 it fills each section from the stored fields, hiding a section's heading, divider
	 * and text when its value is empty; for id 3 it starts the fetch for trackInfoItem.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// Set scalar text
				TextView textView;
				View headingView;
				View lineView;
				TextView descriptionTextView;
				final View trackInfoView = this.trackInfoView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows the track_has_no_title string instead.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
                            // The saved offset is applied in a posted runnable, after the text has
                            // been laid out, so the scroll has room to move.
                            sv.post(new Runnable() {
								public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isStream()) {
					// Live stream information from a web server
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
							public void onResult(StreamInfo info) {
								// Update display
								showTrackInfo(item, info);
							}

							// A page that came but can't be read is remembered, so it is not fetched again.
							public void onError(String html, int code) {
								// Codes -3 and -1 record the received page in lastBadHtml, so
								// isNewHtml refuses it next time.
								if (code == -3 || code == -1) {
									lastBadHtml = html;
								}
							}

							public void onCancelled(AudioItem item) {
								trackInfoTask = null;
								trackInfoItem = null;
								// Closing because we got cancelled, so close the dialog.
								if (handler != null) {
									handler.post(new Runnable() {
										@SuppressWarnings("deprecation")
										public void run() {
											removeDialog(3);
										}
									});
								}
							}

							public void onPostExecute(AudioItem item, StreamInfo info) {
								// Show static information if we failed to obtain any live stream information.
								if (info == null || info.status == 0) {
									if (info == null || StreamInfo.empty() != info) {
										lastBadHtml = item.uri;
									}
								} else {
									showTrackInfo(item, info);
								}
							}

							public void onBlocked(AudioItem item) {
								Toast.makeText(Radio177068.this, R.string.track_info_error, Toast.LENGTH_SHORT).show();
							}
						};
						final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					// Static metadata requires the dialog to remain open until either it is cancelled or until
					// metadata is obtained.
					trackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						// Closes the progress dialog and shows dialog 2 with the file's tags; a
						// null info gives empty artist, album and year.
						public void onTrackInfo(TrackInfo info) {
							// update display
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = item.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}

						public void onCancelled(AudioItem item) {
							trackInfoTask = null;
							trackInfoItem = null;
							// Closing because we got cancelled, so close the dialog.
							if (handler != null) {
								handler.post(new Runnable() {
									@SuppressWarnings("deprecation")
									public void run() {
										removeDialog(3);
									}
								});
							}
						}

						public void onPostExecute(AudioItem item, StreamInfo info) {
							showTrackInfo(item, info);
						}

						public void onBlocked(AudioItem item) {
							Toast.makeText(Radio177068.this, R.string.track_info_error, Toast.LENGTH_SHORT).show();
						}
					};
					// Asset tracks are opened inside the playlist's asset folder; for example a
					// folder "f" and uri "a.mp3" open "f/a.mp3", and an empty or null folder uses
					// the uri alone.
					if (item.isAsset()) {
						final AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTrackInfoTask;
						try {
							String path = item.uri;
							String assetFolder = this.playlist != null ? this.playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								path = assetFolder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetTrackInfoTask.execute(new AssetFileDescriptor[] {fd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@SuppressWarnings("deprecation")
									public void run() {
										removeDialog(3);
										Toast.makeText(Radio177068.this, R.string.track_info_error, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else {
						// Non-asset, non-stream tracks are read from their uri by a
						// StreamTrackInfoTask.
						final StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
						trackInfoTask = streamTrackInfoTask;
						streamTrackInfoTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// No item to fetch, so the progress dialog is closed through a posted runnable.
				if (handler != null) {
					handler.post(new Runnable() {
						@SuppressWarnings("deprecation")
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Looks the time view up lazily, so the call works again after onStop has dropped references.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Builds a PLAY intent for the audio service carrying the index, the player type, the playlist
	 * id, the manager prefix and the title, plus a nested PendingIntent that loads the saved
	 * playlist file. Each PendingIntent gets a new request code from IdGenerator, since
	 * PendingIntents with equal request codes and intents that differ only in extras would resolve
	 * to the same PendingIntent.
	 */
	private PendingIntent createAutoPlayIntent(Playlist playlist, int index, String title) {
		int requestCode = IdGenerator.next();
		final Intent intent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
		intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index);
		intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);

		if (playlist != null) {
			intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177068_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
		}
		final Intent headlinesIntent = Radio177068_PlaylistManager.newLoadIntent(this, "Radio177068_playlist.json");
		int headlinesRequestCode = IdGenerator.next();
		PendingIntent headlinesPendingIntent = PendingIntent.getService(this, headlinesRequestCode, headlinesIntent, PendingIntent.FLAG_IMMUTABLE);
		intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT", headlinesPendingIntent);

		return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that position and
	 * the service is bound. The title view reference is dropped so updateNowPlayingUi reloads the
	 * title; if the service is not bound yet, the same intent is also used to bind it.
	 */
	private void playTrack(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(listIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", listIndex);
			startService(intent);
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service playlists and stores it under
	 * "PLAYLIST_MODE"; a null or empty feedback string, as the menu passes, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Sends the mode to the service, sets it on the local playlist and stores it under
	 * "REPEAT_MODE"; the toast follows the same rule as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Empty text is ignored; otherwise the single reused toast shows the new text.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms while the service is playing, through the seek bar or else
		// the time view, and stops once playback stops. A position of -1 shows "0:00".
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Toggles the elapsed time visibility while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@SuppressWarnings("deprecation")
		public void run() {
			// Each tick applies the current flag and then flips it, so successive ticks alternate
			// between visible and invisible; for example false hides the time and the next tick
			// shows it.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Runs off the main thread to reconcile cache records with the files on disk and with the
	 * player's state, and returns whether the list needs redrawing. The activity field must be set
	 * before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio177068 activity;
		protected final Object doInBackground(Object[] params) {
			boolean needRefresh = false;
			final Playlist activityPlaylist = activity.playlist;
			if (activityPlaylist != null && activity.cacheService != null) {
				// With the cache setting off, no file counts as present, so every record marked as
				// downloaded is reset; bg enables restarting queued downloads.
				final boolean bgPref = CacheSettings.isCacheEnabled();
				final boolean bg = CacheSettings.isAutoDownloadEnabled();
				boolean samePlaylist = false;

				if (activity.audioService != null) {
					samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current item, so no row counts as now playing.
					AudioItem streamItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean nowPlaying = item.matches(streamItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								CacheItem.CacheState state;
								// A record flagged as downloaded whose file is gone (or whose
								// cache setting is off) loses the flag.
								if (cacheItem.downloaded) {
									boolean fileOk = bgPref && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileOk) {
										activity.cacheService.setItemDownloaded(uri, false);
										needRefresh = true;
									}
								} else {
									// A record in state DOWNLOADED without the flag gets the flag
									// if its file exists, and is reset to NONE if it does not.
									state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										// Item is downloaded
										boolean fileOk = bgPref && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
										if (fileOk) {
											activity.cacheService.setItemDownloaded(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										needRefresh = true;
									}
								}
								state = cacheItem.state;
								// Queued items resume downloading only with auto-download on, and
								// only for downloadable non-stream tracks.
								if (bg && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isStream()) {
											activity.cacheService.downloadDefault(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !nowPlaying) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}

							// The service's current track gets STREAMING or PLAYING while it plays
							// and PAUSED while paused; a stopped player leaves its record
							// unchanged.
							boolean isPlaying = samePlaylist && nowPlaying;
							if (isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; no play states are
					// changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								CacheItem.CacheState state;
								if (cacheItem.downloaded) {
									final boolean fileOk = bgPref && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileOk) {
										activity.cacheService.setItemDownloaded(uri, false);
										needRefresh = true;
									}
								} else {
									state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileOk = bgPref && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
										if (fileOk) {
											activity.cacheService.setItemDownloaded(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										needRefresh = true;
									}
								}
							}
						}
					}
				}
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }
			return Boolean.valueOf(needRefresh);
		}

		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		protected final void onPostExecute(Object result) {
			Boolean booleanResult = (Boolean)result;
			boolean needRefresh = booleanResult;
			if (!isCancelled() && needRefresh) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static parentLookup with the key "material".
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
        return false;
    }

	@Override
    protected void setContentView() {
		// Sets audio_main as the content layout for the screen.
		setContentView(R.layout.audio_main);
    }

}
