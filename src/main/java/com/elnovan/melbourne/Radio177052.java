/*
 * Drives a radio playlist screen: it lists the tracks in a RecyclerView, sends play, pause, stop
 * and row selections to a bound AudioService as intents, and redraws its controls from the local
 * broadcasts that service sends back. onCreate builds the controls and either builds the playlist
 * from resource arrays or asks Radio177052_PlaylistManager to load or expand it. onStart binds the
 * audio and cache services and registers three receivers; onStop saves the playlist, unbinds the
 * services and unregisters the receivers. The playlist field is shared with the service: when both
 * hold matching playlists the activity adopts the service's instance, and manager broadcasts
 * replace it while keeping the repeat and shuffle modes. Track details are fetched by a background
 * task behind a progress dialog and then shown in a second dialog, and a CacheSyncTask brings
 * cache entries in line with the files on disk and with the service's playback state.
 */
package com.elnovan.melbourne;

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
import android.support.v4.view.MenuItemCompat;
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
 * Handles its own transport-button clicks and also receives row clicks and row context-menu
 * requests, because refreshList passes this activity to the PlaylistAdapter as both listeners.
 */
public class Radio177052 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Swatch colour from onToolbarSwatchReady, which also paints it onto the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * True from the bindService call until onStop unbinds, so a repeated onStart or playTrack does
     * not bind the audio service a second time while a connection is still pending.
     */
    private boolean serviceBinding;
    /**
     * Remembers a request to show the refresh spinner that arrived before the refresh menu item
     * existed; onCreateOptionsMenu applies it once the item has been inflated. It is saved in the
     * instance state so the request survives recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only where the
     * playlist is expandable, so a playlist built from fixed resources shows no refresh action.
     */
    private boolean needRefreshAction;
    /**
     * Set from Playlist.isExpandable on a fresh start and restored from the bundle afterwards. It
     * gates the save in onStop and the reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set true by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or NONE. Whichever of
     * refreshList and onServiceConnected first has both a playlist and a service consumes it and
     * resets it to NONE, so it plays at most once.
     */
    private int autoPlayTrack = NONE;
    /**
     * Address of a stream whose metadata page could not be used. It is written from the metadata
     * listener's error callback and read by shouldFetchMetadata on the main thread, so it is
     * volatile to keep the write visible across threads.
     */
    volatile String lastTrackHtml;

    //----------------------------------------------------------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------------------------------------------------------

    private static final int NONE = -1;

    /**
     * IDs for the managed dialogs built in onCreateDialog; RETRIEVING_TRACK_INFO_DIALOG runs the
     * lookup and TRACK_INFO_DIALOG shows its result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int RETRIEVING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to recognise the
     * return from that screen.
     */
    private static final int RESULT_WRITE_SETTINGS = 50;
    /**
     * Sent with every play or start intent and assigned to audioService.playerType, so the service
     * knows which kind of player issued the command.
     */
    private static final int RADIO_PLAYER_TYPE = 3;
    /**
     * 86,400,000 ms, i.e. 24 hours, passed to the playlist manager as the maximum age of a saved
     * playlist file.
     */
    private static final long OLD_ENOUGH_TIMEOUT_MILLISECS = 86400000L;

    /**
     * Context-menu group IDs. Each menu item's group selects the action in onContextItemSelected,
     * and its item ID carries the row position. onCreateItemContextMenu adds only the track-info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_GROUP = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_GROUP = 6;
    private static final int AUDIO_CONTEXT_MENU_PLAY_GROUP = 11;
    private static final int AUDIO_CONTEXT_MENU_QUEUE_DOWNLOAD_GROUP = 12;
    private static final int AUDIO_CONTEXT_MENU_DEQUEUE_DOWNLOAD_GROUP = 13;
    private static final int AUDIO_CONTEXT_MENU_SELECT_GROUP = 14;
    private static final int AUDIO_CONTEXT_MENU_SELECT_ALT_GROUP = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP_GROUP = 17;
    private static final int AUDIO_CONTEXT_MENU_REMOVE_GROUP = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE_DOWNLOAD_GROUP = 19;

    /**
     * One JSON file name shared by load, expand and save requests, so all three work on the same
     * saved playlist.
     */
    private static final String PLAYLIST_FILE = "Radio177052_playlist.json";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same strings.
     */
    private static final String  START_PROGRESS_WHEN_ACTION_READY_TAG = "StartProgressWhenActionReady";
    private static final String    NEED_REFRESH_ACTION_TAG = "NeedRefreshAction";
    private static final String      PLAYLISTISEXPANDABLE_TAG = "PlaylistIsExpandable";

