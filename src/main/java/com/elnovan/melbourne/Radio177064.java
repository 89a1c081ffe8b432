/*
 * Shows a radio playlist in a RecyclerView, sends commands to AudioService as start-service
 * intents, and mirrors playback in a small control bar. onStart binds AudioService and
 * AudioCacheService and registers local receivers for playback, ringtone and playlist-manager
 * broadcasts, and onStop undoes each of these. The playlist is either built at once from resource
 * arrays or loaded and expanded by Radio177064_PlaylistManager, which returns it through a static
 * slot after a broadcast. The playlist and the service connection can arrive in either order, so
 * both paths check autoPlayTrackIndex and startPlaybackPending. Row context menus lead to
 * track-info dialogs, sharing, downloads and a two-step permission flow for setting ringtones.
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
 * Acts as the click listener for the transport buttons and as the row-tap and row-context-menu
 * listener of PlaylistAdapter, so all three kinds of input arrive as callbacks on this activity.
 * No playback happens here: each control builds an intent that names the service's own action
 * string and starts the service with it.
 */
public class Radio177064 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids. showDialog with one of these ids leads to onCreateDialog, which builds
     * the dialog once, and to onPrepareDialog, which runs on every show. That is why the busy
     * dialog's onPrepareDialog is where the track-info fetch starts.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int BUSY_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult compares against it
     * before it looks at the pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Value written into audioService.playerType and sent as the PLAYER_TYPE extra whenever this
     * screen hands the service its playlist or a play command.
     */
    private static final int RADIO_PLAYER = 3;
    /**
     * Local file name that the playlist manager loads from and saves to. The download-then-play
     * menu action also passes it, so the service can reload the same list later.
     */
    private static final String LOCAL_PLAYLIST_FILENAME = "Radio177064_playlist.json";

    private static boolean retainAllowed = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable queries
     * it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onStop unbinds. onStart uses it to avoid a
     * second bind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started once the cache service connects and cancelled in onStop. Its doInBackground stops
     * its loop at the next item once the task is cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog reads it to
     * fill fields, and onSaveInstanceState reads it to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info fields are filled by the fetch callbacks or setTrackInfo and read by
     * onPrepareDialog. All of them are saved and restored across recreation, so an open info
     * dialog comes back with the same text.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is non-null only between choosing "track info" and the
     * fetch result or its cancellation, and onCreate treats a restored non-null value as a fetch
     * still in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info lookup failed with a code other than -2. hasNewLastBadHtml
     * compares against it so that uri is not fetched again. Declared volatile, so a write from a
     * callback on any thread is visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track list must be expanded by the playlist
     * manager. It switches onRestart and onStop to manager-based load and save.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and updateAdapter first has both a playlist and a service plays track 0
     * and clears the flag.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader playlistLoadTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved. onCreate fills it from StationNames, and the share actions use it
     * as the station name when there is no track text.
     */
    int appNameResId = -1;
    /**
     * Ringtone request waiting on a permission step: the type is 1 for ringtone, 2 for
     * notification and 3 for alarm, and the track index is the row position. -1 in either field
     * means nothing is pending, and every way out of the flow resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart, so a change made on another screen applies
     * when this one comes back.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * Created on first use and then reused, so a new message replaces the visible one.
     */
    private Toast toast = null;
    private int toolbarForeground = -536870913;
    private int toolbarAccent = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled by each blink tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread.
     * Posts from fetch callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It
     * takes precedence over startPlaybackPending and is cleared once it has been used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for the playback service. On connect it refreshes the UI, makes the activity and
     * the service share one playlist, and then resolves any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference, and get() may return null.
            // The checks below allow for that.
            Radio177064.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio177064.this.audioServiceBound = true;
            Radio177064.this.updatePlaybackUi();
            // A service already paused on this playlist starts the elapsed-time blink at once, so
            // a rebind shows the paused state without waiting for a broadcast.
            if (Radio177064.this.audioService != null && Radio177064.this.isPlaylistPlaying()
                    && Radio177064.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio177064.this.startProgressBlink();
            }
            if (Radio177064.this.playlist != null && Radio177064.this.audioService != null) {
                Playlist servicePlaylist = Radio177064.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service is already playing a matching playlist, the service's
                    // instance is adopted so the activity and the service share one object and its
                    // current index. setAutoPlay(false) keeps binding from starting playback
                    // on its own.
                    if (Radio177064.this.playlist.matches(servicePlaylist)) {
                        Radio177064.this.playlist = servicePlaylist;
                        Radio177064.this.audioService.playerType = RADIO_PLAYER;
                        Radio177064.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio177064.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // When the service has no playlist or an empty one, this activity's list
                    // becomes the service's list. Auto-play is disabled so that handing over the
                    // list does not start playback by itself.
                    Radio177064.this.audioService.setPlaylist(Radio177064.this.playlist);
                    Radio177064.this.audioService.playerType = RADIO_PLAYER;
                    Radio177064.this.audioService.setAutoPlay(false);
                }
                // Computed after adoption or hand-over, so it reflects the list the service now
                // holds. In either branch above it is true when the service ends up with this
                // playlist.
                boolean dataMatches = Radio177064.this.playlist.matches(Radio177064.this.audioService.getPlaylist());
                // The notification or deep-link index wins over the plain first-launch start.
                // Example: AutoPlayTrack=3 with a stopped service plays row 3, then both flags are
                // cleared so updateAdapter cannot start playback a second time.
                if (Radio177064.this.autoPlayTrackIndex >= 0) {
                    if (Radio177064.this.audioService.isStopped() || (Radio177064.this.audioService.isPaused() && !dataMatches)) {
                        Radio177064.this.playTrack(Radio177064.this.autoPlayTrackIndex);
                    }
                    Radio177064.this.autoPlayTrackIndex = -1;
                    Radio177064.this.startPlaybackPending = false;
                    return;
                }
                // A fresh launch starts row 0 only when the service is stopped, or is paused on
                // another playlist. Pausing this same list is left alone.
                if (Radio177064.this.startPlaybackPending) {
                    if (Radio177064.this.audioService.isStopped() || (Radio177064.this.audioService.isPaused() && !dataMatches)) {
                        Radio177064.this.playTrack(0);
                    }
                    Radio177064.this.startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio177064.this.audioServiceBound = false;
        }
    };

    /**
     * Connection for the cache service. It selects "audio_cache.dat", calls mergeAndDelete with
     * this screen's own cache file name, and only then starts CacheSyncTask. The file must be
     * selected before the task queries cache items.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio177064.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio177064.this.cacheBound = true;
            Radio177064.this.cacheService.selectFile("audio_cache.dat");
            Radio177064.this.cacheService.mergeAndDelete("Radio177064_cache.dat");
            Radio177064.this.cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, services and recyclerView through this field, so it has to
            // be set before execute.
            Radio177064.this.cacheSyncTask.activity = Radio177064.this;
            Radio177064.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping playlistLoadTask here means a later connection starts from a clean slate.
            Radio177064.this.cacheBound = false;
            Radio177064.this.playlistLoadTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is found lazily by setTimeText, so it may still be null on an early
            // tick, and that tick does nothing.
            if (Radio177064.this.timeCurrentView != null) {
                Radio177064.this.timeCurrentView.setVisibility(
                        Radio177064.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio177064.this.timeBlinkVisible = !Radio177064.this.timeBlinkVisible;
            }
        }
    });

    // Refreshes the elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms while the service reports isPlaying, so the chain ends
            // on the first tick after playback stops. A position of -1 shows "0:00", and the
            // SeekBar clamps a -1 progress to its minimum of 0.
            if (Radio177064.this.audioService != null) {
                if (Radio177064.this.seekBar != null) {
                    int position = Radio177064.this.audioService.getPosition();
                    if (position != -1) {
                        Radio177064.this.seekBar.setProgress(position);
                        Radio177064.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio177064.this.seekBar.setProgress(position);
                        Radio177064.this.setTimeText("0:00");
                    }
                    if (Radio177064.this.audioService.isPlaying()) {
                        Radio177064.this.seekBar.postDelayed(Radio177064.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the chain is reposted on
                // the time view instead of the seek bar.
                int position = Radio177064.this.audioService.getPosition();
                if (position != -1) {
                    Radio177064.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio177064.this.setTimeText("0:00");
                }
                if (Radio177064.this.audioService.isPlaying()) {
                    Radio177064.this.timeCurrentView.postDelayed(Radio177064.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Parent class names come from a string-array resource, so the parent list can change without
     * a code change.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1 for a row being removed, are
     * ignored instead of starting playback.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id chooses the action in
     * onContextItemSelected and the item id carries the row position: group 6 is track info, 1
     * ringtone, 2 notification sound, 3 alarm sound and 4 share. The ringtone entry appears only
     * on devices with phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
                // With a readable item the header is its title and track info is offered. Without
                // one, the generic title is used and no info entry is added.
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Fixed screen title and type strings used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio177064_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Window color handling is left to the base class.
     */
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
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns whether the parent screen is reachable, as reported by the shared ParentChecker for
     * the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with an empty body, so no superclass handling runs when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A backgroundColor of -1 means no swatch color, and the control bar keeps its layout color.
     * The foreground is passed on as is, and applyToolbarColor treats -1 as a request to read the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(foregroundColor);
    }

    /**
     * Returning from the write-settings screen. resultCode is not consulted; canWriteSettings is
     * checked again instead. If the permission is now held and a request is pending, the flow goes
     * on to the storage-permission step, and otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneAfterPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types that setRingtoneAfterPermission passes to
     * requestPermissions. Each is mapped back to its RingtoneManager type, using pendingTrackIndex
     * before the reset below clears it. Any other code is handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending fields are cleared on every path, granted or not, so a later result cannot
        // act on a stale request.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause sets the
        // flag back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here mirror the reads in onCreate. The scroll offset is captured from the live dialog
     * only while it is showing; otherwise no "TrackInfoScrollY" key is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * For expandable playlists, a restart refreshes the ad and asks the manager where things
     * stand. EXPANDED expands the list again, SAVED reloads the file if it is no older than
     * 86400000 ms (24 hours), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177064_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded by a flag
     * or a null reference, so a repeated onStart does not bind or register twice. broadcastManager
     * is created in onCreate, which the lifecycle runs before onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlaybackMode(this);
        // audioServiceBinding covers the time between bindService and the connection callback.
        // Without it, a quick stop and start could issue a second bind while the first is still
        // pending.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", RADIO_PLAYER);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver reference doubles as its "registered" flag. onStop unregisters the
        // receiver and sets the reference back to null.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.elnovan.melbourne.Radio177064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.elnovan.melbourne.Radio177064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.elnovan.melbourne.Radio177064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.elnovan.melbourne.Radio177064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.elnovan.melbourne.Radio177064.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, managerFilter);
            }
        }
        // Covers the case where the service was already bound before this start, so the bar is
        // correct even without a new connection callback.
        this.updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position and the playlist's state are written on every pause, so they
        // survive even if the process is killed after this point.
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Undoes everything onStart set up. An expandable playlist is saved first unless the manager
     * is already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio177064_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these cached views makes later calls look them up again. A null trackTitleView
        // also lets updatePlaybackUi rewrite the title after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
        this.stopProgressBlink();
    }

    /**
     * Builds the screen, restores saved dialog and flag state, and then either builds the static
     * playlist at once or asks the playlist manager to load or expand it. broadcastManager is set
     * before anything else because onStart registers receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio177064_activity_title);
        // The control bar is a ViewStub filled with the radio controls layout. Setting the
        // inflated id to View.NO_ID keeps the id from the layout, so the later findViewById calls
        // still find the buttons.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = StationNames.getDefaultId(this);
        }
        // True when the info dialog was open or an info fetch was in progress before recreation.
        // It selects the maximum playlist age below.
        boolean needTrackInfo;
        if (savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = needTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                needTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Playback starts automatically only on a first creation that was not opened from a
        // notification. A recreated activity, or one opened from a notification, does not start
        // playback on its own.
        this.startPlaybackPending = savedInstanceState == null && !fromNotification;
        // If the manager is idle, this activity decides how the playlist is produced. If the
        // manager is already loading or expanding, the result arrives later through
        // PlaylistManagerReceiver.
        if (!Radio177064_PlaylistManager.isLoadingOrExpanding(this)) {
            // Need to load local or expand.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio177064_track_types, R.array.Radio177064_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms (24 hours) normally, and 0 while a track-info
                // dialog is being restored. Example: after a rotation with the info dialog open,
                // showingTrackInfo is true, so the load is called with 0.
                this.loadPlaylist(!this.showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                // static only
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177064/radio_playlist_629043_504518_177064";
                builder = builder.withResources(
                    this,
                    R.array.Radio177064_track_files,
                    R.array.Radio177064_track_titles,
                    R.array.Radio177064_track_descriptions,
                    R.array.Radio177064_track_types
                );
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // At this point both playlist and audioService are still null in a new instance,
                // so getPlaylistMode returns SEQUENTIAL.
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.updateAdapter();
            }
        } else {
            // Already loading or expanding
            if (savedInstanceState == null) {
                // Only a fresh creation recomputes these flags. A recreated activity keeps the
                // restored values, which describe the load that is still running.
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio177064_track_types, R.array.Radio177064_track_files);
            }
            if (Radio177064_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColor take the foreground color from the toolbar theme,
        // until onToolbarSwatchReady supplies a color.
        this.applyToolbarColor(-1);
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and both references dropped so that no result is applied to
        // a destroyed screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the options menu. Share is pinned to the action bar with its icon or removed, and
     * refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menuArg) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menuArg);
        if (this.shareMenuVisible) {
            MenuItem item = menuArg.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menuArg.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // refreshMenuItem is kept so startRefreshProgress can swap in the spinner later. A
            // spinner requested before the menu existed is started now.
            this.refreshMenuItem = menuArg.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menuArg.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menuArg, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menuArg) {
        return super.onPrepareOptionsMenu(menuArg);
    }

    /**
     * Returns true for the actions handled here and otherwise falls back to the superclass. The
     * repeat actions need a playlist, and stop needs a bound service to send its stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text is built in order of preference: the service's current title (unless
                // it equals the "no track" string) followed by the uri of a remote item, then the
                // playlist's current item, then the station name. Example: title "Morning", remote
                // uri u gives the listening_to text for "Morning", a space, then u.
                String listeningText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.buildListeningText(this.playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = this.getString(R.string.listening_to, StationNames.getName(this, this.appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent2);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches a context-menu choice by group id, with the item id used as the row position; an
     * id of -1 goes to the superclass. Actions that end in a service command leave it in intent,
     * which is started once after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            boolean trackEvent = false;
            switch (groupId) {
                case 6:
                    // Track info
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            this.showDialog(BUSY_DIALOG_ID);
                        }
                    }
                    break;
                case 1:
                    // Writing system settings is checked first. If it is held, the flow moves on
                    // to the storage-permission step; otherwise the user is sent to the system
                    // screen and the request is kept pending.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneAfterPermission(1, id);
                        } else {
                            this.requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneAfterPermission(2, id);
                        } else {
                            this.requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneAfterPermission(3, id);
                        } else {
                            this.requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (this.shareAllowed) {
                        int errorMessageId;
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(id);
                            if (selectedItem != null) {
                                String shareText = this.buildListeningText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorMessageId = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    // Download, then play
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                            // PendingIntents with matching intents and the same request code are
                            // treated as one by the platform. Fresh ids from IdGenerator keep the
                            // play and load intents separate from earlier ones.
                            int playPendingIntentId = IdGenerator.next();
                            Playlist listData = this.playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", RADIO_PLAYER);
                            if (listData != null) {
                                playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", listData.id);
                            }
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177064_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio177064_PlaylistManager.createLoadIntent(this, LOCAL_PLAYLIST_FILENAME);
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent returnIntent = PendingIntent.getService(this, playPendingIntentId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (returnIntent != null) {
                                // With the cache service bound the download is requested directly.
                                // Otherwise a DOWNLOAD intent carrying the uri, the autoplay flag
                                // and the play PendingIntent starts the service.
                                if (this.cacheService != null) {
                                    this.cacheService.download(selectedItem.uri, false, true, returnIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", returnIntent);
                                    startService(serviceIntent);
                                }
                                trackEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                            // Without a bound cache service, the download request is sent as an
                            // intent that is started after the switch.
                            if (this.cacheService == null) {
                                intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            } else {
                                this.cacheService.downloadDefault(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null) {
                            this.cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(id);
                    trackEvent = true;
                    break;
                case 16:
                    // Pause
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = RADIO_PLAYER;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    }
                    break;
                case 17:
                    // Stop
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = RADIO_PLAYER;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    }
                    break;
                case 18:
                    // Reset the cached progress of the item
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.playerType = RADIO_PLAYER;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayer();
                            if (this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist.getUri(id), 0);
                            }
                            updated = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(id), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null) {
                            // The delete request goes to the cache service directly when bound,
                            // and otherwise as a DELETE intent started after the switch.
                            if (this.cacheService == null) {
                                intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", selectedItem.uri);
                            } else {
                                this.cacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (intent != null) {
                this.startService(intent);
            }
            if (trackEvent) {
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the track fields.
     * For the busy dialog it starts the info fetch suited to the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView;
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        title = this.trackTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream details and description follow one pattern: heading,
                // divider line and text are shown together when the value is non-empty and hidden
                // together otherwise.
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the content has a
                        // height. Calling scrollTo at once could be cut short because the view has
                        // not been measured yet.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == BUSY_DIALOG_ID) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Streams are looked up remotely unless the uri is the one that last failed. That
                // case, and any item with no uri, shows the dialog with StreamInfo.empty(), which
                // setTrackInfo treats as having no details.
                if (audioItem.type.isStream()) {
                    if (this.hasNewLastBadHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        RemoteTrackInfoTask.ResultListener callback = new RemoteTrackInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }

                            // A page that came but can't be read is remembered, so it is not fetched again.
                            @Override
                            public void onError(String uri, int code) {
                                // An error code of -2 is not remembered, so that uri can be tried
                                // again. Any other code stores the uri and skips the next lookup
                                // for it.
                                if (code != -2) {
                                    lastBadHtml = uri;
                                }
                            }
                        };
                        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                // Shared by the asset and file tasks. It ends the busy state, fills the fields
                // from the TrackInfo or leaves them blank when it is null, resets the scroll, and
                // shows the info dialog. The stream details stay empty for non-stream items.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(BUSY_DIALOG_ID);
                        trackTitle = audioItem.title;
                        trackArtist = info != null ? info.artist : "";
                        trackAlbum = info != null ? info.album : "";
                        trackYear = info != null ? info.year : "";
                        trackShoutcast = "";
                        trackDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask fileTask = new AssetTrackInfoTask(callback);
                    this.trackInfoTask = fileTask;
                    try {
                        String currentUri = audioItem.uri;
                        // Assets are opened relative to the playlist folder when there is one.
                        // Example: folder "F" and uri "a.mp3" open "F/a.mp3", while an empty or
                        // null folder opens "a.mp3".
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = (assetFolder != null && !"".equals(assetFolder))
                            ? assetFolder + "/" + currentUri
                            : currentUri;
                        fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        // The fallback is posted because this code runs inside the busy dialog's
                        // onPrepareDialog. Removing the dialog and showing another is deferred
                        // until that callback has returned.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Local file
                StreamTrackInfoTask fileTask = new StreamTrackInfoTask(callback);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch, the busy dialog is removed on the next handler turn, for the
            // same reason as the fallback above.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio177064.this.removeDialog(BUSY_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Creates each managed dialog once. The info view reference is kept for onPrepareDialog and
     * onSaveInstanceState. Both OK and cancel clear showingTrackInfo so the dialog is not restored
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            case BUSY_DIALOG_ID:
                ProgressDialog pbDlg;
                dlg = pbDlg = new ProgressDialog(this);
                pbDlg.setMessage(this.getString(R.string.getting_track_info));
                pbDlg.setIndeterminate(true);
                // Cancelling the busy dialog cancels the fetch. removeDialog discards the dialog,
                // so the next showDialog calls onCreateDialog again.
                pbDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(BUSY_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the control-bar buttons. Play hands the playlist to the service and plays its
     * current index, or 0 with no playlist. Prev and next go to the service only when it holds
     * this playlist; otherwise they move the selection locally and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent = null;
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = RADIO_PLAYER;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", RADIO_PLAYER);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying only means the service holds this playlist, not that audio is
                // playing. A paused service on this list therefore still receives prev and next.
                if (this.isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each state. With no playlist the cycle starts from OFF.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call and swaps in the current playlist on later
     * calls, then restores the saved scroll position. It also resolves pending auto-play, because
     * the playlist may arrive after the service connection.
     */
    private void updateAdapter() {
        RecyclerView.Adapter adapter;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio177064);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(this.playlist);
            }
        }
        this.restoreListIndex();
        if (this.playlist != null && this.audioService != null) {
            boolean dataMatches;
            // Auto-play is attempted here as well as in onServiceConnected because either the
            // playlist or the service may arrive first. The track is only started if the service
            // is stopped, or is paused on a different playlist. Playback the user already
            // paused on this same list is not restarted.
            if (this.autoPlayTrackIndex >= 0) {
                dataMatches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !dataMatches)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else if (this.startPlaybackPending) {
                dataMatches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !dataMatches)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            this.startPlaybackPending = false;
        }
    }

    /**
     * Asks the playlist manager to load the local file if it is no older than thresholdMillisecs.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an
     * expansion.
     */
    private void loadPlaylist(long thresholdMillisecs) {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177064.PlaylistManager.action.LOAD", null, this, Radio177064_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_FILENAME);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", thresholdMillisecs);
        this.startService(intent);
    }

    /**
     * Places a playlist carrying this screen's folder, modes and id in the manager's static slot
     * before the service starts, then sends the resource array ids for expansion. The answer comes
     * back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177064.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio177064_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177064/radio_playlist_629043_504518_177064";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio177064_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177064_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177064_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177064_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177064_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_FILENAME);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Formats a share line from an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", with a space and the uri added for remote items. With no title only
     * the uri is used. Even a null item returns the listening_to text with an empty name.
     */
    private String buildListeningText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                trackName = title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, trackName);
    }

    /**
     * Clears the fetch state at once and posts the UI work to the main-thread handler, so a
     * callback from any thread can call it. Passing null or StreamInfo.empty() shows only the
     * item's title and description.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio177064.this.removeDialog(BUSY_DIALOG_ID);
                    Radio177064.this.setTrackInfo(audioItem, streamInfo);
                    Radio177064.this.trackInfoScrollY = 0;
                    Radio177064.this.showingTrackInfo = true;
                    Radio177064.this.showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * StreamInfo.empty() is compared by identity, so only that exact object counts as having no
     * details. With details, the song title goes two lines below the item title. Status, current
     * and unique listeners, peak, maximum and bitrate each take a line of the stream text. Artist,
     * album and year are blanked.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else {
            this.trackTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackShoutcast = shoutcastText;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }

    private boolean isCachedFileValid(String filePath) {
        // A file counts as present only when the cache service is bound, the name is non-empty and
        // the path the service maps it to exists on disk.
        return this.cacheService != null && filePath != null && filePath.length() > 0
                && new File(this.cacheService.getFilePath(filePath)).exists();
    }

    private boolean hasNewLastBadHtml(String uri) {
        // A null lastBadHtml lets every non-null uri through, and a null uri is never fetched.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    // Adopts the service's current track position into a freshly loaded playlist.
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        // The index is adopted only when the service holds a different object that matches the
        // loaded list. If the service's index is -1 or points at a different item, the loaded list
        // is searched by item and then by uri. Example: service on index 2 with item X at index 5
        // of the loaded list sets index 5. The playback state is copied, and the service then
        // receives the loaded list.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            playIndex = loadedPlaylist.indexOf(currentItem);
                            if (playIndex == -1) {
                                playIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(playIndex)) {
                        loadedPlaylist.setCurrentIndex(playIndex);
                    }
                }
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service holds no playlist, so the loaded list still becomes
            // the service's list.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = RADIO_PLAYER;
        }
    }

    /**
     * Selects the row, then plays it only when the adapter has an item there and the service is
     * known. The title view reference is dropped so updatePlaybackUi writes the new title. If the
     * service is not bound, the same PLAY intent is used to bind, and the connection callback
     * refreshes the UI.
     */
    private void playTrack(int position) {
        PlaylistAdapter adapter;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = RADIO_PLAYER;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Shows exactly one of play and pause: pause when asked to check and the service holds this
     * playlist, play otherwise. Buttons are looked up lazily in case the stub was inflated after
     * the last lookup.
     */
    private void updatePlayPauseButtons(boolean checkPlaying) {
        boolean isPlaying = checkPlaying && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Refreshes the bar only when the service holds this playlist. The title is written only after
     * trackTitleView has been cleared, and the one-second updater is started while the service is
     * playing.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getCurrentTitle());
                }
                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * -1 means read the foreground color from the toolbar theme. If the theme attribute is
     * missing, the last stored color is kept. The accent color is derived from the foreground and
     * stored, while the buttons and texts are tinted with the foreground.
     */
    private void applyToolbarColor(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarForeground = foregroundColor;
            }
        } else {
            this.toolbarForeground = foregroundColor;
        }
        this.toolbarAccent = this.toolbarForeground;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarForeground);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarForeground, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarForeground, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarForeground);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarForeground);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarForeground, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is saved in the instance state, so the shown title comes back after
        // recreation.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private void startProgressBlink() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    private void stopProgressBlink() {
        // The view is made visible again when the blink stops, so a stop between ticks never
        // leaves the time hidden.
        if (this.progressBlinker != null && this.timeCurrentView != null) {
            this.progressBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177064.PlaylistManager.action.SAVE", null, this, Radio177064_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_FILENAME);
        // The manager reads the playlist from its static slot, so it must be set before the SAVE
        // service starts.
        Radio177064_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void restoreListIndex() {
        // getPreferences uses a file private to this activity class. Without a stored value the
        // list scrolls to row 0.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible and is stored as row 0. The playback state name and
            // current track are stored together with the scroll position.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Order of precedence: the activity's playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the mode into both the activity's and the service's playlists, so the two agree even
     * when they are separate objects, and persists it as "PLAYLIST_MODE". Menu choices pass a null
     * message and show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist audioData = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (audioData != null) {
            audioData.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service is updated through its setter, the playlist
     * directly, and the value is stored as "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * A named preferences file for the player modes, separate from the per-activity file that
     * holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A single Toast object is reused with new text, so repeated taps update one message instead
     * of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 (M) the write-settings permission is granted at install time, so the check
        // is only made from M on.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending request, explains why, and opens the system write-settings screen for
     * this package. The same click listener serves both buttons, and negative, default and cancel
     * all drop the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                        Radio177064.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of the ringtone flow: checks the storage permission. The ringtone type (1 to 3)
     * is used as the request code so onRequestPermissionsResult can map the answer back. When the
     * permission is already held, the ringtone is set at once and the pending fields are cleared.
     */
    private void setRingtoneAfterPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog runs only when the platform says an explanation is due. Its OK
            // button then requests the permission with pendingPermissionType as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio177064.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType
                );
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    this.setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in this order, each with its own toast: storage mounted, playlist present, valid
     * index, not a live stream, and a phone present when the type is ringtone. The item, folder
     * and type then go to SetRingtoneService, and the outcome comes back as a broadcast.
     */
    private void setRingtoneOfType(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isStream()) {
                        if (this.hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A device with no telephony manager is treated as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. The callers here pass only those three types.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(resId);
    }

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        // Both buttons share clickListener, which tells them apart by the which argument.
        // Dismissing without a button goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With no refresh item yet, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu to act on.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        // Also clears a deferred request, so a menu created later does not start a spinner that is
        // no longer wanted.
        this.startProgressWhenReady = false;
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * what the service is playing, then redraws the rows if anything changed. It runs once per
     * cache connection and is cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177064 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] array) {
            Playlist playlist = this.activity.playlist;
            boolean differencesFound = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When this playlist is not the active one, items are compared against
                    // AudioItem.empty() instead of the service's item.
                    boolean isActivePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem playItem = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int limit = this.activity.playlist.size();
                    for (int i = 0; i < limit && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayItem = audioItem.matches(playItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is kept only while caching is enabled and
                                    // the file exists. A record in the DOWNLOADED state without
                                    // the flag gets the flag if the file is valid, and is reset to
                                    // NONE otherwise.
                                    if (!(keepCached && this.activity.isCachedFileValid(cacheItem.fileName))) {
                                        // The stored file no longer exists.
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        differencesFound = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    differencesFound = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued items are downloaded when auto-download is on and they
                                // are not streams. A PLAYING or STREAMING record for any item
                                // other than the active current one is marked STOPPED.
                                if (autodownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        this.activity.cacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isPlayItem)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    differencesFound = true;
                                }
                            }
                            // The current item of the active playlist gets the service's live
                            // state: STREAMING or PLAYING while playing, PAUSED while paused, and
                            // no change otherwise.
                            if (isActivePlaylist && isPlayItem) {
                                // Currently playing item.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    differencesFound = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    differencesFound = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the downloaded-flag check is made. Records
                    // that need no change are skipped by continue and do not count as differences.
                    int limit = this.activity.playlist.size();
                    for (int i = 0; i < limit && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepCached && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                differencesFound = true;
                            }
                        }
                    }
                }
            }
            return differencesFound;
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean differencesFound = (Boolean)object;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && differencesFound && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the control bar. Broadcasts arriving while the service
     * holds another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio177064.this.isPlaylistPlaying()) {
                // Only pick up changes pertaining to the current playlist.
                return;
            }
            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                // Preparing resets the time and shows the new title. Stopped resets progress and
                // blanks the title unless it is the "no track" text. Playing restarts the updater
                // through updatePlaybackUi. Paused starts the blink. Every state change then
                // redraws the rows.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (Radio177064.this.audioService != null) {
                            Radio177064.this.setTrackTitle(Radio177064.this.audioService.getCurrentTitle());
                        }
                        Radio177064.this.updatePlayPauseButtons(true);
                        Radio177064.this.stopProgressBlink();
                        if (Radio177064.this.seekBar != null) {
                            Radio177064.this.seekBar.setProgress(0);
                        }
                        Radio177064.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio177064.this.resetProgress();
                        Radio177064.this.updatePlayPauseButtons(false);
                        Radio177064.this.stopProgressBlink();
                        if (Radio177064.this.statusText != null
                                && !Radio177064.this.statusText.equals(Radio177064.this.getString(R.string.no_track))) {
                            Radio177064.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio177064.this.updatePlaybackUi();
                        Radio177064.this.updatePlayPauseButtons(true);
                        Radio177064.this.stopProgressBlink();
                        break;
                    case Paused:
                        Radio177064.this.updatePlayPauseButtons(false);
                        Radio177064.this.startProgressBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio177064.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio177064.this.seekBar != null) {
                    // A missing position extra counts as 0, which shows "0:00".
                    int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    Radio177064.this.seekBar.setProgress(seekPosition);
                    Radio177064.this.setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                Radio177064.this.setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. While the service is stopped, any text
                // is blanked unless the current title is already the "no track" string.
                if (trackText != null && trackText.length() != 0) {
                    if (Radio177064.this.audioService != null
                            && Radio177064.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio177064.this.statusText != null
                            && !Radio177064.this.statusText.equals(Radio177064.this.getString(R.string.no_track))) {
                        trackText = "";
                    }
                } else {
                    trackText = Radio177064.this.getString(R.string.no_track);
                }
                Radio177064.this.setTrackTitle(trackText);
                return;
            }
            // Only the ERROR action reaches the body, which shows the error message in the title
            // area when there is one.
            if (!"com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio177064.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded list replaces the current
     * one and keeps the previous repeat and shuffle modes. Both are synced with the service and
     * shown, but only the loaded list is saved back to the file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.Radio177064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list. A service without a playlist also counts.
                boolean currentIsPlaying = Radio177064.this.audioService != null
                    && (Radio177064.this.audioService.getPlaylist() == null
                    || Radio177064.this.audioService.getPlaylist().matches(Radio177064.this.playlist));
                Playlist.RepeatMode repeatMode = Radio177064.this.playlist != null ? Radio177064.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio177064.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio177064_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio177064.this.playlist = loadedPlaylist;
                    Radio177064.this.playlist.repeatMode = repeatMode;
                    Radio177064.this.playlist.shuffleMode = shuffleMode;
                    Radio177064.this.syncPlaylistWithService(Radio177064.this.playlist);
                    Radio177064.this.updateAdapter();
                    Radio177064.this.savePlaylist();
                    if (currentIsPlaying) {
                        Radio177064.this.audioService.setPlaylist(Radio177064.this.playlist);
                        Radio177064.this.audioService.playerType = RADIO_PLAYER;
                    }
                    Radio177064.this.updatePlaybackUi();
                    if (Radio177064.this.audioService != null && Radio177064.this.isPlaylistPlaying()
                            && Radio177064.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio177064.this.startProgressBlink();
                    }
                }
            } else if ("com.elnovan.melbourne.Radio177064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file falls back to a full expansion.
                Radio177064.this.expandPlaylist();
            } else if ("com.elnovan.melbourne.Radio177064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentIsPlaying = Radio177064.this.audioService != null
                    && (Radio177064.this.audioService.getPlaylist() == null
                    || Radio177064.this.audioService.getPlaylist().matches(Radio177064.this.playlist));
                Playlist.RepeatMode repeatMode = Radio177064.this.playlist != null ? Radio177064.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio177064.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio177064_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio177064.this.playlist = loadedPlaylist;
                    Radio177064.this.playlist.repeatMode = repeatMode;
                    Radio177064.this.playlist.shuffleMode = shuffleMode;
                    Radio177064.this.syncPlaylistWithService(Radio177064.this.playlist);
                    Radio177064.this.updateAdapter();
                    if (currentIsPlaying) {
                        Radio177064.this.audioService.setPlaylist(Radio177064.this.playlist);
                        Radio177064.this.audioService.playerType = RADIO_PLAYER;
                    }
                }
                // The spinner stops after an expansion even when no playlist came back.
                Radio177064.this.stopRefreshProgress();
            } else if ("com.elnovan.melbourne.Radio177064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.elnovan.melbourne.Radio177064.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING needs action here, since it ends the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio177064.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
