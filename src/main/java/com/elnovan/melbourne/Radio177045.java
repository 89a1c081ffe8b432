/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause and stop buttons, a per-track context menu, and an options menu for refresh, share,
 * shuffle and repeat. onCreate either builds the playlist straight from resource arrays or asks
 * Radio177045_PlaylistManager to load or expand one, and PlaylistManagerReceiver later swaps the
 * result in and hands it to the audio service. onStart binds the audio and cache services and
 * registers three local receivers, and onStop undoes all of that after saving an expandable
 * playlist. Track details are fetched by async tasks started from onPrepareDialog, and their
 * result fields are written to the saved state so the info dialog can be rebuilt after recreation.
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
 * Radio activity: shows the station playlist and the playback controls.
 */

public class Radio177045 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Replaced on every onStart with the mode read from PodcastPreferences.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    // Playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until it is built in onCreate or delivered by a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast. onServiceConnected can also replace it with the service's own object when the two
     * match, so later changes to index or state are then shared with the service.
     */
    private Playlist playlist;

    /**
     * Index handed to StationNames.getName to build the fallback share text. onCreate fills it
     * from StationNames.getDefaultId only while it still holds -1.
     */
    int regionCode = -1;

    /**
     * Created on first use by showToast and then reused, so each repeated shuffle or repeat toggle
     * replaces the text of one toast instead of queuing a new toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Colour applied to the control icons and text by applyColorTheme, which overwrites it from
     * the toolbar theme or from the colour it is given.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    // Audio Service
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop. Together with
     * serviceBinding it keeps onStart from binding a second time while the first bind is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false; // true while waiting for service to start/bind
    /**
     * These three flags gate both the ringtone, notification and alarm context menu entries and
     * their handling in onContextItemSelected. At their initial values only the share entry is
     * offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is meant to be open. It is saved across recreation, and
     * onCreate then passes a max age of 0 rather than the freshness window when it loads the saved
     * playlist.
     */
    boolean showingTrackInfo;

    /**
     * Looked up in onCreateOptionsMenu only when needsRefresh is set, otherwise null.
     * startRefreshAnimation and stopRefreshAnimation act on it only when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later. It is also saved across recreation.
     */
    private boolean refreshSpinning;
    private boolean needsRefresh;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays. It decides whether the
     * playlist comes from the playlist manager and whether onStop and onRestart save, expand or
     * reload it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. The first track then
     * plays once both the playlist and the service are available, whichever arrives last, and the
     * flag is cleared at that point.
     */
    private boolean autoPlayPending;

    // Content AudioCache Service
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader serviceLoadTask;
    private boolean cacheServiceBound = false;

    // Control Buttons
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    private boolean blinkVisible = false;

    // Permission results flags
    private static final int REQUEST_PERMISSION_RESULT_RINGTONE = 1;
    /**
     * Request codes handed to requestPermissions. They are also the values of
     * pendingPermissionRequest, which setSoundWithPermission switches on to pick the ringtone
     * type.
     */
    private static final int REQUEST_PERMISSION_RESULT_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_RESULT_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Request code and track position held between a permission or settings prompt and its
     * callback. Each -1 means no request is pending, and every exit path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    // Local BroadcastReceiver for AudioService broadcasts
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is null while unregistered. onStart registers only the ones that are null, and
     * onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Handler for delayed actions
    private final Handler handler = new Handler();

    // AsyncTask that brings the cache states in line with the playlist
    private CacheSyncTask cacheSyncTask;


    // Track Information
    private View trackInfoView;
    /**
     * Track info dialog contents. They are filled by showTrackInfo or TrackInfoResultListener,
     * read by onPrepareDialog, and saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. onContextItemSelected sets it before showing the
     * progress dialog, and it is cleared once a result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream page that RemoteResultListener reported as unreadable; isNewHtml
     * skips fetching it again. It is declared volatile, so a write made on any thread is visible
     * to readers on another.
     */
    volatile String lastBadHtml;

    // displayRotation
    private int displayRotation = -1;

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The accent colour is always passed
     * to applyColorTheme, which resolves it from the toolbar theme when it too is -1.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchAccentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout;
            if ((controlsLayout = (LinearLayout) findViewById(R.id.music_controls)) != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchAccentColor);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177045_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return (String[]) getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio, ringtone and playlist services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177045_activity_title);

        // Inflate the radio control layout
        ViewStub controlsStub;
        // The controls are inflated from the stub only when the layout contains it.
        // setInflatedId(NO_ID) leaves the inflated view with the id from radio_controls, which is
        // what the findViewById calls below look up.
        if ((controlsStub = (ViewStub)findViewById(R.id.music_controls)) != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is still null and gets a click listener only if
        // found, so a layout without a button simply goes without it; onClick dispatches on the
        // view id.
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

        // Get the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Index of the station name used in the share text
        if (regionCode == -1) {
            regionCode = StationNames.getDefaultId(this);
        }

        boolean showTrackInfoOnResume = false;

        // Restores the track info dialog state, the last bad stream page, the status text and the
        // refresh flags. A saved pending item also counts as showing track info, because its fetch
        // restarts when the dialog is prepared again.
        if (savedInstanceState != null) {
            showTrackInfoOnResume = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoOnResume;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showTrackInfoOnResume = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent;
        // AutoPlayTrack of -1 means no particular track was asked for. Launching from a
        // notification suppresses the automatic play of the first track.
        if ((intent = getIntent()) != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from the saved file (the
        // reply arrives through PlaylistManagerReceiver); otherwise the playlist is built from the
        // resource arrays at once.
        if (!(Radio177045_PlaylistManager.isLoadingOrExpanding(this))) {
            // If the playlist is not being loaded or expanded, check whether it can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177045_track_types, R.array.Radio177045_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                // Load the saved playlist, accepting it only while it is fresh
                long max_age = !showingTrackInfo && !showTrackInfoOnResume ? FRESH_PLAYLIST_MILLISECS : 0L;
                // A normal start passes FRESH_PLAYLIST_MILLISECS, 86,400,000 ms. A restart with
                // track info showing passes 0.
                loadPlaylist(max_age);
            }
            else {
                // Construct a new playlist from the default tracks in the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177045/radio_playlist_629043_504518_177045";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                    R.array.Radio177045_track_files,
                    R.array.Radio177045_track_titles,
                    R.array.Radio177045_track_descriptions,
                    R.array.Radio177045_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy, so no playlist is built here and it arrives by
            // broadcast. Only a fresh start recomputes expandability, since a recreation restored
            // both flags above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio177045_track_types, R.array.Radio177045_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio177045_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow the user to control the media volume with the side buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation of the default display at creation, or -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        applyColorTheme(-1);
    }


    /**
     * Private preferences file where setShuffleMode and setRepeatMode store PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the activity's playlist when there is one, otherwise from the audio
     * service, otherwise SEQUENTIAL. A playlist whose own mode is null therefore yields null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else {
                if (audioService != null) shuffleMode = audioService.getShuffleMode();
                else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the list position that saveListState last stored in this activity's preferences,
     * or to the top when none was stored.
     */
    private void restoreScrollPosition() {
        int listIndex;
        SharedPreferences prefs;
        if ((prefs = getPreferences(Context.MODE_PRIVATE)) != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). When a
     * playlist exists it also stores the playback state name and the current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        SharedPreferences prefs;
        int listIndex;
        if (layoutManager != null) {
            // Save the currently displayed item list position and playback position
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            if ((prefs = getPreferences(Context.MODE_PRIVATE)) != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Save updated playlist position
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False while either the service or the playlist is missing. Most playback commands and every
     * audio broadcast are acted on only when this holds.
     */
    private boolean isPlayingThisPlaylist() {
        // Two playlists count as the same when matches accepts them, even if they are different
        // objects.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Request permission to access external storage for setting a sound
    private void setSoundWithPermission(int requestedPermission, int itemIndex) {
        // The request and track are recorded first because the grant may arrive later through
        // onRequestPermissionsResult. When a rationale is needed, a dialog asks first and returns
        // at once; otherwise the system prompt is shown directly. In both cases the sound is set
        // only when the permission was already held on entry.
        boolean permissionGranted = true;

        pendingPermissionRequest = requestedPermission;
        pendingPermissionType = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                         public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Radio177045.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                }
                                default:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    }
                );
                return;
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestedPermission);
            }
        }
        if (permissionGranted) {
            // Maps the request code to the RingtoneManager type, e.g.
            // REQUEST_PERMISSION_RESULT_ALARM (3) becomes TYPE_ALARM. Any other code sets nothing
            // but still clears the pending fields.
            switch (requestedPermission) {
                case REQUEST_PERMISSION_RESULT_RINGTONE:
                {
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_RESULT_NOTIFICATION:
                {
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSION_RESULT_ALARM:
                {
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Below API 23 (M) there is no per-app write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Shows a choice dialog; OK opens the system write-settings screen for this package, and the
     * outcome comes back through onActivityResult with REQUEST_WRITE_SETTINGS. Cancel, Back or any
     * other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestedPermission, final int trackIndex) {
        pendingPermissionRequest = requestedPermission;
        pendingPermissionType = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default:
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, the flow re-enters setSoundWithPermission so the
        // storage permission is checked next. A denial drops the pending request.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as from a dismissed prompt, fails the length check, so
        // nothing is set. The pending fields are cleared for every request code, including ones
        // passed on to super.
        switch(requestCode) {
            case REQUEST_PERMISSION_RESULT_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_RESULT_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_RESULT_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Registers a fresh playlist with the same folder, id and modes as the manager's current one,
     * then asks the manager to fill it from the four resource arrays and save it under the
     * playlist file name. The spinner starts now and PlaylistManagerReceiver stops it on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.elnovan.melbourne.Radio177045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177045_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177045/radio_playlist_629043_504518_177045";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Playlist newList = builder.build();
        Radio177045_PlaylistManager.setCurrentPlaylist(newList);

        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177045_track_files);
        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177045_track_titles);
        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177045_track_descriptions);
        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177045_track_types);
        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177045_playlist.json");
        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Sends only the file name and the maximum age; the loaded playlist is delivered through
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.elnovan.melbourne.Radio177045.PlaylistManager.action.LOAD", null, this, Radio177045_PlaylistManager.class);
        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177045_playlist.json");
        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long FRESH_PLAYLIST_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours, in milliseconds

    // Starts the refresh indicator, or remembers to start it once the menu item exists
    private void startRefreshAnimation() {
        // refreshSpinning ends up true only when the menu item is missing, which tells
        // onCreateOptionsMenu to call this again once the item exists.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        refreshSpinning = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Result listener for live streams; the item is shown with the fetched stream info.
     */
    static class RemoteResultListener implements RemoteTrackInfoTask.ResultListener {
        Radio177045 mParent;
        AudioItem mTrackItem;
        RemoteResultListener(Radio177045 parent, AudioItem trackItem) {
            mParent = parent;
            mTrackItem = trackItem;
        }

        @Override
        public final void onError(String uri, int code) {
            // A page that came but can't be read is remembered, so it is not fetched again.
            if (code == -3 || code == -1) {
                // Any other error code leaves lastBadHtml unchanged, so the page will be fetched
                // again next time.
                mParent.lastBadHtml = uri;
            }
        }

        @Override
        public final void onResult(StreamInfo info) {
            // showTrackInfo posts its work to the activity's handler, so the dialog is updated on
            // the main thread whichever thread this runs on.
            mParent.showTrackInfo(mTrackItem, info);
        }
    }

    /**
     * Posted from onPrepareDialog when the progress dialog is shown with no pending track: it
     * closes that dialog and reports that no item could be read.
     */
    static class NoTrackRunnable implements Runnable {
        Radio177045 mParent;
        NoTrackRunnable(Radio177045 parent) {
            mParent = parent;
        }
        @Override
        public final void run() {
            mParent.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(mParent, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when the asset for a track cannot be opened. StreamInfo.empty() makes showTrackInfo
     * show only the playlist title and description.
     */
    static class PostErrorRunnable implements Runnable {
        Radio177045 mParent;
        AudioItem mTrackItem;
        PostErrorRunnable(Radio177045 parent, AudioItem trackItem) {
            mParent = parent;
            mTrackItem = trackItem;
        }
        @Override
        public final void run() {
            mParent.removeDialog(DIALOG_GETTING_TRACK_INFO);
            mParent.showTrackInfo(mTrackItem, StreamInfo.empty());
        }
    }


    static class TrackInfoResultListener implements TrackInfoCallback {
        Radio177045 mParent;
        AudioItem mTrackItem;
        TrackInfoResultListener(Radio177045 parent, AudioItem trackItem) {
            mParent = parent;
            mTrackItem = trackItem;
        }

        /**
         * Clears the task and pending item before closing the progress dialog, so the progress
         * dialog's cancel listener, which acts only when trackInfoTask is set, no longer finds a
         * task to cancel.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onTrackInfo(TrackInfo info) {
            mParent.trackInfoTask = null;
            mParent.pendingTrackItem = null;
            mParent.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // An empty or null tag title falls back to the playlist title; artist, album and
            // year come from the tags.
            mParent.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : mTrackItem.title;
            mParent.trackInfoArtist = info != null ? info.artist : "";
            mParent.trackInfoAlbum = info != null ? info.album : "";
            mParent.trackInfoYear = info != null ? info.year : "";
            mParent.trackInfoShoutcast = "";
            mParent.trackInfoDescription = mTrackItem.description;
            mParent.trackInfoScrollY = 0;
            mParent.showingTrackInfo = true;
            mParent.showDialog(DIALOG_TEXT);
        }
    }

    /**
     * Clears the task state at once but builds the dialog text inside a posted Runnable.
     * StreamInfo.empty() is compared by identity, so only that exact object takes the title-only
     * branch.
     */
    @SuppressWarnings("deprecation")
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    String sep = System.getProperty("line.separator");

                    if (info != null && info != StreamInfo.empty()) {
                        String description = info.getSongTitle();
                        if (description.length() > 0) {
                            // With line separator "\n", item title "Station" and song "Song" give
                            // "Station\n\nSong". An empty song title leaves just "Station".
                            trackInfoTitle = item.title + sep + sep + description;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line each for online status, current and unique listeners,
                        // peak, maximum and bitrate. A non-zero status counts as online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + sep;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + sep;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TEXT);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists keep the old
     * playlist's repeat and shuffle modes, are pushed into the service when it held none or a
     * matching one, and the list is redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist tempList;

            boolean syncService = false;

            if ("com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the swap, because afterwards playlist refers to the new object.
                syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                tempList = Radio177045_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshPlaylistView();
                    // A freshly loaded playlist is written back through the manager right away;
                    // the expanded branch below skips this because expandPlaylist already asked
                    // for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (syncService) {
                        // Keep the service's copy of the playlist in sync
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.stop();
                        }
                    }
                }
            }
            else if ("com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, for example an absent file or one older than the
                // requested max age, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                tempList = Radio177045_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshPlaylistView();
                    if (syncService) {
                        // Keep the service's copy of the playlist in sync
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager has no current playlist, so the spinner never stays
                // on after an expansion reply.
                stopRefreshAnimation();
            }
            else if ("com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, by stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }

                    }
                }
            }
        }
    }

    /**
     * False for a null uri or for the page last reported as unreadable, so that page is shown from
     * the playlist data alone instead of being fetched again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path returned by
     * getFilePath exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Saves the playlist through the playlist manager
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.elnovan.melbourne.Radio177045.PlaylistManager.action.SAVE", null, this, Radio177045_PlaylistManager.class);
        saveIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177045_playlist.json");
        Radio177045_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // updateNowPlayingUi method
    private void updateNowPlayingUi() {
        // Does nothing unless the service is on this playlist. The title is written only while
        // trackTitleView is null, which playTrack forces so the new title is picked up. A position
        // of -1 shows "0:00", and a playing track starts the one-second progress polling.
        if (audioService != null && isPlayingThisPlaylist()) {
            // Set the track info view
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    // Shows the pause button while this playlist is playing, otherwise the play button
    private void updatePlaybackButtons(boolean playing) {
        // Play and pause swap visibility, so exactly one shows when both exist. A playing service
        // on another playlist still shows play here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // syncPlaylist method
    private void syncPlaylist() {
        // Lines the activity's playlist up with the service's copy and then installs it in the
        // service. An unequal playlist that does not match leaves the method early, so the service
        // keeps its own. For a match, the current index is taken from the service's track: if the
        // service's index is -1 or points at a different item, its current item is looked up by
        // identity and then by uri, and an index outside the list is ignored.
        Playlist serviceCopy;
        int position;

        if (audioService != null && playlist != null) {
            if ((serviceCopy = audioService.getPlaylist()) != null) {
                // Playlist.prepare() is called before the comparison.
                Playlist.prepare();
                if (!serviceCopy.equals(playlist)) {
                    if (!serviceCopy.matches(playlist)) {
                        return;
                    }
                    // If the service's current track differs from the one at its current index,
                    // find the service's current track in this playlist.
                    position = serviceCopy.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(serviceCopy.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = playlist.indexOf(currentItem);
                            if (position == -1) {
                                position = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                // Runs whenever the service has a playlist, even when the two were equal, so the
                // local copy always shows the service's playback state.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. Auto-play follows: an
     * explicit AutoPlayTrack wins over the first track. The test reads as isStopped() ||
     * (isPaused() && !samePlaylist), so a service paused on this same playlist is left paused.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177045));
        }
        else {
            PlaylistAdapter tempAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (tempAdapter != null) {
                tempAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    // autoPlayTrack is cleared whether or not the track started, so it is tried
                    // once.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // getEventName method
    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the text inside the listening_to format. Title "Song", artist "Band" and year "1999"
     * with no album give "Song (Band, 1999)"; a title alone gives "Song". A remote item gets its
     * uri appended after a space, and a blank title falls back to the uri alone.
     */
    private String getShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    shareText = title + " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) shareText += ", " + album;
                        if (hasYear) shareText += ", " + year;
                    }
                    else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) shareText += ", " + year;
                    }
                    else if (hasYear) shareText += year;
                    shareText += ")";
                }
                else {
                    shareText = title;
                }
                if (item.isRemote()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    // Playlist interface for ItemClickListener and ContextMenuListener
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; other positions go straight to playTrack.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group is one of the
        // CONTEXT_MENU_GROUP constants, which onContextItemSelected reads back. Invalid positions
        // produce an empty menu.
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is also hidden on devices without phone service, matching the
            // check in setTrackAsSound.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none. It is consumed once
     * by refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // AudioService; the get() may return null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the UI if necessary (e.g., to restore the SeekBar progress position)
            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.stop();
                }
            }

            // Hand the playlist to the service, or take over the service's copy, then auto-play if requested
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this playlist with auto-play off. A matching non-empty
                // one is adopted instead, so the activity and the service then share one object
                // and its current track.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter tempAdapter;
                    if ((tempAdapter = (PlaylistAdapter)recyclerView.getAdapter()) != null) {
                        tempAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Same auto-play rule as refreshPlaylistView. Whichever of the two runs with both
                // playlist and service present consumes the pending request.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Auto-play the first track
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept as it was, so later calls still reach the old object until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // After binding, the cache is pointed at the shared audio_cache.dat, this activity's
            // own cache file is merged into it and deleted, and then the cache states are
            // reconciled in the background.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177045_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceLoadTask = null;
        }
    };

    /**
     * Sets the mode on both the activity's and the service's playlist objects, which may be the
     * same object, then stores it under PLAYLIST_MODE. A null or empty text shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notificationText) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getAppPreferences();
        SharedPreferences.Editor prefsEditor;
        if (prefs != null && (prefsEditor = prefs.edit()) != null) {
            prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
            prefsEditor.commit();
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * The service is updated through setRepeatMode rather than by editing its playlist directly,
     * and the choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        SharedPreferences.Editor prefsEditor;
        if (prefs != null && (prefsEditor = prefs.edit()) != null) {
            prefsEditor.putString("REPEAT_MODE", repeatMode.name());
            prefsEditor.commit();
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Reusing one toast means a second toggle within the short display time replaces the message.
     */
    private void showToast(String notificationText) {
        if (notificationText != null && notificationText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(notificationText);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        Intent intent;
        if (id == R.id.play) {
            // Play button clicked. If an audio service exists, start it playing.
            if (audioService != null) {
                // The activity's playlist is handed to the service before each play, and playback
                // starts at its current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", startTrackIndex);
                intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause button clicked. If an audio service exists, pause the service.
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            // Stop button clicked. If an audio service exists, stop the service.
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Playlist control buttons
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else {
                    playlist.previous();
                    RecyclerView.Adapter tempAdapter;
                    if ((tempAdapter = recyclerView.getAdapter()) != null) {
                        tempAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter tempAdapter;
                    if ((tempAdapter = recyclerView.getAdapter()) != null) {
                        tempAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE using the resolved mode, so a null mode
            // counts as not SEQUENTIAL and switches to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the switch
            // sees OFF and selects ONE_TRACK, which still reaches the service and the preferences.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id;
        AudioItem contextItem;
        Intent intent = null;
        boolean cancelMode;

        // The item id is the track position placed there by onCreateItemContextMenu.
        if ((id = menuItem.getItemId()) != -1) {
            switch (menuItem.getGroupId()) {
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    // Get the content associated with this track, and display in an alert dialog
                    if (playlist != null) {
                        contextItem = playlist.getItem(id);
                        if (contextItem != null) {
                            // Only records the track; showing the progress dialog calls
                            // onPrepareDialog, which starts the actual fetch.
                            pendingTrackItem = contextItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    // The write-settings grant is checked before the storage permission, so a
                    // track may go through two prompts before the sound is set.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_RESULT_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RESULT_RINGTONE, id);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_RESULT_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RESULT_NOTIFICATION, id);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_RESULT_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RESULT_ALARM, id);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null && (contextItem = playlist.getItem(id)) != null) {
                            String shareText = getShareText(contextItem);
                            // Falls back to the station name when the built text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, regionCode));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_INTENT: {
                    // Download the track, then play it
                    if (playlist != null) {
                        contextItem = playlist.getItem(id);
                        // Only downloadable, non-stream tracks qualify. The download carries a
                        // PendingIntent that later asks AudioService to play this track index on
                        // this playlist, together with a second PendingIntent that reloads the
                        // playlist file through the manager.
                        if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isStream()) {
                            cancelMode = false;
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // the platform treats PendingIntents with equal intents and equal
                            // request codes as one and the same.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = contextItem.title;
                            Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177045_PlaylistManager.getPreferencesPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio177045_PlaylistManager.createLoadIntent(this, "Radio177045_playlist.json");
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (autoPlayIntent != null) {
                                // A bound cache service downloads directly; otherwise an explicit
                                // DOWNLOAD intent with the same autoplay data starts the cache
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(contextItem.uri, cancelMode, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", contextItem.uri);
                                    downloadIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        contextItem = playlist.getItem(id);
                        if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(contextItem.uri);
                            } else {
                                // Only built here; like the pause, stop and delete intents it is
                                // started once after the switch.
                                intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", contextItem.uri);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_CANCEL: {
                    if (playlist != null && audioCacheService != null) {
                        contextItem = playlist.getItem(id);
                        if (contextItem != null) {
                            audioCacheService.cancelDownload(contextItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY_INTENT:
                case CONTEXT_MENU_GROUP_PLAY: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY_PAUSE: {
                    // Acts only when the service is on this playlist and the chosen row is the
                    // current track; any other row is silently ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_MARK_AS_PLAYED: {
                    if (audioService != null && playlist != null) {
                        boolean updateView = false;
                        // For the current track the player is reset as well. For any other track,
                        // saved progress is set to 0 only when the cache service is bound, and
                        // without it nothing changes and the list is not redrawn.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if ((audioCacheService != null)) {
                                audioCacheService.updateProgress(playlist.getUri(id), 0);
                            }
                            updateView = true;
                        }
                        else if ((audioCacheService != null)) {
                            audioCacheService.updateProgress(playlist.getUri(id), 0);
                            updateView = true;
                        }
                        if (updateView) {
                            RecyclerView.Adapter tempAdapter;
                            if ((tempAdapter = recyclerView.getAdapter()) != null) {
                                tempAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_DELETE: {
                    // If the track exists in the cache, delete it
                    if (playlist != null && (contextItem = playlist.getItem(id)) != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", contextItem.uri);
                        }
                        else audioCacheService.deleteCachedFile(contextItem.uri);
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }

            // Groups that assign intent leave the startService to this point, and every handled
            // group returns true.
            if (intent != null) {
                startService(intent);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * statusText is updated even when no title view exists, so the text still survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    // Colors the playback controls from the toolbar theme, or with the given color
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    // BlinkTimer Runnable
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress UI Updater Runnable
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
            }
            else if (seekBar == null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Every broadcast is ignored unless the service is on this playlist, so playback of another
     * list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            String stateName;
            int position;
            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException when the state extra is missing or
                // unknown. Playing hands the title and time to updateNowPlayingUi, Paused stops
                // the blink, and each state change redraws the list so rows can show the new
                // state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        // Notify the UI
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlaybackButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Reset the seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlaybackButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is blanked, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlaybackButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        // Notify the UI
                        updatePlaybackButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Update the list items
                RecyclerView.Adapter tempAdapter;
                if ((tempAdapter = recyclerView.getAdapter()) != null) {
                    tempAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                // Notify the UI
                if (seekBar != null) {
                    position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title
                String trackTitle = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while stopped is
                // blanked, matching the Stopped case above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    // Set ringtone method
    private void setTrackAsSound(int position, int ringToneType) {

        if (isExternalStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) item = playlist.getItem(position);
                else item = null;

                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringToneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && ringToneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                            setRingtoneIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", ringToneType);

                            // Start the service
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringToneType)), Toast.LENGTH_LONG).show();
        }
    }

    // getSoundTypeName method
    private String getSoundTypeName(int ringToneType) {
        int id = 0;

        switch (ringToneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringToneType));
            }
        }
        return getString(id);
    }

    // playTrack method
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter tempAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = tempAdapter != null ? (AudioItem)tempAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, told apart by which; Back or touching outside goes
     * to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        boolean processed = false;

        // The shuffle cases leave processed false, so super.onOptionsItemSelected also sees them.
        // Repeat choices count as handled only when a playlist exists.
        switch (option.getItemId()) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                String currentText;
                // While the service has a track, the share text is built from the service's
                // current title and uri; otherwise from this playlist's current item; if both
                // yield nothing, from the station name.
                boolean nowPlaying = audioService != null && audioService.hasTrack();

                if (nowPlaying) {
                    if ((currentText = audioService.getCurrentTitle()) != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    shareText = getShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, regionCode));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                processed = true;
                break;
            }
        }
        return processed || super.onOptionsItemSelected(option);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show or hide the "share" toolbar option, depending on whether sharing is enabled
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // Hide/show the refresh button
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh); // Save a reference to the refresh menu item for the refresh indicator
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Dialog IDs
    private static final int DIALOG_TEXT = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_INTENT = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_INTENT = 15;
    private static final int CONTEXT_MENU_GROUP_PLAY_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_MARK_AS_PLAYED = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
     * before every showing. trackInfoView is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog pd;

        switch (id) {
            case DIALOG_TEXT: {
                LayoutInflater mInflater = LayoutInflater.from(this);
                trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                             public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear showingTrackInfo, so it is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                dialog = pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // If the dialog is cancelled, cancel the track info task
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancels the running fetch only if there is one; removeDialog drops the
                        // managed dialog, so the next show builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Preparing the progress dialog starts the fetch for pendingTrackItem, which is why a pending
     * item restored in onCreate restarts its fetch. Streams use RemoteTrackInfoTask unless the
     * page was marked unreadable, assets have their tags read from the file, and any other track
     * is read from its uri.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isStream()) {
                        if (isNewHtml(pendingTrackItem.uri)) {
                            AudioItem item = pendingTrackItem;
                            pendingTrackItem = item;
                            RemoteResultListener resultListener = new RemoteResultListener(this, item);
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(resultListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(pendingTrackItem, StreamInfo.empty());
                        }
                    }
                    else {
                        AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        TrackInfoResultListener resultListener = new TrackInfoResultListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(resultListener);
                            trackInfoTask = assetTask;

                            String filepath;
                            try {
                                String filename = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Folder "Radio" with uri "a.mp3" opens "Radio/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    // Specify the full relative path of the asset with the folder name
                                    filepath = audioFolder + "/" + filename;
                                }
                                else {
                                    // The filename is the full relative path of the asset
                                    filepath = filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new PostErrorRunnable(this, item));
                                }
                            }
                        }
                        else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(resultListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
            }
            case DIALOG_TEXT: {
                // Each section (artist, album, year, stream status and description) is shown with
                // its heading and divider when it has text and hidden otherwise; a missing title
                // shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView;
                    if ((titleView = (TextView)trackInfoView.findViewById(R.id.title_text)) != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scroll the TextView to the initial position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descTextView != null) descTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running track info task so it no longer holds this activity, and drops the
        // service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and the current track each time the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // On return from the background, an expandable playlist is refreshed: an EXPANDED status
        // leads to a new expansion, and a SAVED status to a reload within the 24-hour window.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177045_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(FRESH_PLAYLIST_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored value is saved.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // serviceBinding is set before bindService, so a second onStart before onServiceConnected
        // does not bind again. The receivers are registered only when their fields are null,
        // matching onStop, which clears them. updateNowPlayingUi runs at the end, but does nothing
        // until the service connects.
        super.onStart();
        streamType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.melbourne.Radio177045.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio177045_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled before the cache service is unbound because its loop
        // reads audioCacheService on each pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The view references are dropped so they are looked up again after a restart, and the
        // spinner is cleared because its menu item may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Returns true when there is no TelephonyManager at all; false only when one reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Brings the cache state of every playlist track in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThis = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and is left as it is when the service is
                            // stopped.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only the file checks run; player states are left
                    // untouched.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when some entry changed and the task was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter tempAdapter = recyclerView.getAdapter();
                if (tempAdapter != null) {
                    tempAdapter.notifyDataSetChanged();
                }
            }
        }
    }


}