//----------------------------------------------------------------------------------------------------------------------------------------------
// Radio-specific Members
//----------------------------------------------------------------------------------------------------------------------------------------------

    int fallbackName = NONE;

    /**
     * Pending ringtone request kept across the permission dialogs and screens. The request code 1,
     * 2 or 3 selects ringtone, notification or alarm, and the setting code is the playlist
     * position. Both return to NONE once the request is carried out or refused.
     */
    private int permissionRequestCode = NONE;
    private int permissionSettingCode = NONE;
    /**
     * Last text put into the title view. setTrackTitle keeps it even when the view is missing, so
     * it can be saved and restored, and the receiver compares it with the no_track string.
     */
    private String statusText;
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * Content of the track-info dialog, filled by the lookup callbacks and saved across
     * recreation. trackInfoScrollY is the description's scroll offset, restored after layout.
     */
    int      trackInfoScrollY;
    String         trackTitle;
    String         trackAlbum;
    String        trackArtist;
    String          trackYear;
    String      trackShoutcast;
    String   trackDescription;
    /**
     * Track whose details are being fetched, and the task doing it. Both are cleared when the
     * lookup ends or the progress dialog is cancelled; pendingTrack is saved so that a recreated
     * progress dialog restarts the lookup.
     */
    AudioItem   pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

//----------------------------------------------------------------------------------------------------------------------------------------------
// Media Members
//----------------------------------------------------------------------------------------------------------------------------------------------

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Playlist shown in the list. It can be replaced by the service's matching instance on
     * connection and by the manager's playlist after loading or expanding.
     */
    private Playlist playlist;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing behind the old one.
     */
    private Toast toast = null;
    /**
     * Tint colours, white with alpha 0xDF until applyToolbarColor resolves them from the theme or
     * the swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Cache reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Connection flags set in the ServiceConnection callbacks and cleared on unbinding in onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * True while the track-info dialog is meant to be open; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Gate the context-menu entries; onCreateItemContextMenu adds an entry and
     * onContextItemSelected acts on it only when the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAvailable = true;
    /**
     * Visibility the blinker applies to the time view on its next tick; it flips every tick.
     */
    private boolean trackInfoBlinkVisible = false;

    /**
     * Service instance taken from the binder's serviceReference in onServiceConnected; it stays
     * set after a disconnect and is cleared only in onDestroy.
     */
    private AudioService audioService;

    private AudioCacheService cacheService;
    /**
     * Refresh action from the options menu, or null when the menu has not been built or the item
     * was removed.
     */
    private MenuItem refreshItem;
    /**
     * Local receivers, created and registered in onStart and unregistered and nulled in onStop;
     * the null check keeps each from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheLoader cacheCallback;

    //----------------------------------------------------------------------------------------------------------------------------------------------
    // abstract parent class methods
    //----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio177052_activity_title);
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------
    // Statics
    //----------------------------------------------------------------------------------------------------------------------------------------------

    private static AndromoActivity.ParentChecker materialChecker
            = new AndromoActivity.ParentChecker();

    private static boolean flagEnabled = true;

    /**
     * Created with the activity, on the main thread, so lookup callbacks that may arrive on other
     * threads post their dialog work back onto the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = NONE;

    /**
     * True only for a fresh launch that did not come from a notification. It allows one automatic
     * start of track 0 and is then cleared.
     */
    private boolean shouldAutoPlay;

