/*
 * Shows a radio playlist screen and drives playback through a bound audio service and a bound
 * cache service. onCreate either builds the playlist directly from resource arrays or asks a
 * playlist manager service to load or expand a saved JSON file. Results come back as local
 * broadcasts to PlaylistManagerReceiver, which installs the playlist, hands it to the audio
 * service and refreshes the list adapter. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters, so the two calls must stay
 * paired. Playback broadcasts update the buttons, time label, blink timer and title. Context menu
 * actions cover track info dialogs, ringtones behind permission prompts, sharing and cache
 * downloads.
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
import android.content.res.Resources;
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
 * Activity that is also the click listener for its control buttons and the row-tap and
 * row-context-menu listener for the list; refreshPlaylistAdapter passes this instance to the
 * adapter for all three roles.
 */
public class Radio177048 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener, 
	PlaylistAdapter.ContextMenuListener
{
	private static boolean controlsEnabled = true;
	/**
	 * serviceBound holds from onServiceConnected until onServiceDisconnected or onStop.
	 * serviceBinding is set before each bind request so onStart does not issue a second bind while
	 * one is pending; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True only for a fresh launch that has no saved state and did not come from a notification.
	 * It is consumed once, by whichever of onServiceConnected or refreshPlaylistAdapter first
	 * finds both the playlist and the service present.
	 */
	private boolean autoPlayFirst;
	private AudioService audioService;
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service object rather than the service itself,
			// so the result is checked for null before each later use.
			ServiceBinder binder = (ServiceBinder)service;
			// updatePlaybackUi runs first, so the controls reflect whatever the service is already
			// doing before the playlist hand-off below.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// When the service is already paused on this playlist, the time label starts blinking
			// again, giving the same cue the Paused broadcast would have set before the screen was
			// recreated.
			if (audioService != null && isPlaylistActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this activity's playlist
				// with auto-play switched off, so it holds the list without starting any track.
				if (servicePlaylist == null || 0 == servicePlaylist.size()) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist; 
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// samePlaylist is computed after any adoption above. Playback starts only when the
				// service is stopped, or paused on a different playlist, so an ongoing session is
				// never interrupted.
				boolean samePlaylist = playlist.matches(servicePlaylist);
				// An explicit track index from the launching intent wins over autoPlayFirst. For
				// example, AutoPlayTrack=2 with the service stopped plays track 2, then both flags
				// are cleared so a later reconnect does not play again.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache service is reached through the same binder type as the audio service.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// The cache file is selected first, then the screen-specific file name is passed to
			// mergeAndDelete, so the sync task started below reads the cache state after both
			// calls.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio177048_cache.dat");
			// A new CacheSyncTask is started on every cache connection; it reconciles each
			// playlist row's cache record on a background thread and redraws the list if anything
			// changed. onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio177048.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheService itself is left set; only the bound flag and the loader callback are
			// dropped.
			cacheCallback = null;
		}
	};
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable queries
	 * it.
	 */
	private static AndromoActivity.ParentChecker navigationHelper =
			new AndromoActivity.ParentChecker();
	private CacheSyncTask cacheTask;
	private CacheLoader cacheCallback;
	private int themeColor = 0xdfffffff;
	private int themeAltColor = 0xdfffffff;
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is saved and restored
	 * across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Records a request to show refresh progress that arrived before the menu item existed;
	 * onCreateOptionsMenu replays it once the item is available.
	 */
	private boolean progressStartPending;

	/**
	 * Acts only while the service plays this activity's playlist. The title is rewritten only when
	 * trackTitleView is not yet cached, which playTrack arranges by clearing it. The time label
	 * shows the current position, the one-second tick starts while playing, and the play/pause
	 * pair is toggled.
	 */
	private void updatePlaybackUi()
	{		
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					// getPosition returns -1 when there is no position, and that shows as
					// 0:00.
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// Posts the first tick of progressUpdater, which then reposts itself every
					// second for as long as the service reports playing.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Marks the index as current in the local playlist, then resolves the item through the
	 * adapter. Nothing is sent when the adapter has no item at that index or the service is not
	 * connected.
	 */
	private void playTrack(int trackIndex) 
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = (AudioItem)adapter.getItem(trackIndex);
		}
		// The service gets this playlist with auto-play off, then a play intent carrying the track
		// index. startService keeps the service running even after this screen unbinds.
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
				// Clearing the cached title view makes the next updatePlaybackUi rewrite the title
				// for the new track.
				startService(intent);
				trackTitleView = null;
				// Without a binding, the bind request leads to onServiceConnected, which refreshes
				// the UI; with one, the UI is refreshed immediately.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use with this screen's row layout, otherwise swaps the playlist
	 * into the existing adapter, then restores the saved scroll row.
	 */
	private void refreshPlaylistAdapter()
	{	
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio177048));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		// The same pending auto-play rule as in onServiceConnected. When neither an index nor
		// autoPlayFirst is pending, the method returns early and leaves both flags untouched.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Called by PlaylistAdapter when a row is tapped.
	@Override
	public final void onItemClick(int index)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
		// bound, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		String contentId = getAnalyticsEventName();
		String contentName = getActivityTitleForAnalytics();
	}
	
	/**
	 * Lowercases the activity type and adds a suffix: "Radio" becomes "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String result = "Radio";
		return result.toLowerCase() + "_event";
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON file, passing a maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
	 */
	private void refreshPlaylistIfStale(long maxAgeMilliseconds)
	{
		Intent getIntent = new Intent(
				"com.elnovan.melbourne.Radio177048.PlaylistManager.action.LOAD", null,
				this, Radio177048_PlaylistManager.class);
		// onCreate passes 0 when the track info dialog was showing and 86,400,000 (1000 × 60 × 60
		// × 24, one day) otherwise; onRestart always passes one day.
		getIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177048_playlist.json");
		getIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(getIntent);
	}

	/**
	 * Builds an empty playlist template with this screen's asset folder, shuffle mode, repeat OFF
	 * and the class name as id. It then sends EXPAND with the four resource array ids and shows
	 * refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.elnovan.melbourne.Radio177048.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio177048_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder =
				"Radio177048/radio_playlist_629043_504518_177048";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Playlist currentPlaylist = playlistBuilder.build();
		// The template goes into the manager's static slot before the intent is sent, so it is
		// already in place when the service handles the EXPAND action.
		Radio177048_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio177048_track_files);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio177048_track_titles);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio177048_track_descriptions);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio177048_track_types);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177048_playlist.json");
		// Saving is requested as part of the expand, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist itself.
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}
	
	/**
	 * Hands the current playlist over through the manager's static slot, then sends SAVE for the
	 * same JSON file. It runs from onStop and after each completed load.
	 */
	private void savePlaylist()
	{	
		Intent intent = new Intent(
				"com.elnovan.melbourne.Radio177048.PlaylistManager.action.SAVE", null, this,
				Radio177048_PlaylistManager.class);
		intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177048_playlist.json");
		Radio177048_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, for example an
	 * empty list. It also stores the playback state name and current track index. commit writes
	 * synchronously; within this class only listIndex is read back.
	 */
	private void saveListState()
	{
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION) {
				i = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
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
	 * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved yet.
	 */
	private void restoreListIndex()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int i = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);		
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		String flavor = "material".toLowerCase();
		return navigationHelper.isReachable(this, flavor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio177048_activity_title);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources r = getResources();
		return r.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Looks up the time label once and caches it. When the layout has no such view the text is
	 * silently dropped.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		} 
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Visibility phase for the next blink tick; it flips on each run of the runnable below.
	 */
	private boolean blinkVisible = false;

	/**
	 * Toggles the time label between visible and invisible on each tick. The timer starts on
	 * Paused and stops on Preparing, Stopped or Playing; every stop site then forces the label
	 * visible, because the last tick may have left it hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows exactly one of the two buttons. Pause appears only when playback is running on this
	 * screen's playlist, so playback of another playlist still shows Play here.
	 */
	private void updatePlayPauseButtons(boolean playing) 
	{
		boolean showPauseButton = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			} 
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			} 
		}
	}

	/**
	 * Created during activity construction on the main thread, so runnables posted from background
	 * task callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Reads the position on each tick and updates the seek bar, when one is cached, and the time
	 * label. A position of -1 shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// Reposting only while playing ends the chain on its own once playback pauses or
				// stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Swaps the refresh item for a progress view. If the menu has not been built yet, the request
	 * is recorded in progressStartPending instead.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * The pending flag is cleared even when there is no menu item, so a later menu build does not
	 * show stale progress.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStartPending = false;
	}

	/**
	 * Wires the controls and list, restores dialog and refresh state, reads the auto-play request,
	 * then either builds the playlist at once or defers to the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio177048_activity_title);	
		// Inflates the radio control bar into the stub. A null inflated view hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
		// The layout manager is kept in a field because saveListState and restoreListIndex use it
		// for the scroll row.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The default station id is looked up once and is used as the share text fallback when no
		// track text can be built.
		if (fallbackLabelIndex == -1) {
			fallbackLabelIndex = StationNames.getDefaultId(this);
		}	
		boolean showingTrackInfo = false;
		// Restores the track info dialog content, the status title and the refresh flags written
		// by onSaveInstanceState, using the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem =
					(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled item means a track info lookup was in progress, so it counts as showing
			// track info and the reload below gets a maximum age of 0.
			if (this.trackInfoItem != null) {
				showingTrackInfo = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a row to play once the service connects; -1 means none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		boolean fromNotification = false;
		if (intent != null) {
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launcher start gives true. A recreation with saved state, or a tap from a
		// notification, gives false, so neither restarts playback.
		autoPlayFirst = savedInstanceState == null && !fromNotification;
		// A manager job that is already running, for example one begun before a rotation, is left
		// to finish and report through its broadcast.
		if (!Radio177048_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio177048_track_types, R.array.Radio177048_track_files);
			// An expandable playlist is always fetched through the manager, and the refresh menu
			// item is kept. Otherwise the playlist is built synchronously from the four resource
			// arrays.
			if (playlistExpandable) {
				refreshNeeded = true;
				refreshPlaylistIfStale(
						showingTrackInfo || this.showingTrackInfo? 0: 1000 * 60 * 60 * 24);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = 
						"Radio177048/radio_playlist_629043_504518_177048";
				
				Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.withResources(this, 
					R.array.Radio177048_track_files,
					R.array.Radio177048_track_titles,
					R.array.Radio177048_track_descriptions,
					R.array.Radio177048_track_types
				);
				loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.id = getClass().getName();
				playlist = loadedBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Expandability is recomputed only for a fresh start; after recreation the restored
			// flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio177048_track_types, R.array.Radio177048_track_files);
				refreshNeeded = playlistExpandable;
			}
			// While an expand is still running, refresh progress is shown again (or deferred until
			// the menu exists).
			if (Radio177048_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Applies an initial tint before any toolbar swatch arrives; onToolbarSwatchReady applies
		// it again with the swatch's complementary colour.
		applyToolbarTheme(0xffffffff);		
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A dominant colour of -1 means none, and the control bar keeps its background; the
	 * complementary colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominant, int complementary)
	{
		if (dominant != -1) {
			this.toolbarColor = dominant;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(complementary);
	}

	/**
	 * With -1, the text colour of the resolved toolbar theme is used; if that theme does not
	 * resolve, themeColor keeps its previous value. The accent colour is then derived from the
	 * same theme, biased by themeColor.
	 */
	private void applyToolbarTheme(int complementary)
	{
		if (complementary == -1) {
			int attributeResource;
			attributeResource = R.attr.toolbar_theme;
			int themeResId = ThemeUtils.resolveAttr(this, attributeResource);
			if (themeResId != 0) {
				complementary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				themeColor = complementary;
			}
		} else {
			themeColor = complementary;
		}
		themeAltColor = themeColor;
		int attributeResource;
		attributeResource = R.attr.toolbar_theme;
		int themeResId = ThemeUtils.resolveAttr(this, attributeResource);
		if (themeResId != 0) {
			int bias = themeColor;
			themeAltColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), bias);
		}
		
		// Play, pause and stop icons are tinted with themeColor, and the title and time text take
		// the same colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView;
		
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
			
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
			
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while the
	 * info is fetched. Other ids go to the parent.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogID)
	{
		Dialog dialog = null;
		switch (dialogID) {
		// Both the OK button and cancelling clear showingTrackInfo, so onSaveInstanceState stops
		// recording the dialog as open.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
			// the next showDialog(3) builds it afresh.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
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
			dialog = super.onCreateDialog(dialogID);
		}
		return dialog;	
	}

	/**
	 * Dialog 2 is filled from the track* fields on each show. Dialog 3 starts the lookup whose
	 * callbacks later replace it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog)
	{
		super.onPrepareDialog(dialogID, dialog);
		if (dialogID == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty or missing title shows the track_has_no_title string instead.
				if (titleView != null) {
					titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}
				// Artist, album, year, stream info and description each show or hide heading,
				// divider and text together, so an empty field leaves no empty section.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after the
						// dialog has been laid out and the text has a height to scroll.
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogID == 3) {
			// The item was set by the context menu or restored from saved state; a null here
			// removes the progress dialog below.
			final AudioItem audioItem = this.trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isStream()) {
					// A URI that last failed is not fetched again. The dialog then shows with
					// StreamInfo.empty(), which fillTrackInfo treats as having no stream data.
					if (hasNewHtml(audioItem.uri)) {
						this.trackInfoItem = audioItem;
						RemoteTrackInfoTask.ResultListener streamListener = new RemoteTrackInfoTask.ResultListener() {
							@Override
							public void onResult(StreamInfo streamInfo)
							{
								showTrackInfo(audioItem, streamInfo);
							}

							// A page that came but can't be read is remembered, so it is not fetched again.
							@Override
							public void onError(String uri, int code)
							{
								// An error with code -2 does not record the URI, so that URI can
								// be tried again.
								if (code != -2) {
									lastBadHtml = uri;
								}
							}
						};
						RemoteTrackInfoTask streamInfoTask = new RemoteTrackInfoTask(streamListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				// Non-stream items are read for tags, either from an asset or through
				// StreamTrackInfoTask.
				this.trackInfoItem = audioItem;
				TrackInfoCallback tagListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						// The task and item are cleared first. The dialog swap and the field
						// writes are posted to uiHandler because this callback may come from the
						// task rather than the UI thread.
						trackInfoTask = null;
						trackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run()
								{
									removeDialog(3);
									// Title falls back to the item's own title when the tags have
									// none. Album, artist and year are null without tags, and
									// onPrepareDialog then hides those sections.
									trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
									trackAlbum = info != null ? info.album : null;
									trackArtist = info != null ? info.artist : null;
									trackYear = info != null ? info.year : null;
									trackShoutcast = "";
									trackDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Asset paths are relative to the playlist folder: folder "F" and uri "a.mp3" open
				// "F/a.mp3"; a null or empty folder opens the uri alone.
				if (audioItem.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.trackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run()
								{
									removeDialog(3);
									fillTrackInfo(audioItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Every other non-stream URI is read by StreamTrackInfoTask.
				StreamTrackInfoTask tagTask = new StreamTrackInfoTask(tagListener);
				trackInfoTask = tagTask;
				tagTask.execute(new String[]{audioItem.uri});
				return;
			}
			// The removal is posted so it runs after the current prepare-and-show pass has
			// finished.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Runs when the user returns from the system write-settings screen. If writing is now allowed,
	 * the stored ringtone request resumes; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		// Both the request code and the track index must still be pending, because a dialog cancel
		// may already have reset them.
		case WRITE_SETTINGS_ACTIVITY_CODE:
			if (canWriteSettings()) {
				if (this.permissionRequestCode != -1 && pendingItemIndex != -1) {
					requestSetRingtone(this.permissionRequestCode, pendingItemIndex);
				}
			} else {
				this.permissionRequestCode = -1; 
				pendingItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is on, the share item is forced into the action bar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept, and held in refreshMenuItem, only for expandable playlists,
		// and a progress request made before the menu existed is applied now. Otherwise the item
		// is removed and the reference dropped, so start and stop progress become no-ops.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that set handled are consumed here; the rest, including both shuffle items, also go to
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The scroll row is saved before re-expanding, so the reloaded list can be scrolled back
		// to it.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			String contentId = getAnalyticsEventName();
			String contentName = getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			break;
		}
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// Share text prefers the service's track: its title, unless empty or equal to the no_track
		// text, then a space and the URI for remote items. Next comes the playlist's current item,
		// and last the default station name.
		case R.id.share:
		{
			String listeningTo = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getCurrentTitle();
				if (trackTitle != null && trackTitle.length() > 0 
						&& !trackTitle.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					String url = audioItem.uri;
					listeningTo += url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = buildListeningToText(playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0) {
				int stationIndex = fallbackLabelIndex;
				String stationName = StationNames.getName(this, stationIndex);
				listeningTo = getString(R.string.listening_to, stationName);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			handled = true;
			break;
		}
		// Sends the stop action only while the service is connected; the item counts as handled
		// either way.
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (details)" from whichever of artist, album and year are present. Title T with
	 * artist A and year Y gives "T (A, Y)"; album B alone gives "T (B)"; year Y alone gives "T
	 * (Y)".
	 */
	private String buildListeningToText(AudioItem item)
	{
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// A title with none of the three extra fields stays bare, with no parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items append their URI after a space; without a title only the URI is
				// used, and with neither the format gets an empty string.
				listeningTo = item.isRemote()
						? (title.length() > 0 ? title + " " : title) + item.uri
						: title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}
	
	/**
	 * Each menu entry stores the row position as its item id and the action as its group id;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null) {
			return;
		}
		// Positions outside the playlist produce no menu entries.
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);	
		if (item != null) {
			String title = item.title;
			menu.setHeaderTitle(title);
			menu.add(MENU_GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone, notification and alarm entries depend on flags that default to false here;
		// share defaults to true.
		if (ringtoneEnabled) {
			boolean hasPhoneService = hasPhoneService();
			if (hasPhoneService) {
				menu.add(MENU_GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUPID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUPID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having phone service.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * The item id is the row index set in onCreateItemContextMenu and the group id selects the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		// Id -1 does not come from a row entry, so the parent handles it.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		String contentName;
		String contentId;
		switch (item.getGroupId()) {
		// Stores the item and shows dialog 3; onPrepareDialog then starts the lookup for it.
		case MENU_GROUPID_TRACK_INFO:
			if (this.playlist == null) {
				break;
			}
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem == null) {
				break;
			}
			this.trackInfoItem = audioItem;
			showDialog(3);
			break;
		// The three sound types share one flow: without permission to write system settings, the
		// user is sent to the system screen, and onActivityResult resumes with the stored code and
		// index.
		case MENU_GROUPID_RINGTONE:
			if (ringtoneEnabled) {
				boolean canSet = canWriteSettings();
				if (canSet) {
					requestSetRingtone(RINGTONE_REQUEST, trackIndex);
				} else {
					requestWriteSettingsPermission(RINGTONE_REQUEST, trackIndex);
				}
			}
			break;
		case MENU_GROUPID_NOTIFICATION:
			if (notificationEnabled) {
				boolean canSet = canWriteSettings();
				if (canSet) {
					requestSetRingtone(NOTIFICATION_REQUEST, trackIndex);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_REQUEST, trackIndex);
				}
			}
			break;
		case MENU_GROUPID_ALARM:
			if (alarmEnabled) {
				boolean canSet = canWriteSettings();
				if (canSet) {
					requestSetRingtone(ALARM_REQUEST, trackIndex);
				} else {
					requestWriteSettingsPermission(ALARM_REQUEST, trackIndex);
				}
			}
			break;
		// Share text falls back to the default station name when it comes out empty, and each
		// failure shows a toast instead of a chooser.
		case MENU_GROUPID_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (this.playlist != null) {
					AudioItem shareItem = this.playlist.getItem(trackIndex);
					if (shareItem != null) {
						String listeningTo = buildListeningToText(shareItem);
						if (listeningTo.length() == 0) {
							int stationIndex = fallbackLabelIndex;
							String stationName = StationNames.getName(this, stationIndex);
							listeningTo = getString(R.string.listening_to, stationName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Streams and non-downloadable items are skipped. The play intent below is handed to the
		// cache service to fire once the download ends, so playback starts at this row.
		case MENU_GROUPID_DOWNLOAD_AND_PLAY:
            if (this.playlist != null) {
                AudioItem downloadItem = this.playlist.getItem(trackIndex);
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isStream()) {
                    // Each PendingIntent gets its own request code because intents that differ
                    // only in extras would otherwise resolve to one shared PendingIntent.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = downloadItem.title;
                    Intent returnIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY",
                            null, this, AudioService.class);
                    returnIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
                    returnIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        returnIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", playlist.id);
                    }
                    returnIntent.putExtra(
                            "com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio177048_PlaylistManager.getPreferencesName());
                    if (title != null && !title.isEmpty()) {
                        returnIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                    }
                    // A second PendingIntent lets the audio service reload this playlist file when
                    // it starts from the download.
                    Intent playlistLoadIntent = Radio177048_PlaylistManager
                            .createLoadIntent(this, "Radio177048_playlist.json");
                    returnIntent
                            .putExtra(
                                    "com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
                    PendingIntent requestResult = PendingIntent.getService(this,
                            requestCode, returnIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (requestResult != null) {
                        // A bound cache service is called directly; otherwise the download is sent
                        // as a DOWNLOAD action to start the cache service, with the autoplay
                        // intent attached.
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, true, requestResult);
                        } else {
                            Intent actionIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", downloadItem.uri);
                            actionIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                            actionIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", requestResult);
                            startService(actionIntent);
                        }
                        contentId = getAnalyticsEventName();
                        contentName = getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
			break;
		// Same download path without autoplay; downloadDefault is used when the service is bound.
		case MENU_GROUPID_DOWNLOAD:
			if (this.playlist != null) {	
				AudioItem downloadItem = this.playlist.getItem(trackIndex);
				if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isStream()) {
					if (cacheService == null) {
						Intent actionIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						actionIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", downloadItem.uri);
						actionIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
						startService(actionIntent);
					} else {
						cacheService.downloadDefault(downloadItem.uri);
					}
				}
			}			
			break;
		// Cancelling needs a bound cache service; without one nothing happens.
		case MENU_GROUPID_CANCEL_DOWNLOAD:
			if (this.playlist != null && cacheService != null) {
				AudioItem cancelItem = this.playlist.getItem(trackIndex);
				if (cancelItem != null) {
					cacheService.cancelDownload(cancelItem.uri);
				}
			}
			break;
		// Play and stream rows both start through playTrack, which reads the item from the
		// adapter.
		case MENU_GROUPID_PLAY:
		case MENU_GROUPID_STREAM:
			playTrack(trackIndex);
			contentId = getAnalyticsEventName();
			contentName = getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing, so another playlist's playback is never touched.
		case MENU_GROUPID_PAUSE:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case MENU_GROUPID_STOP:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// The current track has its player reset and its saved progress zeroed. Any other row only
		// has its progress zeroed, which needs the cache service. The list is redrawn only when
		// something changed.
		case MENU_GROUPID_REMOVE_FROM_PLAYER:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayer();
					if (this.cacheService != null) {
						this.cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
					}
					changed = true;
				} else if (this.cacheService != null) {
					this.cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
        // Deletes the cached file, through the bound service or a DELETE action to the cache
        // service.
        case MENU_GROUPID_REMOVE_FROM_CACHE:
            if (this.playlist != null) {
                AudioItem removeItem = this.playlist.getItem(trackIndex);
                if (removeItem != null) {
                    if (cacheService == null) {
                        Intent actionIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", removeItem.uri);
                        startService(actionIntent);
                    } else {
                        cacheService.deleteCachedFile(removeItem.uri);
                    }
                }
            }
            break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every recognised group reports handled, even when its guards let nothing happen.
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Keys must match those read in onCreate exactly, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so a rotation reopens the dialog at
		// the same position.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {	
				int scrollY = view.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Records that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running info lookup so its callback cannot show dialogs after the activity is
	 * gone, then drops the service reference.
	 */
	@Override
	public void onDestroy() 
	{
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Request codes 1 to 3 match the ringtone, notification and alarm requests. A grant sets the
	 * pending track as that sound type, a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		boolean permissionGranted;
		switch (requestCode) {
		case RINGTONE_REQUEST:
			permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
				int trackIndex = pendingItemIndex;
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_REQUEST:
			permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
				int trackIndex = pendingItemIndex;
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_REQUEST:
			permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
				int trackIndex = pendingItemIndex;
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending state is cleared after every result, including codes passed to the parent.
		this.permissionRequestCode = -1; 
		pendingItemIndex = -1;
	}
	
	/**
	 * Remembers the request and track so onActivityResult can resume them, then asks for
	 * confirmation. OK opens the system write-settings screen for this package; Cancel, back or
	 * any other button drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.permissionRequestCode = requestCode; 
		pendingItemIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The result returns to onActivityResult under
							// WRITE_SETTINGS_ACTIVITY_CODE.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.elnovan.melbourne"));
							startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:   
						default:
							Radio177048.this.permissionRequestCode = -1; 
							pendingItemIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Radio177048.this.permissionRequestCode = -1; 
						pendingItemIndex = -1;
					}
				}
				);
	}

	/**
	 * Setting a sound also needs external storage write permission. If the system advises a
	 * rationale, a confirmation dialog asks first; the runtime request then reuses the stored
	 * code, so onRequestPermissionsResult knows the sound type.
	 */
	private void requestSetRingtone(int requestCode, int trackIndex)
	{
		this.permissionRequestCode = requestCode; 
		pendingItemIndex = trackIndex;
		// Request code and track index are stored before any prompt, because the permission result
		// carries only the code.
		boolean permissionGranted = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!permissionGranted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								int currentRequestCode;
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									currentRequestCode = Radio177048.this.permissionRequestCode;
									ActivityCompat.requestPermissions(
											Radio177048.this,
											new String[]{
													Manifest.permission.WRITE_EXTERNAL_STORAGE},
											currentRequestCode
									);
									break; 
								case DialogInterface.BUTTON_NEGATIVE:   
								default:
									Radio177048.this.permissionRequestCode = -1; 
									pendingItemIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Radio177048.this.permissionRequestCode = -1; 
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
						);
			}
		} else {
			// With permission already held, the sound is set at once and the pending state
			// cleared.
			switch (requestCode) {
			case RINGTONE_REQUEST:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.permissionRequestCode = -1; 
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * Before API 23 (M) there is no runtime check for writing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean result = Settings.System.canWrite(Radio177048.this);
			return result;
		}
		return true;
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
	 * phone service for ringtones only. Notification and alarm sounds work without phone service.
	 * Passing checks hand the item, its folder and the type to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		boolean externalStorageIsMounted = isExternalStorageMounted();
		if (!externalStorageIsMounted) {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			toast.show();			
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isStream()) {
					Toast toast = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)), Toast.LENGTH_LONG);
					toast.show();										
					return;
				}
				boolean hasPhoneService = hasPhoneService();
				// Only the ringtone type needs phone service; the other two types pass this check.
				if (!hasPhoneService && type == RingtoneManager.TYPE_RINGTONE) {
					Toast toast = Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();										
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}	
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts in setRingtone.
	 */
	private String getRingtoneTypeName(int type)
	{
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		// Types other than the three ringtone constants throw IllegalArgumentException.
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String typeName = getString(id);
		return typeName;
	}
	
	/**
	 * The scroll row and playback position are saved each time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Reads the playback mode, binds both services and registers the three local receivers, then
	 * refreshes the controls from any existing service state.
	 */
	@Override
	public void onStart()
	{	
		super.onStart();
		streamingMode = PodcastPreferences.getPlaybackMode(this);
		// The bind uses the START action with a player type extra. The two flags keep a pending or
		// completed bind from being requested twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.elnovan.melbourne.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}		
		if (!cacheBound) {
			bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null, so registrations never stack.
		if (this.audioServiceReceiver == null) {
			String action = "com.elnovan.melbourne.broadcast.STATE_CHANGED";
			IntentFilter intentFilter = new IntentFilter(action);
			action = "com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED";
			intentFilter.addAction(action);
			action = "com.elnovan.melbourne.broadcast.POSITION_CHANGED";
			intentFilter.addAction(action);
			action = "com.elnovan.melbourne.broadcast.TRACK_CHANGED";
			intentFilter.addAction(action);
			action = "com.elnovan.melbourne.broadcast.ERROR";
			intentFilter.addAction(action);
			String category = Intent.CATEGORY_DEFAULT;
			intentFilter.addCategory(category);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			String action = "com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET";
			IntentFilter intentFilter = new IntentFilter(action);
			action = "com.elnovan.melbourne.SetRingtoneService.ERROR";
			intentFilter.addAction(action);
			String category = Intent.CATEGORY_DEFAULT;
			intentFilter.addCategory(category);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}			
		}
		if (playlistReceiver == null) {
			String action = "com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter intentFilter = new IntentFilter(action);
			action = "com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			intentFilter.addAction(action);
			action = "com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_SAVED";
			intentFilter.addAction(action);
			action = "com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			intentFilter.addAction(action);
			action = "com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.ERROR";
			intentFilter.addAction(action);
			String category = Intent.CATEGORY_DEFAULT;
			intentFilter.addCategory(category);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}			
		}
		// With a service bound from a previous start this redraws immediately; otherwise the
		// connection callback does it.
		updatePlaybackUi();
	}
	
	/**
	 * Undoes onStart. The expandable playlist is saved unless the manager is already saving or
	 * expanding.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio177048_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The sync task is cancelled before the cache service is unbound, because the task calls
		// that service from its background thread.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (this.serviceBound) {
			unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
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
		// Cached view references are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	
	/**
	 * Only expandable playlists are refreshed on return. A last status of EXPANDED expands again,
	 * SAVED reloads the file if it is older than one day, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio177048_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				refreshPlaylistIfStale(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Remembers the text in statusText, which onSaveInstanceState stores and onCreate shows again.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Current contents of the track info dialog; onSaveInstanceState stores them so the dialog can
	 * be rebuilt after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream info lookup that failed. It is volatile because the lookup's error
	 * callback writes it and hasNewHtml reads it.
	 */
	volatile String lastBadHtml;
	int fallbackLabelIndex = -1;
	/**
	 * Request code and row of a ringtone request waiting on a permission step; -1 means none
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * These values serve both as runtime permission request codes and as the sound type selector
	 * in requestSetRingtone.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	private static final int WRITE_SETTINGS_ACTIVITY_CODE = 50;
	/**
	 * Context menu group ids; a separate numbering from the request codes above, even where values
	 * coincide.
	 */
	private static final int MENU_GROUPID_TRACK_INFO = 6;
	private static final int MENU_GROUPID_RINGTONE = 1;
	private static final int MENU_GROUPID_NOTIFICATION = 2;
	private static final int MENU_GROUPID_ALARM = 3;
	private static final int MENU_GROUPID_SHARE = 4;
	private static final int MENU_GROUPID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUPID_DOWNLOAD = 12;
    private static final int MENU_GROUPID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUPID_PLAY = 14;
    private static final int MENU_GROUPID_STREAM = 15;
	private static final int MENU_GROUPID_PAUSE = 16;
	private static final int MENU_GROUPID_STOP = 17;
	private static final int MENU_GROUPID_REMOVE_FROM_PLAYER = 18;
    private static final int MENU_GROUPID_REMOVE_FROM_CACHE = 19;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlaybackMode streamingMode = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Gate the ringtone, notification, alarm and share entries in the context menu and in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Row to play once the service and playlist are both ready; reset to -1 once consumed.
	 */
	private int autoPlayTrackIndex = -1;
	boolean showingTrackInfo;
	private int displayRotation = -1;
	private View trackInfoView;
	int trackInfoScrollY;
	private String statusText;

	/**
	 * Handles state, position, now-playing text and error broadcasts from the audio service,
	 * registered in onStart on the local broadcast manager.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver() { }
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist, so another screen's
			// playback does not change these controls.
			if (!Radio177048.this.isPlaylistActive()) {
				return;
			}
			if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
				int playerTypeExtra = intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
				// The state extra is parsed by name with Enum.valueOf, which throws for a null or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(text)) {
				// A new track is loading: its title is shown, Pause is shown ahead of playback,
				// blinking stops with the label forced visible, and the time resets.
				case Preparing:
					if (audioService != null) {
						String trackTitle = audioService.getCurrentTitle();
						setTrackTitle(trackTitle);
					}
					updatePlayPauseButtons(true);
					if (Radio177048.this.blinkTimer != null) {
						if (Radio177048.this.currentTimeView != null) {
							Radio177048.this.blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (Radio177048.this.seekBar != null) {
						Radio177048.this.seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// The seek bar is looked up here when not cached. The title is cleared unless it
				// already shows the no_track text.
				case Stopped:
					if (Radio177048.this.seekBar == null) {
						Radio177048.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (Radio177048.this.seekBar != null) {
						Radio177048.this.seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (Radio177048.this.blinkTimer != null) {
						if (Radio177048.this.currentTimeView != null) {
							Radio177048.this.blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// updatePlaybackUi restarts the one-second tick.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (Radio177048.this.blinkTimer != null) {
						if (Radio177048.this.currentTimeView != null) {
							Radio177048.this.blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				// Pause blinks the time label until the next state change stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (Radio177048.this.blinkTimer != null) {
						Radio177048.this.blinkTimer.start();
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after each state change so their per-row state matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar when cached and always rewrite the time
				// label.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
					Radio177048.this.seekBar.setProgress(seekPosition);
					String formattedTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(formattedTime);
				} else {
					int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
					String formattedTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(formattedTime);
				}
			} else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped, non-empty text is blanked
				// unless the label already shows no_track; for example, a stopped label of "Song
				// A" receiving "Song B" becomes empty.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
				// Error messages appear in the title slot.
				String errorMessage = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio177048.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * True only when the service is connected and its playlist matches this screen's.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks the disk at the path
	 * the service resolves.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Fixed preferences file that stores REPEAT_MODE and PLAYLIST_MODE, written by the two setters
	 * below.
	 */
	private SharedPreferences getAudioPreferences()
	{
		SharedPreferences preferences = getSharedPreferences("com.elnovan.melbourne.AudioActivity", MODE_PRIVATE);
		return preferences;
	}

	/**
	 * OFF when no playlist is loaded.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Takes the shuffle mode from the local playlist, then from the service, then falls back to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode param = null;
		Playlist.ShuffleMode mode;
		if (param != null) {
			mode = param;
			return mode;
		}
		if (playlist != null) {
			mode = playlist.shuffleMode;
		} else if (audioService != null) {
			mode = audioService.getShuffleMode();
		} else {
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Applies the mode to the service and the local playlist, persists its name, and shows the
	 * message as a toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service's playlist is updated separately because it may be a different object from the
	 * local one. The mode name is persisted, and a non-empty message is shown.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast so quick repeated taps replace the text rather than queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Handles the control bar buttons; analytics values are built only for play.
	 */
	@Override
	public void onClick(View view)
	{	
		if (view == null) {
			return;
		}
		int id = view.getId();
		String contentId, contentName;
		Intent intent;
		switch (id) {
		// Play sends the playlist's current index, or 0 with no playlist, along with the player
		// type extra.
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
				startService(intent);
				contentId = getAnalyticsEventName();
				contentName = getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;
		// With the service on this playlist, prev and next go to the service. Otherwise only the
		// local selection moves and the list is redrawn.
		case R.id.prev:
			if (isPlaylistActive()) {
				intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlaylistActive()) {
				intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_shuffle:
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
			}
			break;
		}
		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
		// step.
		case R.id.indicator_repeat:
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
			}
			break;
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{	
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Hands the freshly loaded playlist to the audio service, keeping the
	// service's current track selected when it plays the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing unless the service is connected and a new playlist is given.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds a different object that matches the new list, its current
				// track is carried over: first the service's own index, if that row is still the
				// playing item, otherwise a search for the playing item by identity and then by
				// URI.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// For example, a playing item at old index 4 that moved to index 2 after
					// reloading is found at 2 by indexOf.
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem incomingTrack = audioService.getCurrentItem();
						if (incomingTrack != null) {
							trackIndex = newPlaylist.indexOf(incomingTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(incomingTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's selection
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's playback state so rows show it immediately.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached in every case where service and playlist exist, including when the service
			// had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Receives load, save, expand and error results from the playlist manager, registered in
	 * onStart.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{	
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be computed before playlist is replaced below. Afterwards matches
				// would compare against the new list instead of the one the service was playing.
				boolean filesUpdated = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				// Repeat and shuffle are read from the outgoing playlist before the field is
				// replaced, so the user's choices carry over to the loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				// The manager passes the result through its static slot rather than the broadcast;
				// a null slot leaves the current playlist in place.
				Playlist p = Radio177048_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					// filesUpdated was computed against the old playlist, so a service that was on
					// it, or had none, is switched to the new one.
					if (filesUpdated) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A service already paused on this playlist gets the blinking label back.
					boolean paused = 
							audioService != null && isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
					if (paused) {
						if (Radio177048.this.blinkTimer != null) {
							Radio177048.this.blinkTimer.start();
						}
					}
				}
			} else if ("com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the playlist is rebuilt from resources.
				Radio177048.this.expandPlaylist();
			} else if ("com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as a load, without a save call, since the expand request
				// already asked the manager to save. Progress stops even when the slot is empty.
				boolean filesUpdated = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist p = Radio177048_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (filesUpdated) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if ("com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elnovan.melbourne.Radio177048.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops refresh progress; other statuses are ignored. The
				// status name is parsed with Enum.valueOf.
				String statusString =
						intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background reconciliation of the cache records with the playlist and the audio service. It
	 * reads the activity's fields from a worker thread and returns true when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio177048 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Without a bound cache service the task returns false and changes nothing.
			Playlist playlist = this.activity.playlist;
			boolean result = false;
			if (playlist != null && this.activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// Without service playback of this playlist, AudioItem.empty() stands in for
					// the current track, so no row counts as the same track.
					boolean usingPlaylist =	this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					AudioItem originalTrackItem =
							usingPlaylist
							? this.activity.audioService.getCurrentItem() 
								: AudioItem.empty();
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean sameTrack = audioItem.matches(originalTrackItem);
							boolean inCache = 
									this.activity.cacheService.hasItem(uri);
							if (inCache) {
								CacheItem cacheItem = 
										this.activity.cacheService.getItem(uri);
								// A record marked downloaded whose file is missing, or with
								// caching off, loses the flag. A DOWNLOADED state without the flag
								// gains it if the file exists, otherwise it resets to NONE.
								if (cacheItem.downloaded) {
									boolean fileExists = 
											cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										this.activity.cacheService.setItemDownloaded(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = 
											cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										this.activity.cacheService.setItemDownloaded(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloadable, non-stream items start downloading when
								// auto-download is on. PLAYING or STREAMING records that are not
								// the service's current track become STOPPED.
								if (downloadingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
										this.activity.cacheService.downloadDefault(audioItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!usingPlaylist || !sameTrack) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's record gets STREAMING, PLAYING or PAUSED from
							// the service; other service states leave it unchanged.
							if (usingPlaylist && sameTrack) {
								CacheItem.CacheState cacheState = null;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (this.activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}
								if (cacheState != null) {
									this.activity.cacheService.setItemStatus(uri, cacheState);
									result = true;
								}
							}
						}
					}
				} else {
					// With no audio service only file presence is reconciled; records needing no
					// change are skipped with continue.
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							boolean inCache = 
									this.activity.cacheService.hasItem(uri);
							if (inCache) {
								CacheItem cacheItem = 
										this.activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = 
											cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										continue;
									}
									this.activity.cacheService.setItemDownloaded(uri, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = 
											cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										this.activity.cacheService.setItemDownloaded(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								result = true;
							}
						}
					}					
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}
			return result;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * A cancelled task does nothing; otherwise the list is redrawn only if a record changed.
		 */
		@Override
		protected final void onPostExecute(Object r)
		{
			Boolean result = (Boolean)r;
			if (isCancelled()) {
				return;
			}
			if (result && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{	
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * The task and item are cleared before the posted work, so a cancel or a state save afterwards
	 * no longer treats a lookup as running.
	 */
	private void showTrackInfo(final AudioItem item,
			final StreamInfo streamInfo)
	{
		// The dialog swap is posted to uiHandler because this is called from the remote task's
		// result callback.
		trackInfoTask = null;
		this.trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a stream item. Artist, album and year are blanked so their
	 * sections are hidden.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String s;
		// StreamInfo.empty() marks "no stream data", and the stream section is then left empty. A
		// stream title is shown below the item title, separated by a blank line.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			// A song title from the stream goes under the item title after a blank line, for
			// example "Station", empty line, "Song".
			String lineBreak = System.getProperty("line.separator");
			trackTitle = streamInfo.getSongTitle().length() > 0
					? item.title + lineBreak + lineBreak + streamInfo.getSongTitle()
					: item.title;
			// Stream details are five lines: online when status is non-zero, offline otherwise,
			// then current and unique listeners, peak, maximum and bitrate.
			s = getString(streamInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ lineBreak
					+ getString(R.string.metadata_current_listeners,
							streamInfo.currentListeners, streamInfo.uniqueListeners)
					+ lineBreak
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
					+ lineBreak
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
					+ lineBreak
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackTitle = item.title;
			s = "";
		}
		trackShoutcast = s;
		// Empty strings rather than null, which onPrepareDialog also treats as absent.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}
	
	/**
	 * False for a null URI or for the URI of the last failed lookup, so that lookup is not
	 * repeated.
	 */
	private boolean hasNewHtml(String contentsHash)
	{
		if (contentsHash == null || contentsHash.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String msg, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
}
