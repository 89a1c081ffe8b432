/*
 * Runs a radio playlist screen that binds to a playback service and a cache service and mirrors
 * their state in a control bar and a scrolling track list. The playlist is built directly from
 * resource arrays in onCreate, or requested from a playlist manager service whose answers arrive
 * as local broadcasts in PlaylistManagerReceiver. Each new playlist is handed to the playback
 * service through syncServicePlaylist. Playback state reaches the screen through
 * AudioServiceReceiver broadcasts and a progress runnable that reposts itself every second while
 * playing. onStart binds the services and registers the receivers, and onStop unbinds and
 * unregisters them, so service callbacks and broadcasts reach this screen only between those two
 * calls. Setting a track as a ringtone, notification or alarm sound first checks write-settings
 * access, then storage permission, and carries the pending choice across the system screens in two
 * fields.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio177071 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
  /**
   * One checker instance is shared by every instance of this activity; isParentReachable passes it
   * this activity and a fixed key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  public String[] getParentClassNamesArray()
  {
    // Gives the base activity its list of parent class names from a string array resource rather
    // than from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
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

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    // onCreate looks up the music_controls stub, the play, pause and stop buttons and the recycler
    // in this layout or the controls inflated into it; the recycler is used without a null check,
    // so the layout must provide it.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio177071_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  private static boolean enabled = true;

  /**
   * The activity's own playlist. The service may hold this same object or another one that matches
   * it, and isPlayingPlaylist compares the two with matches rather than by identity.
   */
  private Playlist playlist;
  private SeekBar seekBar;
  private TextView timeText;
  private TextView titleText;
  /**
   * Holds the last text passed to setTitleText. It is saved across recreation and compared with
   * the no_track string to decide whether the title should be blanked after playback stops.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private LocalBroadcastManager localBroadcast;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioService audioService;
  /**
   * Re-read from PodcastPreferences on every onStart, so a change made elsewhere takes effect the
   * next time the screen becomes visible.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  /**
   * Sent as the PLAYER_TYPE extra on bind and play intents and assigned to the service's
   * playerType before each command, so the service knows which kind of screen issued it.
   */
  private final static int PLAYER_TYPE_MEDIA = 3;
  /**
   * These three codes serve both as the permission request codes and as the sound type that
   * setSoundWithPermission switches on, so onRequestPermissionsResult can map a result back to a
   * ringtone type.
   */
  private final static int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
  private final static int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
  private final static int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult reacts only to this code.
   */
  private final static int REQUEST_CODE_MODIFY_PERMISSION = 50;
  /**
   * Together with pendingTrackIndex, holds a sound assignment that is waiting for a permission or
   * settings screen; -1 in either field means nothing is pending, and every cancel, denial or
   * completion path resets both.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Reused by giveFeedback, so repeated mode changes replace the text of one toast instead of
   * queueing several.
   */
  private Toast toast = null;
  private int toolbarSwatchColor;
  /**
   * Initial tint values; applyThemeColors overwrites them in onCreate and again when the toolbar
   * swatch arrives.
   */
  private int themeColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;

  /**
   * serviceBound becomes true only in onServiceConnected. serviceBinding is set as soon as a bind
   * is requested, so onStart does not issue a second bind while one is in progress; onStop clears
   * both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Gate the entries offered in the track context menu. The three sound flags start false, so
   * those entries are not added unless a flag is changed; share starts enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareShown = true;

  /**
   * Blink phase flipped on every BlinkTimer tick.
   */
  private boolean blinkOn = false;
  /**
   * Created with the field initializers on the thread that constructs the activity, so runnables
   * posted from task callbacks run on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated in onCreateDialog for the track info dialog and read by onPrepareDialog and
   * onSaveInstanceState; null until that dialog has been created.
   */
  private View trackInfoView;

  /**
   * The menu's refresh item, or null when the menu removed it because the playlist cannot be
   * refreshed.
   */
  private MenuItem refreshItem;
  /**
   * Records that the refresh spinner was requested before the options menu existed, so
   * onCreateOptionsMenu can show it later; saved across recreation.
   */
  private boolean startProgressPending;
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  /**
   * autoPlayPending asks for the first track to start once both the playlist and the service are
   * available; autoPlayTrack, when 0 or more, asks for that specific track instead and takes
   * precedence.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  private boolean retainingInstance;
  /**
   * Track info dialog state. It is written to the saved state bundle and restored in onCreate, so
   * the dialog and an in-flight lookup survive a configuration change.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Volatile because the remote lookup's error callback may write it off the UI thread while
   * isNewHtml reads it on the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * Station id; -1 until onCreate resolves the default, then used for the fallback share text.
   */
  int sourceId = -1;
  private CacheLoader cacheLoader;

  private int lastRotation = -1;

  // Toggles the visibility of the time text while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeText != null) {
        // blinkOn starts false, so the first tick hides the time and the next one shows it. stop()
        // can leave the text in either phase, which is why callers set it VISIBLE explicitly after
        // stopping the blinker.
        timeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Wires up the controls and list, restores dialog and status state, then either builds the
    // playlist immediately or hands loading to the playlist manager; service binding is left to
    // onStart.
    super.onCreate(savedInstanceState);

    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio177071_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      // The inflated root keeps the id declared in radio_controls instead of taking one from the
      // stub, because the inflated id is set to NO_ID.
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      View controls = viewStub.inflate();
      if (controls == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // The button fields start null in a new instance, so these lookups run here; updatePlayButtons
    // repeats the same lazy lookup for play and pause.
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

    // Create a RecyclerView that shows list items in a scrolling list.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (sourceId == -1) {
      // sourceId starts at -1, so each new instance resolves the default station here.
      sourceId = StationNames.getDefaultId(this);
    }

    // trackInfoPending is true when the dialog was showing or a lookup was running at save time;
    // it makes the reload below ask for a maximum age of 0 instead of one day.
    boolean trackInfoPending = false;
    boolean fromNotification = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      // These keys must match the ones written in onSaveInstanceState; a missing string key comes
      // back as null.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        trackInfoPending = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // Re-displays the saved status, and stores it again in statusText through setTitleText.
        setTitleText(statusText);
      }
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // A launch intent can name a track to start; -1 means none was requested.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play is armed only on a fresh launch that did not come from the notification. A
    // recreated activity, or one opened from the notification, leaves the current playback alone.
    autoPlayPending = (savedInstanceState == null && !fromNotification);

    if (!Radio177071_PlaylistManager.isLoading(this)) {
      // Checks the track type and file resource arrays to choose between the manager-driven path
      // and the static path.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio177071_track_types, R.array.Radio177071_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // The manager answers with a broadcast handled by PlaylistManagerReceiver, which onStart
        // registers. A maximum age of 24*60*60*1000 = 86,400,000 ms is passed unless track info
        // was pending, in which case 0 is passed.
        loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000);
      }
      else {
        // Load statically and immediately
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The folder and id here must match the ones expandPlaylist uses, so that playlists built
        // either way carry the same folder and id.
        builder.folder = "Radio177071/radio_playlist_629043_504518_177071";
        builder = builder.withResources(this, R.array.Radio177071_track_files, R.array.Radio177071_track_titles, R.array.Radio177071_track_descriptions, R.array.Radio177071_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        playlist = builder.build();

        // In a new instance audioService is still null here, so refreshList only installs the
        // adapter and the auto-play step waits for onServiceConnected.
        refreshList();
      }
    }
    else {
      // While the manager loads or expands, a fresh start recomputes expandability. A restored
      // instance keeps its saved flags.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio177071_track_types, R.array.Radio177071_track_files);
        // refreshNeeded decides in onCreateOptionsMenu whether the refresh item stays in the menu.
        refreshNeeded = playlistExpandable;
      }
      if (Radio177071_PlaylistManager.isExpanding(this)) {
        // Restores the spinner while the manager is still expanding; it is shown once the menu
        // exists if refreshItem is not yet set.
        showRefreshAction();
      }
    }

    // Routes hardware volume keys to the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      // Stores the starting display rotation in lastRotation.
      lastRotation = display.getRotation();
    }

    // Opaque white is used as a marker meaning no swatch yet, so applyThemeColors derives the tint
    // from the toolbar theme.
    applyThemeColors(0xFFFFFFFF);
  }

  @Override
  protected void onToolbarSwatchReady(int paletteColor, int accentColor)
  {
    // White is skipped because it is the marker value, so the control bar keeps its layout
    // background until a real palette color arrives.
    if (paletteColor != 0xFFFFFFFF) {
      toolbarSwatchColor = paletteColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyThemeColors(accentColor);
  }

  private SharedPreferences getPrefs()
  {
    // Private preferences file where setShuffleMode and setRepeatMode persist the chosen modes.
    return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Returns the playlist's mode, else the service's, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    // The activity's playlist wins over the service. PlaylistManagerReceiver reads this before
    // swapping in a new playlist, so the new list inherits the mode the user last chose.
    Playlist.ShuffleMode shuffleMode = null;

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Updates the controls from playback broadcasts, but only while the service is playing this
     * screen's playlist.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Playback of another playlist also broadcasts; without this check it would drive this
      // screen's buttons and title.
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
        intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);

        // The STATE extra must be the exact name of a PlaybackState constant; valueOf throws on a
        // null or unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          case Preparing:
            // A new track is starting: show its title, switch to the pause button, stop blinking
            // and reset the position to 0:00.
            if (audioService != null) {
              setTitleText(audioService.getCurrentTitle());
            }
            updatePlayButtons(true);
            if (blinker != null && timeText != null) {
              blinker.stop();
              timeText.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Playing:
            // syncPlayerState also restarts the once-per-second progress updater.
            syncPlayerState();
            updatePlayButtons(true);
            if (blinker != null && timeText != null) {
              blinker.stop();
              timeText.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // While paused the time flashes through the blinker until a Playing, Preparing or
            // Stopped state stops it.
            updatePlayButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              // onStop clears seekBar, so it is looked up again before the reset.
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayButtons(false);
            if (blinker != null && timeText != null) {
              blinker.stop();
              timeText.setVisibility(View.VISIBLE);
            }

            // Clears a leftover playback status from the title, but keeps the no_track placeholder
            // visible.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          default:
            break;
        }
        // The rows show per-track state, so the list is redrawn after every state change.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 and is shown both on the seek bar and as formatted
          // time.
          int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track label. A real text that arrives after the service has
        // stopped is blanked unless no_track is already shown, so a stale title does not reappear.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          // Don't display a playback status after stopping.
          nowPlayingText = "";
        }
        setTitleText(nowPlayingText);
      }
      else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
        // Shows the service's error message in the title; a broadcast without a message changes
        // nothing.
        String message = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitleText(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the swap. It is false when there is no service, or when the service
        // holds a playlist that does not match the current one; a service with no playlist at all
        // counts as playing.
        boolean wasPlaying = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          wasPlaying = false;
        }

        // Repeat and shuffle modes are carried over, so reloading the list does not reset the
        // user's choices.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio177071_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The service gets the new playlist, keeping its current track where possible, before
          // the list is rebuilt and the playlist is saved again through the manager.
          syncServicePlaylist(playlist);

          refreshList();

          savePlaylist();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_MEDIA;
          }

          // Brings the title, time and buttons up to date, and resumes blinking if the service is
          // paused on this playlist.
          syncPlayerState();

          if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      else if ("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing could be loaded, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same swap as for a loaded playlist, without a save here: expandPlaylist already asked
        // the manager to save after expanding.
        boolean wasPlaying = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          wasPlaying = false;
        }

        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio177071_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_MEDIA;
          }
        }
        // The spinner is hidden even when no playlist came back, so it cannot keep spinning.
        hideRefreshAction();
      }
      else if ("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.ERROR".equals(action)) {
        // This local variable shadows the statusText field, so the status shown in the title is
        // not touched here.
        String statusText = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // The STATUS extra must name a PlaylistStatus constant, or valueOf throws; only
          // ERROR_EXPANDING has an effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Hands a newly loaded playlist to the service, keeping the current track if it is the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens unless the service is connected and a playlist was delivered.
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        // Compares against the activity's old playlist. When the service holds some other list
        // that also does not match the new one, the method returns and the service keeps what it
        // is playing.
        if (!currentPlaylist.equals(playlist)) {
          if (!currentPlaylist.matches(newPlaylist)) {
            return;
          }
          // Update indexes based on newly loaded playlist
          int index = currentPlaylist.getCurrentIndex();
          // Finds the playing track in the new list. If the service's index is -1 or points at a
          // different item, the item is looked up by identity and then by uri; when both give -1,
          // isValidIndex fails and the new list keeps its own index.
          if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentPlayingItem = audioService.getCurrentItem();
            if (currentPlayingItem != null) {
              index = newPlaylist.indexOf(currentPlayingItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentPlayingItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state, so the list indicators show it.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Also reached when the service had no playlist at all, which hands the new list over
      // directly.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = PLAYER_TYPE_MEDIA;
    }
  }

  @Override
  public void onStart()
  {
    // Binds both services, registers the three receivers, and refreshes the display from the
    // service reference if one is still held.
    super.onStart();

    // Picks up a playback mode that may have changed while the screen was hidden.
    playbackMode = PodcastPreferences.getPlaybackMode(this);

    // Bind to the playback service
    if (!serviceBound && !serviceBinding) {
      // Marked before bindService, so a second onStart before onServiceConnected does not request
      // another bind.
      serviceBinding = true;
      Intent bindIntent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA);
      bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // The cache service is bound on every start, because onStop unbinds it.
      bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created only when its field is null; onStop nulls the fields, so each start
    // registers each receiver once.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcast.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter setRingtoneFilter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, setRingtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.elnovan.melbourne.Radio177071.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // On the first start audioService is still null and this does nothing. After a restart, the
    // reference kept from the previous connection is used until onServiceConnected runs again.
    syncPlayerState();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only a manager-driven playlist is re-checked. If the manager reports EXPANDED, the list is
    // expanded again; if SAVED, it is reloaded with a one-day maximum age; other statuses leave it
    // as is.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio177071_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Stores the list scroll position, and with it the current track and playback state, in this
    // activity's preferences.
    saveListPosition();

    retainingInstance = false;
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // An expandable playlist that the manager is not saving or expanding is persisted before the activity
    // goes out of view.
    if (playlistExpandable && !Radio177071_PlaylistManager.isSaving(this)) {
      // Saves through the playlist manager, which keeps its own copy of the playlist.
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      // The sync task reads the cache service, which is unbound right after, so it is cancelled
      // first.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (serviceBound) {
      // serviceBinding is cleared only together with serviceBound, so after this onStart can bind
      // again.
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cleared so they are looked up again; a null titleText also makes syncPlayerState rewrite the
    // title on the next sync.
    titleText = null;
    seekBar = null;

    // Also clears startProgressPending, so the spinner does not come back when the menu is
    // recreated.
    hideRefreshAction();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // An item whose lookup was still running is saved, so onCreate can treat the lookup as
    // pending.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is stored only while the dialog shows its view; otherwise the key is
    // absent and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      // Save scroll position.
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onDestroy()
  {
    // Cancels a running track info lookup so its callbacks no longer show dialogs for this
    // activity, then drops the item and the service reference.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  private boolean isPlayingPlaylist()
  {
    // Null-safe check that the service is working on a playlist matching this screen's; every
    // display update from the service goes through it.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder carries a reference to the service. If get() returns null, audioService stays
      // null and the null checks below skip the work.
      ServiceBinder b = (ServiceBinder) binder;
      audioService = (AudioService) b.serviceReference.get();

      serviceBound = true;

      syncPlayerState();

      // Resumes the paused-time blinking when the screen comes back to a paused playlist of its
      // own.
      if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service receives this screen's playlist without auto-play. A service with a
        // matching list is adopted instead, so the activity, adapter and service share one object,
        // including its index and state.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_MEDIA;
          audioService.setAutoPlay(false);
        }
        else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = PLAYER_TYPE_MEDIA;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A requested track plays only if the service is stopped, or paused on another playlist,
        // so running playback is not interrupted; the request is consumed either way.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !isPlayingPlaylist())) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !isPlayingPlaylist())) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // The audioService reference is kept, so later calls may still use the old instance until it
      // reconnects.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder b = (ServiceBinder) binder;
      // Takes the service from the binder, then points it at one data file and passes this
      // screen's own cache file name to mergeAndDelete before the sync task reads cache entries.
      cacheService = (AudioCacheService) b.serviceReference.get();

      cacheBound = true;

      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Radio177071_cache.dat");
      // A fresh task is started on each connection and given this activity directly; onStop
      // cancels it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio177071.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Clears the bound flag and cacheLoader; the cacheService reference itself is kept.
      cacheLoader = null;
    }
  };

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Shows the service position every 1000 ms and reposts only while the service is playing, so
      // the chain stops once playback pauses or stops.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means there is no position: the time shows 0:00 and the SeekBar,
          // which clamps progress to its range, is set with -1.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          // Without a seek bar, the time text is updated and the runnable is reposted on the time
          // view instead.
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeText.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  public void onClick(View view)
  {
    // Buttons from the control bar and indicator views share this handler and are told apart by
    // view id.
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play always hands this screen's playlist to the service first, so pressing play takes
        // over from any other playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_MEDIA;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Starts from the playlist's current index, which may be -1 when no track is current;
        // without a playlist, 0 is sent.
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // Skipping goes to the service only while it plays this playlist; otherwise the local cursor
      // moves and the rows are redrawn so the highlight follows.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else {
        // Update indicators even if not playing
        if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else {
        // Update indicators even if not playing
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between the two shuffle modes and confirms the new mode with a toast.
      Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
      if (lastShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle starts
      // from OFF.
      Playlist.RepeatMode lastRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (lastRepeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Ids for the managed dialogs created by onCreateDialog and filled in by onPrepareDialog.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
      // Created once and then cached by the managed dialog mechanism, so its contents are
      // refreshed in onPrepareDialog each time it is shown.
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag on OK or cancel keeps a restored activity from showing the
                // dialog again.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        // This dialog is removed after each lookup, so it is created again and onPrepareDialog
        // starts a new lookup every time it is shown.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        String gettingTrackInfo = getString(R.string.getting_track_info);
        progressDialog.setMessage(gettingTrackInfo);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the lookup and forgets the item, so no result
            // dialog follows.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Fills the view only when the dialog is meant to be showing and its view exists.
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        TextView textView;
        View heading;
        View divider;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String text = trackTitle;
          // An empty or missing title falls back to the track_has_no_title text.
          if (text == null || text.length() == 0) {
            text = getString(R.string.track_has_no_title);
          }
          textView.setText(text);
        }

        heading = trackInfoView.findViewById(R.id.artist_heading);
        divider = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional section shows its heading, divider and text only when the value is
        // non-empty, and hides all three otherwise; the album, year, shoutcast and description
        // sections below follow the same rule.
        if (trackArtist != null && trackArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        divider = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        divider = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        divider = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        divider = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackDescription);
            textView.setVisibility(View.VISIBLE);
            // Posted so the scroll happens after layout; the offset is the restored
            // trackInfoScrollY, or 0 for a newly fetched track.
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        break;
      case DIALOG_GETTING_TRACK_INFO:
        // Starting the lookup here ties it to the dialog: each time the progress dialog is shown,
        // one lookup is started for trackInfoItem.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          TrackInfoCallback callback = null;
          if (item.type.isStream()) {
            // A stream whose uri equals the last unreadable page is not fetched again and is shown
            // at once with empty stream info.
            if (isNewHtml(item.uri)) {
              trackInfoItem = item;
              RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
                @Override
                public void onResult(final StreamInfo results) {
                  // The task is forgotten before the dialog swap is posted to the UI thread.
                  trackInfoTask = null;

                  if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showTrackInfo(item, results);
                      }
                    });
                  }
                }

                // A page that came but can't be read is remembered, so it is not fetched again.
                @Override
                public void onError(final String html, final int code) {
                  // Only these two error codes record the page as unreadable; any other code
                  // allows the same uri to be fetched next time.
                  if (code == -3 || code == -1) {
                    lastBadHtml = html;
                  }
                  trackInfoTask = null;
                  trackInfoItem = null;

                  if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio177071.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                      }
                    });
                  }
                }
              };
              // Stored in trackInfoTask so that cancelling the dialog or destroying the activity
              // can cancel it.
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
            else {
              showTrackInfo(item, StreamInfo.empty());
            }
          }
          else {
            // Tracks that are not streams have their tags read from an asset or from their uri.
            this.trackInfoItem = item;
            callback = new TrackInfoCallback() {
              // Tags that can't be read (null) take the error path.
              @Override
              public void onTrackInfo(final TrackInfo info) {
                // A null result is reported through the same error path as a failed read.
                if (info == null) {
                  publishError(null);
                  return;
                }
                trackInfoTask = null;
                trackInfoItem = null;

                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      // Title and description come from the playlist item, and artist, album and
                      // year from the tags; shoutcast is blanked so its section hides.
                      trackTitle = item.title;
                      trackArtist = info.artist;
                      trackAlbum = info.album;
                      trackYear = info.year;
                      trackShoutcast = "";
                      trackDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }

              void publishError(final Exception error) {
                trackInfoTask = null;
                trackInfoItem = null;

                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      Toast.makeText(Radio177071.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            };
            if (item.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
              trackInfoTask = task;
              try {
                // Asset paths are relative to the playlist folder: folder "F" and uri "a.mp3" give
                // "F/a.mp3". A null or empty folder uses the uri alone.
                String relativePath = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  relativePath = folder + "/" + relativePath;
                }
                // openFd throws IOException when the asset cannot be opened, which leads to the
                // toast below instead of a lookup.
                task.execute(getAssets().openFd(relativePath));
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                this.trackInfoItem = null;

                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      Toast.makeText(Radio177071.this, R.string.error_complete_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
            else {
              // Other non-stream items are read through their uri.
              StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        }
        else {
          // With no item there is nothing to look up, so the dialog is removed and an error is
          // shown.
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(Radio177071.this, R.string.error_complete_getting_track_info, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
    }
  }

  private boolean isNewHtml(String html)
  {
    // True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
    // non-null value counts as new.
    return (html != null && !html.equals(lastBadHtml));
  }

  private void showTrackInfo(final AudioItem item, final StreamInfo results)
  {
    // May be called from a result callback that is already on the UI thread; it still posts, so
    // the dialog swap happens in one queued step.
    trackInfoTask = null;
    trackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String shoutcast = "";
          // Compared by identity with the shared empty result, so only a real result builds the
          // shoutcast summary.
          if (results != null && results != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With item title "Station" and song "Song", the title becomes "Station", a blank
            // line, then "Song"; an empty song title leaves only the item title.
            if (results.getSongTitle().length() > 0) {
              trackTitle = item.title + lineSeparator + lineSeparator + results.getSongTitle();
            }
            else {
              trackTitle = item.title;
            }
            // Five lines: online or offline according to whether status is non-zero, then current
            // and unique listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                .append(getString(results.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline))
                .append(lineSeparator).append(getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners))
                .append(lineSeparator).append(getString(R.string.metadata_peak_listeners, results.peakListeners))
                .append(lineSeparator).append(getString(R.string.metadata_max_listeners, results.maxListeners))
                .append(lineSeparator).append(getString(R.string.metadata_bitrate, results.bitrate))
                .toString();
          }
          else {
            trackTitle = item.title;
          }
          trackShoutcast = shoutcast;
          // A stream has no tag fields, so artist, album and year are blanked and their sections
          // hide.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Invalid positions get no menu. The group id records the action and the item id records the
    // track position; onContextItemSelected reads both back.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);

      // Group 6, the track info entry, is offered only when the playlist returns an item for the
      // position.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry additionally requires a phone radio; devices without one never see it.
    if (ringtoneAllowed && hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  private String getSoundLabel(int ringtoneType)
  {
    int labelStringId = 0;
    // Only the three RingtoneManager types used by setAsSound are accepted; any other value
    // throws.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelStringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelStringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelStringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }
    return getString(labelStringId);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the track position; -1 means the item did not come from the playlist menu and
    // is passed to the base class.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Groups 1 to 4 and 6 match the entries added by onCreateItemContextMenu; the remaining groups
    // act on cache and playback for the selected track.
    switch (groupId) {
      case 1:
        // ringtone
        if (ringtoneAllowed) {
          // Write-settings access is checked first (API 23 and later), then storage permission
          // inside setSoundWithPermission.
          if (canWriteSettings()) {
            setSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
          } else {
            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
          }
        }
        break;
      case 2:
        // notification
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
          } else {
            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
          }
        }
        break;
      case 3:
        // alarm
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
          } else {
            requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
          }
        }
        break;
      case 4:
        // Shares a text/plain message describing the selected track through a chooser-less
        // ACTION_SEND.
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
              String nowPlayingText =
                  buildNowPlayingText(selectedItem);

              // Only an empty result falls back to the station name from sourceId.
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, sourceId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        // Setting trackInfoItem before showDialog is required: onPrepareDialog starts the lookup
        // from it.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            trackInfoItem = selectedItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case 11:
        // play and keep
        if (playlist != null) {
          // Play and keep applies only to downloadable non-stream items. The download carries a
          // pending intent that later starts playback of this track index, with the playlist id,
          // the manager's action prefix, the title and a playlist load intent attached.
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
            int requestId = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177071_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
            }
            Intent loadIntent = Radio177071_PlaylistManager.newLoadIntent(this, "Radio177071_playlist.json");
            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
            // Each pending intent gets its own IdGenerator request code, so they are not treated
            // as the same pending intent as an earlier one.
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
            if (autoPlayIntent != null) {
              // A bound cache service is called directly; otherwise the download is sent as a
              // start intent to the cache service.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
              }
              else {
                Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        // download
        if (playlist != null) {
          // Plain download, with no playback afterwards, for downloadable non-stream items.
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
            if (cacheService != null) {
              cacheService.downloadDefault(audioItem.uri);
            }
            else {
              Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // Cancellation needs the bound cache service; without it nothing happens.
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        // Groups 14 and 15 both start the selected track.
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // pause
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the service holds this playlist and the selected row is
          // its current track, so a menu on another row does nothing.
          boolean canPlay = playlist.matches(audioService.getPlaylist());
          if (canPlay) {
            canPlay = playlist.isCurrentIndex(trackIndex);
          }
          if (canPlay) {
            audioService.playerType = PLAYER_TYPE_MEDIA;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
      case 17:
        // stop
        if (audioService != null && playlist != null) {
          boolean canPlay = playlist.matches(audioService.getPlaylist());
          if (canPlay) {
            canPlay = playlist.isCurrentIndex(trackIndex);
          }
          if (canPlay) {
            audioService.playerType = PLAYER_TYPE_MEDIA;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
      case 18:
        // delete from cache
        if (audioService != null && playlist != null) {
          // When the track is the one loaded in the service, the player is reset before its cache
          // progress is zeroed. Other tracks only need the bound cache service; the rows redraw
          // only when something was reset.
          boolean deleted = false;
          boolean canPlay = playlist.matches(audioService.getPlaylist());
          if (canPlay) {
            canPlay = playlist.isCurrentIndex(trackIndex);
          }
          if (canPlay) {
            audioService.playerType = PLAYER_TYPE_MEDIA;
            audioService.setAutoPlay(false);
            audioService.resetPlayer();

            if (cacheService != null) {
              String fromUri = playlist.getUri(trackIndex);
              cacheService.updateProgress(fromUri, 0);
            }
            deleted = true;
          }
          else {
            if (cacheService != null) {
              String fromUri = playlist.getUri(trackIndex);
              cacheService.updateProgress(fromUri, 0);
              deleted = true;
            }
          }
          if (deleted) {
            final RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          // Deletes the cached file through the bound service or, if not bound, through a start
          // intent.
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            }
            else {
              Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every group handled above reports true, even when its conditions stopped it from doing
    // anything.
    return true;
  }

  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    // Before API 23 the write-settings permission needs no runtime grant, so it counts as
    // available.
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private void requestWriteSettingsPermission(final int permissionType, final int trackIndex)
  {
    // The pending choice is stored before the dialog; it is used again in onActivityResult after
    // the system settings screen returns.
    permissionRequestCode = permissionType;
    pendingTrackIndex = trackIndex;
    // WRITE_SETTINGS requires an Intent to launch
    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        // The same listener serves both buttons of the confirm dialog: OK opens the write-settings
        // screen for this package, and any other button clears the pending choice.
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            break;

          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.elnovan.melbourne"));
            startActivityForResult(intent, REQUEST_CODE_MODIFY_PERMISSION);
            break;
          }

          default:
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    String msg = getString(R.string.write_settings_permission_request);
    showConfirmDialog(msg, confirmListener, cancelListener);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    if (requestCode == REQUEST_CODE_MODIFY_PERMISSION) {
      // The result code is ignored; access is checked again directly, and a still-pending choice
      // continues into the storage permission step.
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      }
      else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Builds a two-button dialog whose buttons both report to confirmListener with their button
   * constant.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener confirmListener, final DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, confirmListener)
        .setNegativeButton(android.R.string.cancel, confirmListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  private void setSoundWithPermission(final int permissionType, final int trackIndex)
  {
    // Records the choice so a later permission result can finish it; the permission type also
    // serves as the request code.
    permissionRequestCode = permissionType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            // OK requests the storage permission with the stored code; cancelling or any other
            // button clears the pending choice.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio177071.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;
              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        String msg = getString(R.string.file_save_permission_request);
        showConfirmDialog(msg, confirmListener, cancelListener);
      } else {

        // No explanation needed, we can request the permission.

        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionType);
      }
    }
    else {
      // With storage permission already granted, the sound is set right away and the pending
      // choice is cleared.
      switch (permissionType) {
        case PERMISSIONS_REQUEST_SET_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults)
  {
    // The request code selects the sound type. A denied or empty result sets nothing, and the
    // pending fields are cleared for every code, including codes passed to the base class.
    switch (requestCode) {
      case PERMISSIONS_REQUEST_SET_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private static boolean isStorageMounted()
  {
    // Compares the state with the MEDIA_MOUNTED value; read-only or missing storage fails the
    // check.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private boolean hasTelephony()
  {
    // Counts as a phone device when the telephony manager is unavailable, and otherwise when the
    // phone type is not NONE.
    boolean hasTelephony = true;
    TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (mgr != null) {
      int type = mgr.getPhoneType();
      hasTelephony = (type != TelephonyManager.PHONE_TYPE_NONE);
    }
    return hasTelephony;
  }

  private void setAsSound(int trackIndex, int ringtoneType)
  {
    AudioItem item = null;

    // The checks run in order: external storage, playlist, valid index, not a stream, and
    // telephony for ringtones. Each failure shows its own toast and stops.
    if (!isStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    if (item != null) {
      if (item.type.isStream()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        return;
      }

      if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }

      // The service receives the item, the playlist folder needed to find asset files, and the
      // ringtone type.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
    }
    else {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }

  private void updatePlayButtons(boolean isPlaying)
  {
    // Shows the pause button only while the service is playing this screen's playlist; otherwise
    // the play button is shown. Exactly one of the two is visible when both exist.
    isPlaying = isPlaying && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTitleText(final String text)
  {
    // Stored even when the view cannot be found, so the saved state and the Stopped check still
    // see the latest status.
    statusText = text;

    if (titleText == null) {
      titleText = (TextView) findViewById(R.id.track_title);
    }
    if (titleText != null) {
      titleText.setText(text);
    }
  }

  private void setTimeText(final String text)
  {
    if (timeText == null) {
      timeText = (TextView) findViewById(R.id.time_current);
    }
    if (timeText != null) {
      timeText.setText(text);
    }
  }

  private boolean cachedFileExists(String fileName)
  {
    // True only with a bound cache service and a non-empty file name whose path exists on disk.
    return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getFilePath(fileName)).exists();
  }

  private final static String EVENT_CATEGORY = "Radio";

  private static String getEventName()
  {
    // Lower-cases the category, so the result is "radio_event".
    String eventName = EVENT_CATEGORY.toLowerCase() + "_event";
    return eventName;
  }

  private String buildNowPlayingText(AudioItem selectedItem)
  {
    // Builds "title (album, artist, year)" from the parts that are present. For example, title T,
    // album A, no artist and year Y give "T (A, Y)". A remote item adds a space and its uri; an
    // item without a title uses its uri alone. The result is wrapped in the listening_to string.
    String nowPlayingText = "";
    if (selectedItem != null) {
      String title = selectedItem.title;
      if (title != null && title.length() > 0) {
        String album = selectedItem.album;
        String artist = selectedItem.artist;
        // Despite the variable name, this field holds the item's year.
        String shoutcast = selectedItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

        nowPlayingText = title;
        if (hasAlbum || hasArtist || hasShoutcast) {
          nowPlayingText = title + " (";
          if (hasAlbum) {
            nowPlayingText += album;
            if (hasArtist) {
              nowPlayingText += ", " + artist;
            }
            if (hasShoutcast) {
              nowPlayingText += ", " + shoutcast;
            }
          }
          else if (hasArtist) {
            nowPlayingText += artist;
            if (hasShoutcast) {
              nowPlayingText += ", " + shoutcast;
            }
          }
          else if (hasShoutcast) {
            nowPlayingText += shoutcast;
          }
          nowPlayingText += ")";
        }
        if (selectedItem.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += selectedItem.uri;
        }
      }
      else {
        String realUrl = selectedItem.uri;
        if (realUrl != null && realUrl.length() > 0) {
          nowPlayingText = selectedItem.uri;
        }
      }
    }
    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
  }

  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      // The playlist cursor moves first, so the list highlight changes even when the service is
      // absent.
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The adapter's item at this index serves as the existence check; a missing adapter or item
    // skips playback.
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE_MEDIA;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
      // The service is given this screen's playlist with auto-play off, then told to play the
      // index.
      startService(intent);

      // Clear this so we don't get old status before we get a state changed notification
      titleText = null;

      // After onStop the service is unbound, so the play intent is reused to bind again; the
      // connection callback then syncs the display.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        syncPlayerState();
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  private void syncPlayerState()
  {
    // Works only while the service plays this screen's playlist; otherwise the display is left as
    // is.
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is rewritten only after the view reference was cleared, by onStop or
        // playTrack, so a status set by a broadcast is not overwritten.
        if (titleText == null) {
          setTitleText(audioService.getCurrentTitle());
        }

        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          setTimeText("0:00");
        }
        // Starts the once-per-second updater while playing; progressUpdater then keeps reposting
        // itself.
        if (audioService.isPlaying() && timeText != null) {
          timeText.postDelayed(progressUpdater, 1000L);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.elnovan.melbourne.Radio177071.PlaylistManager.action.SAVE",
        null, this, Radio177071_PlaylistManager.class);

    intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177071_playlist.json");

    // The playlist is handed to the manager through a static field before the service starts, so
    // the manager has it when it handles the save.
    Radio177071_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  private void refreshList()
  {
    // Creates the adapter once and later only swaps its playlist, then restores the scroll
    // position and applies any pending auto-play.
    if (recyclerView == null) {
      return;
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177071);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter playListAdapter = (PlaylistAdapter) adapter;
      if (playListAdapter != null) {
        playListAdapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      // Same auto-play rule as in onServiceConnected: play only when stopped, or paused on another
      // playlist, and consume the request either way.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  private void restoreListPosition()
  {
    int listIndex = 0;

    // Uses this activity's own preferences, where saveListPosition writes listIndex; a missing key
    // scrolls to the top.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition()
  {
    if (layoutManager == null) {
      return;
    }
    // Uses the first fully visible row; NO_POSITION, for example with an empty list, is stored as
    // 0.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == RecyclerView.NO_POSITION) {
      listIndex = 0;
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putInt("listIndex", listIndex);

        if (playlist != null) {
          // The playback state name and current track index are stored next to the scroll
          // position; commit writes synchronously.
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private void showRefreshAction()
  {
    // Before the menu exists the request is remembered in startProgressPending, and
    // onCreateOptionsMenu calls this again.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressPending = false;
    }
    else {
      startProgressPending = true;
    }
  }

  private void hideRefreshAction()
  {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressPending = false;
  }

  private void loadPlaylist(long maxAge)
  {
    // The maximum age is given in milliseconds.
    Intent intent = new Intent("com.elnovan.melbourne.Radio177071.PlaylistManager.action.LOAD",
        null, this, Radio177071_PlaylistManager.class);
    intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177071_playlist.json");
    intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void expandPlaylist()
  {
    Intent intent = new Intent("com.elnovan.melbourne.Radio177071.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio177071_PlaylistManager.class);
    // The manager receives an empty playlist with the same folder, modes and id as the static
    // build, plus the resource array ids to expand into it, and is asked to save afterwards.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio177071/radio_playlist_629043_504518_177071";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio177071_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177071_track_files);
    intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177071_track_titles);
    intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177071_track_descriptions);
    intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177071_track_types);
    intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177071_playlist.json");
    intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Shows the spinner; hideRefreshAction runs when the manager reports the list expanded or an
    // expansion error, or in onStop.
    showRefreshAction();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // When sharing is enabled, the share item is kept in the toolbar with a share icon; otherwise
    // it is removed.
    if (shareShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // Refresh stays only for manager-driven playlists; a spinner requested earlier is applied now
    // that the item exists.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        showRefreshAction();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // Only shows a toast and does not move the list.
        Toast currentSong = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
        currentSong.show();
        handled = true;
      } break;
      case R.id.repeat_mode_off: {
        // Repeat items from the options menu change the mode without a feedback toast, and do
        // nothing without a playlist.
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }

      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        // handled stays false for both shuffle items, so the base class's onOptionsItemSelected
        // also receives them.
        handled = false;
        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      }

      case R.id.refresh: {
        // The scroll position is saved before the list is rebuilt by the expansion.
        saveListPosition();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
      } break;

      case R.id.share: {
        String nowPlayingText = "";

        // Prefers the service's current title, skipping the no_track placeholder, and appends the
        // uri of a remote item. Without a service track, the playlist's current item is described;
        // the station name is the last fallback.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getCurrentTitle();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem selectedItem = audioService.getCurrentItem();
          if (selectedItem != null) {
            if (selectedItem.isRemote()) {
              if (nowPlayingText.length() > 0) {
                nowPlayingText += " ";
              }
              nowPlayingText += selectedItem.uri;
            }
          }
        }
        else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, sourceId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        handled = true;
      }
      break;

      case R.id.stop:
        if (audioService != null) {
          // Stops the service whatever playlist it is playing; the item counts as handled even
          // without a service.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackMessage)
  {
    // Both this playlist and the service's playlist get the mode, so it applies at once; it is
    // also stored under PLAYLIST_MODE.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (feedbackMessage != null && feedbackMessage.length() > 0) {
      giveFeedback(feedbackMessage);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage)
  {
    // The service applies the repeat mode through its own setter, while this playlist's field is
    // set directly; the mode is stored under REPEAT_MODE.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (feedbackMessage != null && feedbackMessage.length() > 0) {
      giveFeedback(feedbackMessage);
    }
  }

  private void giveFeedback(String pickedOption)
  {
    if (pickedOption == null || pickedOption.length() == 0) {
      return;
    }
    // The toast is created once with empty text, then retargeted and shown again for each message.
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(pickedOption);
      toast.show();
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Loads the ad into the same content layout that onCreate used.
    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentLayout);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is keeping state; onPause clears the flag.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Checks cache entries against files on disk and the player's state in the background, returning
   * a Boolean that tells onPostExecute whether to redraw the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio177071 activity;

    @Override
    protected Object doInBackground(Object[] objects)
    {
      boolean changed = false;
      // Without a playlist or a bound cache service there is nothing to check, and false is
      // returned.
      if (activity.playlist == null || activity.cacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }
        return changed;
      }

      boolean cacheEnabled = CacheSettings.isCacheEnabled();
      boolean greedy = CacheSettings.isAutoDownloadEnabled();

      if (activity.audioService != null) {
        // The current song is taken from the service only when it plays this playlist; otherwise
        // an empty item is used for the comparisons below.
        boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
        AudioItem currentSong = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
        int trackCount = activity.playlist.size();
        // Stops early once cancelled, which onStop does before unbinding the cache service.
        for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
          AudioItem item = activity.playlist.getItem(trackIndex);
          if (item == null) {
            continue;
          }
          String fromUri = item.uri;
          boolean isCurrentSong = item.matches(currentSong);

          if (activity.cacheService.hasItem(fromUri)) {
            CacheItem cacheItem = activity.cacheService.getItem(fromUri);

            if (cacheItem.downloaded) {
              // Unpin the item if its file is no longer available.
              if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                activity.cacheService.setItemDownloaded(fromUri, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              // A DOWNLOADED entry that is not pinned yet is pinned when its file exists, and
              // reset to NONE otherwise.
              if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                activity.cacheService.setItemDownloaded(fromUri, true);
              }
              else {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
              }
              changed = true;
            }

            CacheItem.CacheState itemState = cacheItem.state;
            // When auto-download is on, queued downloadable non-stream items are started.
            if (greedy && itemState == CacheItem.CacheState.QUEUED) {
              if (item.isDownloadable() && !item.type.isStream()) {
                activity.cacheService.downloadDefault(item.uri);
              }
            }
            else if ((itemState == CacheItem.CacheState.PLAYING ||
              itemState == CacheItem.CacheState.STREAMING) &&
              (!playingPlaylist || !isCurrentSong)) {
              // A PLAYING or STREAMING entry that is not the song now playing from this playlist
              // is marked STOPPED.
              activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
              changed = true;
            }
          }

          // The current song's entry records what the service is doing: STREAMING or PLAYING while
          // playing, PAUSED while paused.
          if (playingPlaylist && isCurrentSong) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
              }
              else {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
              }
              changed = true;
            }
            else if (activity.audioService.isPaused()) {
              activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
              changed = true;
            }
          }
        }
      }
      else {
        // Without a playback service only the pinned and DOWNLOADED entries are checked against
        // the files.
        int trackCount = activity.playlist.size();
        for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
          AudioItem item = activity.playlist.getItem(trackIndex);
          if (item == null) {
            continue;
          }
          String fromUri = item.uri;
          if (activity.cacheService.hasItem(fromUri)) {
            CacheItem cacheItem = activity.cacheService.getItem(fromUri);

            if (cacheItem.downloaded) {
              if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                continue;
              }
              activity.cacheService.setItemDownloaded(fromUri, false);
            }
            else {
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                activity.cacheService.setItemDownloaded(fromUri, true);
              }
              else {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
              }
            }
            changed = true;
          }
        }
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Object o)
    {
      Boolean changed = (Boolean) o;
      // Skipped after cancellation, because the activity may already be stopped.
      if (!isCancelled() &&
          changed &&
          activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }

  private void applyThemeColors(int themeColor)
  {
    // White means derive the tint from the toolbar theme's text color. If the theme attribute is
    // missing, the previous themeColor is kept, initially 0xDFFFFFFF.
    if (themeColor == 0xFFFFFFFF) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.themeColor = themeColor;
      }
    }
    else {
      this.themeColor = themeColor;
    }

    // The accent starts as the tint and is replaced by the toolbar theme's accent color when that
    // theme attribute resolves.
    accentColor = this.themeColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
    }

    // Play, pause and stop icons are tinted, and the title and time text are colored, with the
    // same color so the control bar matches the toolbar.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.themeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.themeColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }
}