//----------------------------------------------------------------------------------------------------------------------------------------------
// Lifecycle methods
//----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Used to register the three receivers in onStart; the audio, ringtone and playlist
        // manager results all arrive as local broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177052_activity_title);

        // Swaps the radio controls layout into the stub. An inflated ID of NONE (-1, View.NO_ID)
        // lets the inflated root keep the ID from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(NONE);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        //Defines Button Interfaces and button actions.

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

        //----------------------------------------------------------------------------------------------------------------------------------------------
        // Create the RecyclerView layout
        //----------------------------------------------------------------------------------------------------------------------------------------------

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip remeasuring
        // when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager
                = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fallback station used by the share text when no track or service title is available.
        if (fallbackName == NONE) {
            fallbackName = StationNames.getDefaultId(this);
        }

        // Becomes true when a restored state had the info dialog open or a lookup in progress. In
        // that case the load request below asks for a maximum age of 0 instead of 24 hours.
        boolean dataReady;
        if (savedInstanceState != null) {
            dataReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dataReady;
            // Restores the remembered unusable metadata address, so a recreated activity does not
            // fetch that page again.
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                dataReady = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view, since a recreated view starts
            // empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_TAG);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLISTISEXPANDABLE_TAG);
        }
        else {
            dataReady = false;
        }

        Intent intent = getIntent();
        boolean isNotification = false;
        if (intent != null) {
            // Explicit track to play when opened with "AutoPlayTrack"; a "fromNotification" launch
            // suppresses the automatic start of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", NONE);
            isNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = (savedInstanceState == null) && !isNotification;

        //----------------------------------------------------------------------------------------------------------------------------------------------
        // Check if we should load the static playlist, download metadata, or wait for expansion
        //----------------------------------------------------------------------------------------------------------------------------------------------

        if (!Radio177052_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists are read from the saved JSON through the manager; the result
            // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
            // expandPlaylist. For example, a fresh start passes 24 hours, while a restore with the
            // info dialog open passes 0.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177052_track_types, R.array.Radio177052_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !dataReady ? OLD_ENOUGH_TIMEOUT_MILLISECS : 0L);
            }
            else
            {
                // Fixed playlist built directly from the four resource arrays and the asset
                // folder. The ID is the class name, and refreshList then attaches the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177052/radio_playlist_629043_504518_177052";
                builder = builder.withResources(this, R.array.Radio177052_track_files,
                        R.array.Radio177052_track_titles,
                        R.array.Radio177052_track_descriptions,
                        R.array.Radio177052_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are computed here; on recreation they already came from
            // the bundle, so they are left alone.
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this, R.array.Radio177052_track_types, R.array.Radio177052_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner, or records the request until the menu exists, while an
            // expansion is running.
            if (Radio177052_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // NONE makes applyToolbarColor take the text colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(NONE);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // The info dialog is only a view plus OK. Both dismissal paths clear showingTrackInfo
            // so the dialog is not filled again after recreation.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                            showingTrackInfo = false;
                    }
                }).create();
                break;
            // Indeterminate spinner shown while details are fetched. Cancelling it stops the task
            // and drops the pending track, and removeDialog discards the instance so the next show
            // builds it afresh.
            case RETRIEVING_TRACK_INFO_DIALOG:
                ProgressDialog retrievingDialog = new ProgressDialog(this);
                dialog = retrievingDialog;
                retrievingDialog.setMessage(getString(R.string.getting_track_info));
                retrievingDialog.setIndeterminate(true);
                retrievingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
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

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each optional field (artist, album, year, stream status, description) shows its heading,
        // separator and text only when non-empty; otherwise all three are hidden. An empty title
        // falls back to track_has_no_title.
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the dialog has not been laid out yet;
                        // scrolling now would be clamped to zero. It restores the offset saved in
                        // onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == RETRIEVING_TRACK_INFO_DIALOG)
        {
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                if (track.type.isStream())
                {
                    // Streams are shown with metadata from RemoteTrackInfoTask. When the lookup is
                    // skipped, the dialog opens at once with empty metadata.
                    if (shouldFetchMetadata(track.uri))
                    {
                        // pendingTrack stays set while the task runs so it can be saved;
                        // postTrackInfo clears it when a result arrives.
                        pendingTrack = track;
                        RemoteTrackInfoTask.ResultListener metadataListener = new RemoteTrackInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(StreamInfo metadata)
                            {
                                postTrackInfo(track, metadata);
                            }

                            // A page that came but can't be read is remembered, so it is not fetched again.
                            @Override
                            public void onError(String uri, int code)
                            {
                                if (code != -2)
                                {
                                    lastTrackHtml = uri;
                                }
                            }
                        };
                        RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(metadataListener);
                        pendingTask = metadataTask;
                        // The fetch runs off the main thread; the result reaches the UI through
                        // postTrackInfo and mainHandler.
                        metadataTask.execute(new String[]{track.uri});
                        return;
                    }
                    postTrackInfo(track, StreamInfo.empty());
                    return;
                }
                // Non-stream tracks use a TrackInfoCallback. It clears the pending state first and
                // then does its view work on the main thread.
                pendingTrack = track;
                TrackInfoCallback infoListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        pendingTask = null;
                        pendingTrack = null;
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
                                // A missing or empty tag title falls back to the playlist title.
                                // Album, artist and year are null when no info came back, which
                                // hides those sections; the description always comes from the
                                // playlist entry.
                                trackTitle = (info != null) && (info.title != null) && (info.title.length() > 0) ? info.title : track.title;
                                trackAlbum = info != null ? info.album : null;
                                trackArtist = info != null ? info.artist : null;
                                trackYear = info != null ? info.year : null;
                                trackShoutcast = "";
                                trackDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        });
                    }
                };
                // Asset tracks are read from the APK through a file descriptor. Other non-stream
                // tracks go through StreamTrackInfoTask.
                if (track.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                    pendingTask = assetTask;
                    try
                    {
                        // The asset path is the playlist folder plus "/" plus the track URI, e.g.
                        // folder "a/b" with "x.mp3" gives "a/b/x.mp3"; with a null or empty folder
                        // the URI is used alone. openFd throws IOException for a missing or
                        // compressed asset.
                        String fileName = track.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // On failure the dialog still opens, with only the playlist title and
                        // description, because fillTrackInfo with null metadata leaves the other
                        // fields empty.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
                                    fillTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remaining non-stream tracks are read by address through StreamTrackInfoTask.
                StreamTrackInfoTask urlTask = new StreamTrackInfoTask(infoListener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }
            // Without a pending track there is nothing to look up, so the spinner is removed on
            // the next loop pass instead of during the show that is in progress.
            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon when sharing is available;
        // otherwise it is removed from the menu.
        if (shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while the refresh action is wanted, and a spinner request
        // recorded before the menu existed is applied now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // Stops any running details lookup and drops the track and service references, so the
        // lookup callbacks cannot open dialogs on a destroyed activity through this task.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is brought up to date: an EXPANDED status
        // re-expands it, and a SAVED status reloads the saved file if it is younger than 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177052_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(OLD_ENOUGH_TIMEOUT_MILLISECS);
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
    public void onStart() {
        super.onStart();

        // Playback mode is read again on each start, so a change made on another screen takes
        // effect here.
        streamMode = PodcastPreferences.getPlaybackMode(this);

        // Binding with the START action and the radio player type creates the service if needed;
        // the connection callbacks then sync the playlist and run any auto-play.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service on each start while unbound; onServiceConnected then starts the
        // CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts, and ignores them unless the service is playing this screen's playlist.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Redraws from the service's state if it is already bound; until then it returns at once,
        // and onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are written to the activity's own preferences, and
        // restoreListPosition reads the position back.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The track under lookup is saved only while a lookup is pending; onCreate reads it back
        // and onPrepareDialog restarts the fetch.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastTrackHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the dialog is shown; otherwise
        // the stored value is kept, if there is one.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_TAG, startProgressOnReady);
        outState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefreshAction);
        outState.putBoolean(PLAYLISTISEXPANDABLE_TAG, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persists an expandable playlist unless the manager is already saving or expanding, where
        // a second save could race with it.
        if (   (playlistExpandable)
                &&  (!Radio177052_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        // Cancels the cache task before unbinding, since its loop reads the cache service and the
        // playlist through the activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes setTrackTitle and updateNowPlaying look them up again; a null
        // trackTitleView also makes updateNowPlaying rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and the blinking, and leaves the time text visible while the screen is
        // stopped.
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: if permission is now granted and a request is
        // pending, the storage permission step follows; otherwise the pending request is dropped.
        if (requestCode == RESULT_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != NONE) && (permissionSettingCode != NONE))
                {
                    setRingtoneWithPermission(permissionRequestCode, permissionSettingCode);
                }
            }
            else
            {
                permissionRequestCode = NONE;
                permissionSettingCode = NONE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 match those given by onContextItemSelected and map to ringtone,
        // notification and alarm. The setting code is the playlist position, and both codes are
        // reset whatever the outcome.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionSettingCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionSettingCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionSettingCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = NONE;
        permissionSettingCode = NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

//----------------------------------------------------------------------------------------------------------------------------------------------
// OnClickListener methods (toolbar buttons)
//----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                // Hands this playlist to the service before playing, so the service plays this
                // screen's tracks from the current index (0 with no playlist).
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                        intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // While the service is playing this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes, applies the new mode to both
                    // playlists, stores it and shows a toast.
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the cycle
                    // starts as if the mode were OFF.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------------------
// ItemClickListener methods (playlist item click)
//----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position yields no menu at all. Otherwise each item carries the row position
        // as its ID so onContextItemSelected can recover the track.
        if ((playlist == null) || (!playlist.isValidIndex(position)))
        {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            menu.add(AUDIO_CONTEXT_MENU_TRACK_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with a phone radio, matching the check setRingtone
        // makes.
        if ((ringtoneAllowed) && (isPhoneAvailable()))
        {
            menu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(AUDIO_CONTEXT_MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------------------
// Utility methods
//----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable()
    {
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int swatchTitleRGB) {
        // A real swatch also becomes the background of the controls; the title colour is applied
        // either way, and NONE falls back to the theme.
        if (swatchRGB != NONE) {
            toolbarColor = swatchRGB;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (    (layout != null)) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTitleRGB);
    }

//----------------------------------------------------------------------------------------------------------------------------------------------
// Radio-specific items
//----------------------------------------------------------------------------------------------------------------------------------------------

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Points the cache service at the shared cache file and merges this screen's own cache
            // file into it before the sync task reads the entries.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio177052_cache.dat");
            // The task reads the activity's playlist and services through its radio field, so that
            // field is set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio177052.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and callback are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Runs after the bind from onStart or playTrack. It refreshes the title and timer,
            // resumes blinking if this playlist is paused, and then reconciles playlists.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if (   (audioService != null)
                    && (isPlayingCurrentPlaylist())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist with auto-play off. A service holding a
                // matching playlist keeps its own instance, which the activity and adapter adopt
                // so both share one current index and state.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Same rule as refreshList: play only when the service is stopped, or paused on a
                // different playlist. For example, paused on this playlist → nothing plays;
                // playing anything → nothing plays. The explicit track outranks the automatic
                // start of track 0, and both flags are consumed.
                boolean same = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = NONE;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay) {
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

//----------------------------------------------------------------------------------------------------------------------------------------------
// Receiver classes
//----------------------------------------------------------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are dropped unless the service is playing this screen's playlist, so
            // another screen's playback does not change these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the pause button, stops blinking and resets progress to 0:00
                    // while the title comes from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play. The title is blanked unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, so per-row playing indicators follow the
                // service.
                RecyclerView.Adapter adapter  = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek bar is updated only when it exists; the time text is updated either
                    // way.
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }
                else
                {
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }
            }
            else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty text that arrives while
                // the service is stopped is blanked, unless the title already shows no_track.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ( (audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (! statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a broadcast without a message is ignored.
                String text = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }

    }

    // Listens for SetRingtoneService notification of completion
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Listens for PlaylistManager notification of completion
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Captured before the playlist field is replaced below, because matches compares
                // against the old playlist. True when the service has no playlist yet or already
                // holds this screen's playlist; only then is the new one pushed to the service at
                // the end.
                boolean wasPlaying = (audioService != null) && (( (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist) )));
                // The old playlist's repeat and shuffle modes are carried over to the loaded
                // playlist so a reload does not reset the user's choices.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio177052_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist == null)
                {
                    return;
                }
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // The service's current track is marked in the new playlist, then the list is
                // rebuilt and the playlist is saved again through the manager.
                syncServicePlaylist(playlist);

                refreshList();
                savePlaylist();

                if (wasPlaying)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                }

                // Redraws the title and timer from the service, and resumes blinking if this
                // playlist is paused.
                updateNowPlaying();

                if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    startBlinking();
                }
            }
            else if ("com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as the load path, without a save here: the expand request
                // already asks the manager to save after expanding. The spinner stops even when no
                // playlist came back.
                boolean wasPlaying = (audioService != null) && (( (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist) )));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio177052_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.elnovan.melbourne.Radio177052.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

//----------------------------------------------------------------------------------------------------------------------------------------------
// Utility methods
//----------------------------------------------------------------------------------------------------------------------------------------------

    private String describeTrack(AudioItem track) {
        // Builds "title (album, artist, year)" from the non-empty parts, e.g. "Morning", "Live",
        // "", "2001" → "Morning (Live, 2001)"; remote tracks add a space and the URI. With no
        // title the URI alone is used, and the text is wrapped in the listening_to string.
        String text = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += (", " + artist);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                String uri = track.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void applyToolbarColor(int c) {
        // NONE means "use the toolbar theme's text colour". If the theme attribute does not
        // resolve, primaryColor keeps its previous value.
        if (c == NONE) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = c;
            }
        }
        else {
            primaryColor = c;
        }

        // The accent falls back to the primary colour when the theme cannot be resolved.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings permission, so writing counts as
        // allowed.
        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Only the three RingtoneManager types above are valid; any other throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneAvailable()
    {
        // With no telephony service the device counts as a phone; otherwise it needs a phone type
        // other than NONE.
        boolean available = true;
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyService != null)
        {
            available = telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return available;
    }

    private SharedPreferences getAudioPreferences()
    {
        // Named preferences file that holds the stored shuffle and repeat modes.
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Mode precedence is the screen's playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode is applied to both the screen's and the service's playlists, which can be
        // separate instances, and then stored as PLAYLIST_MODE. commit writes synchronously.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Repeat goes through the service's setter, is set on the screen's playlist and is stored
        // as REPEAT_MODE.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    // Hands a new playlist to the audio service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // At the call sites the playlist field already equals newPlaylist. If the service
                // already holds it, no index fix is needed; a service playlist that matches
                // neither is left untouched and the service keeps it.
                if (!servicePlaylist.equals((Object) playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's index is kept if its item is the one the service is
                    // playing. Otherwise the playing item is looked up in the new playlist, and an
                    // index valid there becomes current. For example, index 3 with the same item
                    // at 3 sets 3 on the new playlist.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if ((playlistIndex == NONE)
                            || (!AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            // Try to find a match either by identity or URI.
                            playlistIndex = newPlaylist.indexOf(audioItem);
                            if (playlistIndex == NONE)
                            {
                                playlistIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            playlistIndex = NONE;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex))
                    {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // False with no cache service or an empty name; otherwise the file at the cache service's
        // path must exist.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Skips metadata lookups for a stream whose page was already found unusable
    private boolean shouldFetchMetadata(String address)
    {
        // Fetches unless the address is null or is the one recorded as unusable.
        return (address != null) && !address.equals(lastTrackHtml);
    }

    private void postTrackInfo(final AudioItem track, final StreamInfo metadata)
    {
        // The pending state is cleared at once, possibly on the task's thread, while the dialog
        // swap is posted to the main thread.
        pendingTask = null;
        pendingTrack = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
                    fillTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    shouldFetchMetadata(track.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem track, StreamInfo metadata)
    {
        String shoutcastText;
        // Compared by reference, so only the StreamInfo.empty() instance counts as no metadata. A
        // non-empty song title is appended after a blank line, and the status text lists online
        // state, current and unique listeners, peak, maximum and bitrate.
        if ((metadata != null) && (metadata != StreamInfo.empty()))
        {
            String newline = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0 ? track.title + newline + newline + metadata.getSongTitle() : track.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackTitle = track.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Streams have no artist, album or year, so these are emptied and onPrepareDialog hides
        // those sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = track.description;
    }

    private void setRingtone(int position, int ringtoneType)
    {
        // External storage, a valid non-stream track and, for ringtones, a phone are required;
        // each failure shows its own toast. The work itself goes to SetRingtoneService with the
        // item, folder and type.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem track = null;
            if (playlist.isValidIndex(position))
            {
                track = playlist.getItem(position);
            }
            if (track != null)
            {
                if (track.type.isStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if ((! isPhoneAvailable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", track);
                ringtoneIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setRingtoneWithPermission(int requestCode, int settingCode)
    {
        // The codes are stored first because the rationale dialog and the permission result arrive
        // later and read them from these fields.
        permissionRequestCode = requestCode;
        permissionSettingCode = settingCode;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showDialogWithCancel(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = NONE;
                                permissionSettingCode = NONE;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the stored code so onRequestPermissionsResult maps
                                // it back to the sound type.
                                ActivityCompat.requestPermissions(Radio177052.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = NONE;
                                permissionSettingCode = NONE;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = NONE;
                        permissionSettingCode = NONE;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Storage is already granted, so the sound is set now and the pending request is
            // cleared.
            switch (requestCode)
            {
                case 1:
                    setRingtone(settingCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(settingCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(settingCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = NONE;
            permissionSettingCode = NONE;
        }
    }

    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The index is set on the playlist but the track comes from the adapter; both must
            // agree on positions.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter == null ? null : (AudioItem) adapter.getItem(position);
        if ((track != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view makes updateNowPlaying rewrite the title for the new track.
            trackTitleView = null;
            // After a disconnect the stale service reference is still used to send play, and the
            // activity rebinds with the same intent; onServiceConnected then does the redraw.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void loadPlaylist(long timeoutMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; tracks saved longer ago
        // than timeoutMillis are meant to be refreshed.
        Intent intent = new Intent("com.elnovan.melbourne.Radio177052.PlaylistManager.action.LOAD", null, this, Radio177052_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177052.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177052_PlaylistManager.class);

        // Seeds the manager with an empty playlist carrying the folder, modes and ID; the manager
        // fills it from the resource arrays named in the extras and saves it afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Radio177052/radio_playlist_629043_504518_177052";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio177052_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177052_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177052_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177052_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177052_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177052.PlaylistManager.action.SAVE", null, this, Radio177052_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves its current playlist, so this screen's playlist is handed over before
        // the request starts.
        Radio177052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created on the first call and only rebound afterwards, so its listeners
        // and layout stay the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177052));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            // Same rule as onServiceConnected: play when the service is stopped, or paused on
            // another playlist. Returning early when no auto-play is wanted leaves shouldAutoPlay
            // unchanged.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !same)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = NONE;
            }
            else {
                if (!shouldAutoPlay) {
                    return;
                }
                boolean same = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    private void restoreListPosition() {
        int listIndex = 0;
        // Per-activity preferences written by saveListPosition; a missing value scrolls to the
        // top.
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
        if (layoutManager == null)
        {
            return;
        }
        // Uses the first fully visible row, or 0 if none is fully visible. The playback state and
        // current index are stored next to it.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences == null)
        {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
        {
            return;
        }
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void showDialogWithCancel(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells OK from cancel by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int settingCode)
    {
        permissionRequestCode = requestCode;
        permissionSettingCode = settingCode;
        showDialogWithCancel(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = NONE;
                        permissionSettingCode = NONE;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this app; the result returns
                        // to onActivityResult with RESULT_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                        startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestCode = NONE;
                        permissionSettingCode = NONE;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = NONE;
                permissionSettingCode = NONE;
            }
        });
    }

//----------------------------------------------------------------------------------------------------------------------------------------------
// ui update
//----------------------------------------------------------------------------------------------------------------------------------------------

    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time view between visible and invisible, producing the paused
            // blink.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(trackInfoBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                trackInfoBlinkVisible = !trackInfoBlinkVisible;

            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Shows the position every second and posts itself again only while the service is
            // playing, so it stops once playback pauses or ends. A position of NONE shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != NONE) {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.format(seekPosition);
                        setTimeText(timeString);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != NONE) {
                        String timeString = TimeFormatter.format(seekPosition);
                        setTimeText(timeString);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The blinker is stopped only when the time view exists, which is then forced visible so
        // it is not left hidden mid-blink.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again after onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Equivalence is checked with matches, not by reference, so a reloaded copy of the same
     * playlist still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void updatePlayPauseButtons(boolean reSync) {
        // reSync false always shows play; true shows pause only while the service plays this
        // playlist. Exactly one of the two buttons is visible.
        boolean isPlaying = reSync && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateNowPlaying() {
        // Does nothing unless the service is playing this screen's playlist. The title is
        // rewritten only after the view was cleared, and the progress updater starts while
        // playing.
        if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getCurrentTitle());
            }
            int position = audioService.getPosition();
            String timeString;
            if (position != NONE) {
                timeString = TimeFormatter.format(position);
            } else {
                timeString = "0:00";
            }
            setTimeText(timeString);
            if ((audioService.isPlaying()) && (timeCurrentView != null)) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void startRefreshAnimation()
    {
        // Without the menu item the request is recorded, and onCreateOptionsMenu starts the
        // spinner later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressOnReady = false;
        }
        else {
            startProgressOnReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressOnReady = false;
    }

//----------------------------------------------------------------------------------------------------------------------------------------------
// AudioActivity overrides for this activity
//----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

//----------------------------------------------------------------------------------------------------------------------------------------------
// Menu handling
//----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Refresh saves the scroll position and rebuilds the playlist from resources. The
            // shuffle items are not marked handled, so they also reach the parent's handler.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // With a service track the share text is its title plus the URI for remote items;
                // otherwise the screen's current track is described; as a last resort the fallback
                // station name is used.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackText = audioService.getCurrentTitle();
                    if ((trackText != null) && (trackText.length() > 0) && !trackText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != NONE)) {
                    AudioItem track = playlist.getCurrentItem();
                    text = describeTrack(track);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, fallbackName));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item ID is the row position set in onCreateItemContextMenu; NONE marks an item that
        // is not a row.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == NONE)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == AUDIO_CONTEXT_MENU_TRACK_GROUP)
        {
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null)
                {
                    // Showing the progress dialog starts the lookup in onPrepareDialog.
                    pendingTrack = track;
                    showDialog(RETRIEVING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        Intent intent = null;
        switch(groupId)
        {
            case AUDIO_CONTEXT_MENU_RINGTONE_GROUP:
                if (ringtoneAllowed)
                {
                    // Without write-settings permission the system settings screen comes first;
                    // onActivityResult then continues with the storage permission step.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_ALARM_GROUP:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_SHARE_GROUP:
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String text = describeTrack(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, fallbackName));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_PLAY_GROUP:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && (track.isDownloadable()) && (!track.type.isStream()))
                    {
                        // Downloads the track and plays it when done. The play intent carries the
                        // index, type, playlist ID, manager prefix, title and a load intent for
                        // the playlist file. Fresh IdGenerator request codes keep these
                        // PendingIntents from being merged with earlier ones, since extras are not
                        // part of PendingIntent identity.
                        int callbackCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177052_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio177052_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, callbackCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                // Through the bound cache service when available, otherwise
                                // through a DOWNLOAD intent that starts it.
                                cacheService.download(track.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", track.uri);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_QUEUE_DOWNLOAD_GROUP:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && (track.isDownloadable()) && (!track.type.isStream()))
                    {
                        // A queued download without auto-play, either through a DOWNLOAD intent
                        // when unbound or directly through the service.
                        if (cacheService == null) {
                            intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", track.uri);
                            intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.downloadDefault(track.uri);
                        }
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_DEQUEUE_DOWNLOAD_GROUP:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_SELECT_GROUP:
            case AUDIO_CONTEXT_MENU_SELECT_ALT_GROUP:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case AUDIO_CONTEXT_MENU_PAUSE_GROUP:
                // Pause and stop apply only when the service plays this playlist and the row is
                // its current track.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case AUDIO_CONTEXT_MENU_STOP_GROUP:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case AUDIO_CONTEXT_MENU_REMOVE_GROUP:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // For the current track the player is reset as well; for any track with a
                    // cache service, its stored progress returns to 0 and the list is redrawn.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_DELETE_DOWNLOAD_GROUP:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Runs on a worker thread, reading the activity's playlist and services through radio, which
     * must be set before execute. It returns whether any cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio177052 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist radioPlaylist = radio.playlist;
            boolean changed = false;

            if ((radioPlaylist != null) && (radio.cacheService != null))
            {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, this screen's current track also counts when its playlist
                // matches the service's; otherwise AudioItem.empty() stands in, so no track counts
                // as current.
                if (radio.audioService != null)
                {
                    boolean isRadioPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem currentTrack = isRadioPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    for (int radioIndex = 0; (radioIndex < trackCount) && (!isCancelled()); ++radioIndex)
                    {
                        AudioItem radioTrack = radio.playlist.getItem(radioIndex);
                        if (radioTrack == null)
                        {
                            continue;
                        }
                        String audioAddr = radioTrack.uri;
                        boolean isCurrentTrack = radioTrack.matches(currentTrack);
                        if (radio.cacheService.hasItem(audioAddr))
                        {
                            CacheItem item = radio.cacheService.getItem(audioAddr);
                            if (item.downloaded)
                            {
                                // A downloaded entry loses its flag when caching is off or its
                                // file is gone; a DOWNLOADED entry without the flag gets it if the
                                // file exists, and otherwise falls back to NONE.
                                if (!(storageAvailable && radio.cacheFileExists(item.fileName)))
                                {
                                    radio.cacheService.setItemDownloaded(audioAddr, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && radio.cacheFileExists(item.fileName))
                                {
                                    radio.cacheService.setItemDownloaded(audioAddr, true);
                                }
                                else
                                {
                                    radio.cacheService.setItemStatus(audioAddr, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = item.state;

                            // Queued entries start downloading when auto-download is on. Entries
                            // still marked as playing or streaming that are not the current track
                            // become STOPPED.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                            {
                                if ((radioTrack.isDownloadable()) && (!radioTrack.type.isStream()))
                                {
                                    radio.cacheService.downloadDefault(radioTrack.uri);
                                }
                            }
                            else if (    ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && ((! isRadioPlaylist) || (! isCurrentTrack))) {
                                radio.cacheService.setItemStatus(audioAddr, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the current track of this playlist has its state copied from the
                        // service: streaming or playing while it plays, paused while paused.
                        if (!isRadioPlaylist || !isCurrentTrack) {
                            continue;
                        }
                        if (radio.audioService.isPlaying()) {
                            radio.cacheService.setItemStatus(audioAddr, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changed = true;
                        } else if (radio.audioService.isPaused()) {
                            radio.cacheService.setItemStatus(audioAddr, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only files are reconciled: flags are cleared for missing
                    // files and set for DOWNLOADED entries whose file exists.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); ++i)
                    {
                        AudioItem radioTrack = radio.playlist.getItem(i);
                        if (radioTrack == null)
                        {
                            continue;
                        }
                        String audioAddr = radioTrack.uri;
                        if (radio.cacheService.hasItem(audioAddr))
                        {
                            CacheItem item = radio.cacheService.getItem(audioAddr);
                            if (item.downloaded)
                            {
                                if (storageAvailable && radio.cacheFileExists(item.fileName))
                                {
                                    continue;
                                }
                                radio.cacheService.setItemDownloaded(audioAddr, false);
                            }
                            else
                            {
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (storageAvailable && radio.cacheFileExists(item.fileName))
                                {
                                    radio.cacheService.setItemDownloaded(audioAddr, true);
                                }
                                else
                                {
                                    radio.cacheService.setItemStatus(audioAddr, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraws the rows only if the task was not cancelled, something changed and the list
            // still exists.
            if ((!isCancelled()) && (changed) && (radio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }
}
