/*
 * Runs one radio playlist screen. It builds the playlist from resource arrays, or has
 * Radio177069_PlaylistManager load or expand it, then shows it in a RecyclerView and drives
 * playback through a bound AudioService. A bound AudioCacheService tracks download state. onStart
 * binds both services and registers local broadcast receivers, the service connection hands the
 * playlist to the player and may autoplay, and the receivers feed state, position, title and
 * playlist results back into the views. The shared state is the playlist, audioService and
 * cacheService fields: most handlers act only when the service's playlist matches this screen's.
 * The screen also offers context menus for track info, sharing, downloads and ringtones, each with
 * its own dialog or permission flow, and onStop saves, unbinds and unregisters.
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
 * Acts as the click listener for the control buttons and as the adapter's item click and context
 * menu listener. A row tap therefore goes to onItemClick and then playTrack, and a long press goes
 * to onCreateItemContextMenu, which fills the menu that onContextItemSelected later handles.
 */
public class Radio177069 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Named preferences file where setShuffleMode and setRepeatMode store the mode names. The list
     * scroll position, player state and current track go elsewhere: saveListPosition and
     * restoreListPosition use getPreferences, the activity's own default file, so these keys are
     * split across two files.
     */
    private static final String PREFS_NAME = "com.elnovan.melbourne.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE =  "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Written by saveListPosition next to the list index, from the playlist's playbackState name
     * and current index.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // State keys
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Instance state keys. onSaveInstanceState writes every one of them and onCreate reads them
     * back, so a key changed on one side must be changed on the other. KEY_SHOWING_TRACK_INFO is
     * read into both showingTrackInfo and the local gettingTrackInfo flag.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Standard menu groups.
    private static final int GROUP_RINGTONES = 1;
    /**
     * These group ids do two jobs. They are context menu groups, and setRingtoneWithPermission
     * also passes them as runtime permission request codes, which onRequestPermissionsResult
     * switches on. They must therefore stay distinct from each other and from
     * PERMISSION_REQUEST_WRITE_SETTINGS, which arrives through onActivityResult instead.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;

    /**
     * Group for the track info entry. Its menu item id is the playlist index, which
     * onContextItemSelected reads back as selectedItemIndex.
     */
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Groups handled by onContextItemSelected for download, playback and cache actions. As with
     * the other groups, each entry's item id carries the row's playlist index.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_2 = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog flow. DIALOG_PROGRESS
     * starts the info fetch in onPrepareDialog, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Request codes for permissions.
    static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Playlist file name passed to the manager's save, load and expand intents and to the load
     * intent built for download-and-play. All of them must use the same name so that a load finds
     * what an expand or save wrote.
     */
    private static final String PLAYLIST_FILENAME = "Radio177069_playlist.json";
    /**
     * 86,400,000 ms is 24 hours. loadPlaylist passes it as the maximum accepted age of the saved
     * playlist from onRestart and, unless a track info dialog is involved, from onCreate.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean enabled = true;

    /**
     * One checker shared by all instances of this screen. isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The text last passed to setTrackTitle. It is kept even when the title view is missing, saved
     * in instance state, and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in audioConnection, with serviceBound tracking the
     * binding. Almost every playback path checks audioService for null before using it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound;

    /**
     * Root of the inflated track info dialog. onSaveInstanceState reads the scroll offset from it,
     * and onPrepareDialog restores that offset.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text for each section of the track info dialog. It is filled by setTrackInfo for streams or
     * by the local info callback, and rendered by onPrepareDialog, which hides any section whose
     * text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved in instance
     * state so that a recreated activity re-runs the fetch. infoTask is the running task that
     * cancel paths stop.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Holds the html argument from the remote info task's onError when the error is -3 or -1.
     * isDifferentFromLastHtml compares a stream's uri with it and skips fetching on a match. Being
     * volatile, a write made on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True when Playlist.isExpandable reports that the resource arrays describe an expandable
     * list. It selects the load, expand and save path through the playlist manager instead of
     * building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that is not from a notification. refreshList or the
     * service connection clears it after one autoplay attempt, so a reconnect does not restart
     * playback.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner that came before the refresh menu item
     * existed. onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved in instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown. The OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheLoader pendingCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station used for the share fallback text. It is -1 until onCreate asks StationNames for the
     * default id.
     */
    int stationIndex = -1; // Not yet initialized.
    /**
     * State of a ringtone request that is waiting for a permission result; -1 means none is
     * pending. Both callers store the menu group in pendingRequestCode and the playlist index in
     * pendingRingtoneType.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * One reused Toast, so quick repeated mode changes replace the text instead of queueing more
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tint values. applyToolbarTheme overwrites both: defaultColor tints icons and text, and
     * themeColor is the toolbar accent, or defaultColor when there is none.
     */
    private int defaultColor = 0xdfffffff;
    private int themeColor = 0xdfffffff;

    /**
     * bindingInProgress stops onStart from binding again while a bind from playTrack or an earlier
     * onStart is pending. onStop resets it only on the path where the service was bound.
     */
    private boolean serviceBindingRequested = false;
    private boolean bindingInProgress = false;
    private boolean cacheBound;

    /**
     * Switches for which context menu entries onCreateItemContextMenu adds; onContextItemSelected
     * checks the same flags again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blinker on each tick to alternate the time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * The Handler is created during construction on the main thread, so its posts run on the main
     * looper. showTrackInfo and the dialog code rely on this to touch views from task callbacks.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1; // Not yet set.
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * refreshList or the service connection plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1; // Not set.

    /**
     * Connection for the playback service. It caches the service, refreshes progress and controls,
     * and settles which playlist object the service and this screen share before trying autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The binder holds the service behind a reference whose get() result is stored as is.
            // Each later step checks audioService before using it.
            Radio177069.this.audioService = (AudioService)serviceBinder.serviceReference.get();
            Radio177069.this.serviceBound = true;

            // updateProgress does nothing unless the service already holds a playlist matching
            // this one.
            updateProgress();

            // A player that is paused on this playlist should show a steady time, so blinking
            // stops.
            if (Radio177069.this.audioService != null && isPlayingCurrentPlaylist() && Radio177069.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Radio177069.this.blinker != null)
                {
                    Radio177069.this.blinker.stop();
                }
            }

            if (Radio177069.this.playlist != null && Radio177069.this.audioService != null)
            {
                Playlist servicePlaylist = Radio177069.this.audioService.getPlaylist();

                // If the service has no list yet, it gets this one with autoplay off, so the
                // service does not start playing by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    Radio177069.this.audioService.setPlaylist(Radio177069.this.playlist);
                    Radio177069.this.audioService.playerType = 3;
                    Radio177069.this.audioService.setAutoPlay(false);
                }
                else if (Radio177069.this.playlist.matches(servicePlaylist))
                {
                    Radio177069.this.playlist = servicePlaylist;
                    Radio177069.this.audioService.playerType = 3;
                    Radio177069.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Radio177069.this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent takes priority over the default
                // autoplay of track 0. Both flags are cleared so a later reconnect does not start
                // playback again. As in refreshList, autoplay only happens when the service is
                // stopped, or paused on another playlist.
                boolean samePlaylist = Radio177069.this.playlist.matches(Radio177069.this.audioService.getPlaylist());
                // Worked cases: Stopped gives true. Paused on another playlist gives true. Paused
                // on this playlist gives false, and so does Playing on any list, so the current
                // audio is never interrupted.
                boolean canAutoPlay = Radio177069.this.audioService.isStopped() || (Radio177069.this.audioService.isPaused() && !samePlaylist);

                if (Radio177069.this.autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(Radio177069.this.autoPlayTrack);
                    }
                    Radio177069.this.autoPlayTrack = -1;
                    Radio177069.this.autoPlayOnStart = false;
                }
                else if (Radio177069.this.autoPlayOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    Radio177069.this.autoPlayOnStart = false;
                }
            }
        }

        public void onServiceDisconnected(final ComponentName className)
        {
            Radio177069.this.serviceBound = false;
        }
    };

    /**
     * Registered with the local broadcast manager in onStart and removed in onStop. Every
     * broadcast is ignored unless the service holds this playlist, so a player started by another
     * screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be an exact PlaybackState name. A null or
                // unknown value throws instead of being ignored.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);

                switch (playState)
                {
                    // A new track is starting: show its title, switch to the pause button, start
                    // blinking the time, and reset the seek bar and time to zero.
                    case Preparing :
                        if (Radio177069.this.audioService != null)
                        {
                            setTrackTitle(Radio177069.this.audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (Radio177069.this.blinker != null && Radio177069.this.currentTimeView != null)
                        {
                            Radio177069.this.blinker.start();
                            Radio177069.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio177069.this.seekBar != null)
                        {
                            Radio177069.this.seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing :
                        // updateProgress also starts the one-second polling chain while the
                        // service reports playing.
                        updateProgress();
                        updatePlayPauseButtons(true);

                        if (Radio177069.this.blinker != null && Radio177069.this.currentTimeView != null)
                        {
                            Radio177069.this.blinker.start();
                            Radio177069.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused :
                        updatePlayPauseButtons(false);

                        if (Radio177069.this.blinker != null)
                        {
                            Radio177069.this.blinker.stop();
                        }

                        break;
                    case Stopped :
                        // onStop clears the cached seek bar, so it is looked up again before being
                        // reset.
                        if (Radio177069.this.seekBar == null)
                        {
                            Radio177069.this.seekBar = (SeekBar)Radio177069.this.findViewById(R.id.seekbar);
                        }

                        if (Radio177069.this.seekBar != null)
                        {
                            Radio177069.this.seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (Radio177069.this.blinker != null && Radio177069.this.currentTimeView != null)
                        {
                            Radio177069.this.blinker.start();
                            Radio177069.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked when playback stops, unless it already shows the
                        // no_track text. For example, "Song A" becomes "", while the no_track text
                        // stays.
                        if (Radio177069.this.statusText != null && !Radio177069.this.statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                }

                // Every row is redrawn so that row indicators follow the new playback state.
                RecyclerView.Adapter adapter = Radio177069.this.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra, defaulting to 0, drives both the seek bar and the formatted
                // time. Without a seek bar only the text changes.
                if (Radio177069.this.seekBar != null)
                {
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    Radio177069.this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String strTitle = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");

                // An empty or missing title becomes the no_track text. While the player is
                // stopped, any other title is blanked under the same rule as the Stopped case,
                // unless the status already shows no_track.
                if (strTitle == null || strTitle.length() == 0)
                {
                    strTitle = getString(R.string.no_track);
                }
                else if (Radio177069.this.audioService != null && Radio177069.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (Radio177069.this.statusText != null && !Radio177069.this.statusText.equals(getString(R.string.no_track)))
                    {
                        strTitle = "";
                    }
                }

                setTrackTitle(strTitle);
            }
            else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");

                // Service error text replaces the title; a broadcast without a message changes
                // nothing.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Receives results from the manager service started by loadPlaylist, expandPlaylist and
     * savePlaylist. The new list itself is not in the intent; it is read from
     * Radio177069_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.elnovan.melbourne.Radio177069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced, so it compares the service's list
                // with the old one. It is true when the service has no list and false when there
                // is no service or it holds a different list. A true value therefore implies
                // audioService is not null.
                boolean samePlaylist = true;

                if (Radio177069.this.audioService == null
                    || (Radio177069.this.audioService.getPlaylist() != null && !Radio177069.this.audioService.getPlaylist().matches(Radio177069.this.playlist)))
                {
                    samePlaylist = false;
                }

                // Repeat and shuffle are kept from the playlist shown so far, whatever was stored
                // with the loaded one.
                final Playlist.RepeatMode repeatMode = Radio177069.this.playlist != null ? Radio177069.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The old playlist is still in place at this point, so getPlaylistMode returns the
                // mode the user had. The replacement must come after this call.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio177069_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    Radio177069.this.playlist = loadedPlaylist;
                    Radio177069.this.playlist.repeatMode = repeatMode;
                    Radio177069.this.playlist.shuffleMode = shuffleMode;

                    // Moves the service's current track and playback state onto the loaded list
                    // before the adapter shows it.
                    syncServicePlaylist(Radio177069.this.playlist);

                    refreshList();

                    // Writes the loaded list back to the file, with this screen's repeat and
                    // shuffle modes applied.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        // The service was on the old instance of this list, so it is moved to the
                        // new instance. Later matches checks and index moves then act on the
                        // object the screen displays.
                        Radio177069.this.audioService.setPlaylist(Radio177069.this.playlist);
                        Radio177069.this.audioService.playerType = 3;
                    }

                    updateProgress();

                    // Same steady-time rule as on connect: a player paused on this list stops
                    // blinking.
                    if (Radio177069.this.audioService != null && isPlayingCurrentPlaylist() && Radio177069.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (Radio177069.this.blinker != null)
                        {
                            Radio177069.this.blinker.stop();
                        }
                    }
                }
            }
            else if ("com.elnovan.melbourne.Radio177069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If we can't load the list, expand it.
                expandPlaylist();
            }
            else if ("com.elnovan.melbourne.Radio177069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same before-replacement comparison as in the loaded case, made against the list
                // shown before the expansion.
                boolean samePlaylist = true;

                if (Radio177069.this.audioService == null
                    || (Radio177069.this.audioService.getPlaylist() != null && !Radio177069.this.audioService.getPlaylist().matches(Radio177069.this.playlist)))
                {
                    samePlaylist = false;
                }

                // The expanded list also takes the repeat and shuffle modes from the list shown so
                // far.
                final Playlist.RepeatMode repeatMode = Radio177069.this.playlist != null ? Radio177069.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio177069_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    Radio177069.this.playlist = expandedPlaylist;
                    Radio177069.this.playlist.repeatMode = repeatMode;
                    Radio177069.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio177069.this.playlist);

                    refreshList();

                    if (samePlaylist)
                    {
                        Radio177069.this.audioService.setPlaylist(Radio177069.this.playlist);
                        Radio177069.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not an expanded list was delivered.
                hideRefreshMenu();
            }
            else if ("com.elnovan.melbourne.Radio177069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.elnovan.melbourne.Radio177069.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws if the status extra is not an exact PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        // An expansion error stops the spinner; other error statuses leave the
                        // screen as it is.
                        case ERROR_EXPANDING :
                            hideRefreshMenu();

                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * BlinkTimer runs this callback on each tick. Each run flips blinkVisible after applying it,
     * so successive ticks alternate the time view between VISIBLE and INVISIBLE. Nothing happens
     * while the view is unknown.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (Radio177069.this.currentTimeView != null)
            {
                if (Radio177069.this.blinkVisible)
                {
                    Radio177069.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Radio177069.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio177069.this.blinkVisible = !Radio177069.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service for its position and reposts itself one second later for as long as
     * isPlaying is true; the chain ends on the first tick after playback stops. A position of -1
     * shows 0:00. It posts on the seek bar's queue when there is one, otherwise on the time
     * view's.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (Radio177069.this.audioService != null)
            {
                if (Radio177069.this.seekBar != null)
                {
                    int position = Radio177069.this.audioService.getPosition();

                    if (position != -1)
                    {
                        Radio177069.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        Radio177069.this.seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (Radio177069.this.audioService.isPlaying())
                    {
                        Radio177069.this.seekBar.postDelayed(Radio177069.this.progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = Radio177069.this.audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if (Radio177069.this.audioService.isPlaying())
                    {
                        Radio177069.this.currentTimeView.postDelayed(Radio177069.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection for the cache service. It selects the cache file, merges this screen's own cache
     * file into the service, and only then starts CacheSyncTask, so the task reads entries after
     * the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            Radio177069.this.cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            Radio177069.this.cacheBound = true;
            Radio177069.this.cacheService.selectFile("audio_cache.dat");
            Radio177069.this.cacheService.mergeAndDelete("Radio177069_cache.dat");
            // The task holds the activity through its field. onStop cancels it and drops the
            // reference.
            Radio177069.this.cacheSyncTask = new CacheSyncTask();
            Radio177069.this.cacheSyncTask.activity = Radio177069.this;
            Radio177069.this.cacheSyncTask.execute();
        }

        public void onServiceDisconnected(final ComponentName className)
        {
            Radio177069.this.cacheBound = false;
            // A lost cache connection also drops any waiting cache callback.
            Radio177069.this.pendingCallback = null;
        }
    };

    /**
     * Sets the tint for the player controls. A color of -1, as passed by onCreate, means the text
     * color is derived from the toolbar_theme attribute; if that attribute is absent, defaultColor
     * keeps its earlier value. Any other color, such as the one from onToolbarSwatchReady, is used
     * directly. The play, pause and stop icons and the title and time texts all get defaultColor.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            // Apply toolbar theme variant.
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.defaultColor = color;
            }
        }
        else
        {
            this.defaultColor = color;
        }

        // themeColor falls back to defaultColor and becomes the toolbar theme's accent only when
        // that theme attribute resolves.
        this.themeColor = defaultColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            this.themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.defaultColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(defaultColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(defaultColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);

        if (stopView != null)
        {
            stopView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks up the time view lazily, because onStop can clear cached views. Does nothing if the
     * layout has no time view.
     */
    private void setCurrentTime(final String strTime)
    {
        if (Radio177069.this.currentTimeView == null)
        {
            Radio177069.this.currentTimeView = (TextView)Radio177069.this.findViewById(R.id.time_current);
        }

        if (Radio177069.this.currentTimeView != null)
        {
            Radio177069.this.currentTimeView.setText(strTime);
        }
    }

    /**
     * statusText is recorded before the view lookup, so saved state keeps the latest title even
     * when the layout has no title view.
     */
    private void setTrackTitle(final String strTitle)
    {
        statusText = strTitle;

        if (Radio177069.this.trackTitleView == null)
        {
            Radio177069.this.trackTitleView = (TextView)Radio177069.this.findViewById(R.id.track_title);
        }

        if (Radio177069.this.trackTitleView != null)
        {
            Radio177069.this.trackTitleView.setText(strTitle);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist; for example, playing=true while the service is on another list
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && isPlayingCurrentPlaylist());

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The group and index are stored first, so the asynchronous permission callbacks can resume
     * the request. Without storage permission it either explains through a dialog or requests the
     * permission directly, with the group as request code. With permission it acts at once and
     * clears the pending values. Example: GROUP_ALARM with index 5 calls setRingtone(5,
     * TYPE_ALARM).
     */
    void setRingtoneWithPermission(int type, int index)
    {
        Radio177069.this.pendingRequestCode = type;
        Radio177069.this.pendingRingtoneType = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE :
                                // The request code is the stored group, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio177069.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE :
                                Radio177069.this.pendingRequestCode = -1;
                                Radio177069.this.pendingRingtoneType = -1;

                                break;

                            default :
                                Radio177069.this.pendingRequestCode = -1;
                                Radio177069.this.pendingRingtoneType = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio177069.this.pendingRequestCode = -1;
                        Radio177069.this.pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // A group value other than these three does nothing, and the pending values are still
            // cleared.
            switch (type)
            {
                case GROUP_RINGTONES :
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_NOTIFICATION :
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_ALARM :
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            Radio177069.this.pendingRequestCode = -1;
            Radio177069.this.pendingRingtoneType = -1;
        }
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and a ringtone needs a phone. It then starts SetRingtoneService with the
     * item, the playlist folder and the type. Each failed check shows a long toast instead, and
     * the service reports back through SetRingtoneReceiver's actions.
     */
    private void setRingtone(final int index, final int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item = (this.playlist.isValidIndex(index) ? (AudioItem)this.playlist.getItem(index) : null);

                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (hasPhone() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Launch service to set the ringtone.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else // No playlist!
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else // No external storage mounted!
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts and throws for any other
     * value. Every caller here passes one of those three constants.
     */
    private String getRingtoneTypeName(int typeId)
    {
        int nameId;

        switch (typeId)
        {
            case RingtoneManager.TYPE_RINGTONE :
                nameId = R.string.ringtone;

                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                nameId = R.string.notification_sound;

                break;
            case RingtoneManager.TYPE_ALARM :
                nameId = R.string.alarm_sound;

                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + typeId);
        }

        return getString(nameId);
    }

    @Override
    public void onItemClick(final int index)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, takes the item from the adapter by the same index, hands
     * the playlist to the service and starts its play action with TRACK_INDEX. If the service is
     * not bound, it binds with the same intent and the connection callback refreshes the views;
     * otherwise it refreshes them now. When there is no item or service, only the current index
     * changes.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, Radio177069.this, Radio177069.this.audioService.getClass());
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index);

            startService(intent);

            // Clear the title so it will be changed.
            this.trackTitleView = null;

            // bindingInProgress keeps onStart from issuing a second bind while this one is
            // pending.
            if (!this.serviceBound)
            {
                bindingInProgress = true;

                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateProgress();
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to this screen's list and to the service's list, which may be the same
     * object after adoption. It then stores the mode name in PREFS_NAME and shows a toast when
     * text is given; options menu callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeText)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode; // For our visual display.
        }

        Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode; // For our service playlist.
        }

        // Save for next time.
        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (modeText != null && modeText.length() > 0)
        {
            showToast(modeText);
        }
    }

    /**
     * Reuses one Toast, creating it on first use and replacing its text each time; empty text
     * shows nothing.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * The service gets the mode through its setter, this screen's list through its field, and the
     * name is stored for later; a toast follows only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeText)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        // Save for next time.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (modeText != null && modeText.length() > 0)
        {
            showToast(modeText);
        }
    }

    /**
     * Fills the dialog fields for a stream item. A song title in the info is appended after a
     * blank line: "Jazz FM" with song "Tune" gives "Jazz FM", a blank line, then "Tune". The
     * status block has five lines: online or offline, listeners, peak, max and bitrate. Artist,
     * album and year are cleared, since stream info has none.
     */
    private void setTrackInfo(final AudioItem item, final StreamInfo info)
    {
        String shoutcast;

        // The comparison is by identity, so only the instance returned by StreamInfo.empty()
        // counts as no info.
        if (info != null && info != StreamInfo.empty())
        {
            String crlf = System.getProperty("line.separator");
            this.trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title);

            // A non-zero status reads as online, zero as offline.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + crlf
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + crlf
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + crlf
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise it checks
     * that the file exists at the path the service resolves.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return (this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists());
    }

    /**
     * Before the service switches to newPlaylist, this moves the service's current track onto it.
     * If the service's list is neither this screen's list nor a match for the new one, it returns
     * and leaves the service alone. When the service had no list, the new one is simply handed
     * over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = this.audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.prepare();

                // When equals says the service's list is this screen's list, the index move is
                // skipped and only the playback state is copied.
                if (!oldPlaylist.equals((Object)this.playlist))
                {
                    if (!oldPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service list's current index is kept while it still points at the
                    // playing item. Otherwise the playing item is searched in the new list, first
                    // as an item and then by uri. Example: old index 2 points at Y while X plays;
                    // X found at 4 in the new list gives 4.
                    int index = oldPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem item = this.audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // Nothing is set if the item was not found, which leaves -1, or the index is
                    // out of range for the new list.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the player's state so that rows show the correct state before the next
                // broadcast.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its listeners; later calls only swap
     * the playlist. It then restores the saved scroll position and, once both playlist and service
     * exist, makes the one-time autoplay attempt. autoPlayOnStart is cleared on every such pass,
     * even after an explicit track played.
     */
    private void refreshList()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio177069));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The scroll position is restored after the adapter holds the data, so the saved index
        // refers to the rows now shown.
        restoreListPosition();

        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                // Autoplay only happens when the service is stopped, or when it is paused on
                // another playlist. A pause on this same playlist is left untouched.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayOnStart)
            {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            this.autoPlayOnStart = false;
        }
    }

    /**
     * Same file and mode every time, so the shuffle and repeat settings are shared across
     * instances of this screen.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the scroll index from the activity's default preferences, defaulting to 0, so a first
     * visit starts at the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1, which means no row is fully visible or the list is
     * empty, is stored as 0. The playlist's state and current index are written with it, and
     * commit writes synchronously.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (this.playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is fetched from the service when
     * the cached title view is null, which is the case after playTrack or onStop. It then sets the
     * time, starts the one-second polling chain while playing, and updates the play and pause
     * buttons. With no track loaded, the time reads 0:00.
     */
    private void updateProgress()
    {
        if (this.audioService != null && isPlayingCurrentPlaylist())
        {
            if (this.audioService.hasTrack())
            {
                if (Radio177069.this.trackTitleView == null)
                {
                    setTrackTitle(this.audioService.getCurrentTitle());
                }

                final int position = this.audioService.getPosition();

                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (this.audioService.isPlaying())
                {
                    if (Radio177069.this.currentTimeView != null)
                    {
                        Radio177069.this.currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else // Nothing is playing.
            {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether playing, paused or stopped.
     * The name says nothing about playback state.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Builds a row's long-press menu. Each entry's group selects the action, and its item id is
     * the playlist index that onContextItemSelected reads back. An invalid index yields an empty
     * menu, and track info is offered only for a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (this.playlist == null || !this.playlist.isValidIndex(index))
        {
            return;
        }

        final AudioItem item = (AudioItem)this.playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone should only be offered on devices with a phone.
        if (this.ringtoneEnabled && hasPhone())
        {
            menu.add(GROUP_RINGTONES, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled)
        {
            menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled)
        {
            menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled)
        {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Item id -1 marks entries that do not belong to a row, so those go to the superclass. Each
     * case checks its enable flag and the playlist again before acting.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        int selectedItemIndex = menuItem.getItemId();

        if (selectedItemIndex == -1 ) // Activity context menu.
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            case GROUP_TRACK_INFO :
                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch that matches the item's type.
                if (this.playlist != null)
                {
                    final AudioItem item = (AudioItem)this.playlist.getItem(selectedItemIndex);

                    if (item != null)
                    {
                        this.pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                break;

            case GROUP_RINGTONES :
                if (this.ringtoneEnabled)
                {
                    // The three ringtone groups follow the same path. If system settings cannot be
                    // written, the user is first sent to the settings screen, and onActivityResult
                    // resumes through setRingtoneWithPermission. That in turn may ask for storage
                    // permission before setRingtone runs.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(GROUP_RINGTONES, selectedItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_RINGTONES, selectedItemIndex);
                    }
                }

                break;

            case GROUP_NOTIFICATION :
                if (this.notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(GROUP_NOTIFICATION, selectedItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, selectedItemIndex);
                    }
                }

                break;

            case GROUP_ALARM :
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(GROUP_ALARM, selectedItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_ALARM, selectedItemIndex);
                    }
                }

                break;

            case GROUP_SHARE :
                if (this.shareEnabled)
                {
                    Intent intent = null;

                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(selectedItemIndex);

                        if (item != null)
                        {
                            // Share text for the selected row, with the station name as fallback
                            // when the text is empty.
                            String nowPlaying = getNowPlayingText(item);

                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, Radio177069.this.stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

            case GROUP_DOWNLOAD_AND_PLAY :
                if (this.playlist != null)
                {
                    AudioItem item = (AudioItem)this.playlist.getItem(selectedItemIndex);

                    if (item != null && item.isDownloadable() && !item.type.isStream())
                    {
                        // Builds a play intent for AudioService carrying the row index, the player
                        // type, the playlist id, the manager prefix, the title and a PendingIntent
                        // that reloads the saved playlist. It wraps this as an immutable
                        // PendingIntent for the cache download to fire when the file arrives. Each
                        // PendingIntent gets a fresh request code, so one request does not replace
                        // another.
                        int requestCode = IdGenerator.next();
                        final Playlist handlerPlaylist = this.playlist;
                        final String title = item.title;

                        // Intent to play the item once it has been downloaded.
                        Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", selectedItemIndex);
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);

                        if (handlerPlaylist != null)
                        {
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", handlerPlaylist.id);
                        }

                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177069_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio177069_PlaylistManager.createLoadIntent(Radio177069.this, PLAYLIST_FILENAME);
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null)
                        {
                            // With a bound cache service the download is requested directly;
                            // otherwise the service is started with the same uri and autoplay
                            // PendingIntent as extras.
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(item.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                final Intent serviceIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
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

            case GROUP_DOWNLOAD :
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(selectedItemIndex);

                    if (item != null && item.isDownloadable() && !item.type.isStream())
                    {
                        // Plain download, without playback afterwards, through either the bound
                        // service or a started one.
                        if (this.cacheService != null)
                        {
                            this.cacheService.downloadDefault(item.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", item.uri);
                            intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case GROUP_CANCEL_DOWNLOAD :
                // Cancelling needs the bound cache service; without it, nothing happens.
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem item = (AudioItem)this.playlist.getItem(selectedItemIndex);

                    if (item != null)
                    {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }

                break;

            case GROUP_PLAY :
            case GROUP_PLAY_2 :
                playTrack(selectedItemIndex);
                getEventName();
                getActivityTitleForAnalytics();

                break;

            case GROUP_PAUSE :
                if (this.audioService != null && this.playlist != null)
                {
                    // Acts only when the row is the current track of the service's playlist, so
                    // pausing another row does nothing. The stop case below uses the same rule.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItemIndex))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }

                break;

            case GROUP_STOP :
                if (this.audioService != null && this.playlist != null)
                {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItemIndex))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }

                break;

            case GROUP_RESET :
                if (this.audioService != null && this.playlist != null)
                {
                    boolean refreshList = false;

                    // For the current track of the playing list, the player is reset and the
                    // stored progress zeroed. For any other row, only the stored progress is
                    // zeroed, and only if the cache is bound. The rows are redrawn when either
                    // happened.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItemIndex))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayer();

                        if (this.cacheService != null)
                        {
                            this.cacheService.updateProgress(this.playlist.getUri(selectedItemIndex), 0);
                        }

                        refreshList = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.updateProgress(this.playlist.getUri(selectedItemIndex), 0);

                        refreshList = true;
                    }

                    if (refreshList)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case GROUP_DELETE :
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(selectedItemIndex);

                    if (item != null)
                    {
                        // Deletes the cached file through the bound service, or through a started
                        // service when unbound.
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default :
                return super.onContextItemSelected(menuItem);
        }

        // Handled groups return true even when their checks skipped the action.
        return true;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system screen for this
     * app's write-settings grant, whose result arrives in onActivityResult as
     * PERMISSION_REQUEST_WRITE_SETTINGS; any other answer or a cancel clears the pending request.
     */
    void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri selects this app in the system settings screen.
                        intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE :
                        Radio177069.this.pendingRequestCode = -1;
                        Radio177069.this.pendingRingtoneType = -1;

                        break;

                    default :
                        Radio177069.this.pendingRequestCode = -1;
                        Radio177069.this.pendingRingtoneType = -1;

                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                Radio177069.this.pendingRequestCode = -1;
                Radio177069.this.pendingRingtoneType = -1;
            }
        });
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio177069_activity_title);
    }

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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The settings screen returns no useful result code, so canWriteSettings is checked again. If
     * allowed, the stored group and index continue into the storage permission step; if not, the
     * pending request is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_SETTINGS :
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    {
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Play starts the playlist's current index, or 0 when there is no playlist. Previous and next
     * send service actions when the service holds this list; otherwise they only move this list's
     * current index and redraw, without playing. Shuffle and repeat toggle modes with a toast.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, Radio177069.this, Radio177069.this.audioService.getClass());
                    intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", this.playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getPauseAction(), null, Radio177069.this, Radio177069.this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, Radio177069.this, Radio177069.this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(this.audioService.getPreviousAction(), null, Radio177069.this, Radio177069.this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(this.audioService.getNextAction(), null, Radio177069.this, Radio177069.this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode newShuffleMode;

                // Sequential becomes shuffle, and any other mode becomes sequential.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist
                // it starts from OFF.
                Playlist.RepeatMode newRepeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (newRepeatMode)
                {
                    case OFF :
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK :
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS :
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));

                        break;
                }
            }
        }
    }

    /**
     * For expandable lists, the ad is refreshed and the manager's last status read again. EXPANDED
     * runs another expansion, SAVED reloads with the 24-hour age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio177069_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * The dialog's scroll offset is taken from the live view just before saving. The other fields
     * are saved as they are, nulls included.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null)
            {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The scroll position is saved on every pause, so it survives leaving the screen.
        super.onPause();

        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group, and the stored pendingRingtoneType is used as the
     * playlist index. Example: GROUP_NOTIFICATION granted with index 3 calls setRingtone(3,
     * TYPE_NOTIFICATION). An empty result array means the request was cancelled. Pending values
     * are cleared on every path, denial included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case GROUP_RINGTONES :
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }

            break;

            case GROUP_NOTIFICATION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case GROUP_ALARM :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * The shuffle items leave consumed false, so the superclass also handles them. The repeat
     * items count as consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        boolean consumed = false;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;

                break;

            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); // No toast.

                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); // No toast.

                break;

            case R.id.repeat_mode_single :
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_all :
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_off :
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }

                break;

            // Stop counts as consumed even without a service.
            case R.id.stop :
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                consumed = true;

                break;

            case R.id.refresh :
                // The position is saved before expanding, so refreshList can restore it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;

                break;

            // Prefers the service's current title, formatted with listening_to and skipping the
            // no_track placeholder, plus the uri for remote items. Otherwise it uses this list's
            // current item. An empty result falls back to the station name.
            case R.id.share :
                String nowPlaying = "";

                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String title = this.audioService.getCurrentTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    final AudioItem item = this.playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(item);
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                consumed = true;

                break;
        }

        return consumed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds "title (artist, album, year)", skipping missing parts, and appends the uri for remote
     * items. An item without a title uses its uri, and a null item gives an empty string. The
     * result is wrapped in listening_to; example: title A, no artist, album B, year 1999 gives "A
     * (B, 1999)".
     */
    private String getNowPlayingText(final AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    nowPlaying = title + " (";

                    if (haveArtist)
                    {
                        nowPlaying += artist;

                        if (haveAlbum)
                        {
                            nowPlaying += ", " + album;
                        }

                        if (haveYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        nowPlaying += album;

                        if (haveYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }
                else
                {
                    nowPlaying = title;
                }

                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Binds the audio service with its START action unless it is bound or a bind is pending, and
     * binds the cache service unless bound. Each receiver is registered once, since onStop nulls
     * them. The final updateProgress has no effect until the service connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!this.serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            final Intent intent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound)
        {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                // The broadcast manager comes from onCreate, which runs before every onStart.
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null)
        {
            final IntentFilter playlistIntentFilter = new IntentFilter("com.elnovan.melbourne.Radio177069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.elnovan.melbourne.Radio177069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.elnovan.melbourne.Radio177069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.elnovan.melbourne.Radio177069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.elnovan.melbourne.Radio177069.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }

        updateProgress();
    }

    /**
     * Saves an expandable list unless the manager is still saving or expanding. It then cancels
     * the sync task, unbinds both services, unregisters the receivers, drops cached views so they
     * are looked up again, and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Radio177069_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (this.cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.serviceBound)
        {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Forces share into the action bar when enabled, or removes it. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested earlier is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu options)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, options);

        if (shareMenuVisible)
        {
            final MenuItem shareItem = options.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            options.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            this.refreshItem = options.findItem(R.id.refresh);

            // A spinner requested before the menu was built is applied here through
            // startProgressWhenReady.
            if (startProgressWhenReady)
            {
                showRefreshMenu();
            }
        }
        else
        {
            this.refreshItem = null;
            options.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, options, false);
    }

    /**
     * The info dialog's view is inflated each time the dialog is created, and its OK and cancel
     * handlers clear showingTrackInfo. The progress dialog's cancel stops the fetch and removes
     * the dialog, so the next showDialog builds a new one and onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        LayoutInflater factory;

        switch (id)
        {
            case DIALOG_TRACK_INFO :
                factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Radio177069.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(final DialogInterface dialog)
                        {
                            Radio177069.this.showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case DIALOG_PROGRESS :
                ProgressDialog theDialog = new ProgressDialog(this);
                dialog = theDialog;
                theDialog.setMessage(getString(R.string.getting_track_info));
                theDialog.setIndeterminate(true);
                theDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Radio177069.this.infoTask != null)
                        {
                            Radio177069.this.infoTask.cancel(true);
                            Radio177069.this.infoTask = null;
                            Radio177069.this.pendingItem = null;
                            // Removing instead of dismissing makes the next showDialog create and
                            // prepare a new dialog.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                break;

            default :
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    /**
     * Runs each time a dialog is shown. For track info, it shows each section's heading, divider
     * and text only when that text is non-empty. For progress, it starts the fetch that fits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
             case DIALOG_TRACK_INFO :
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                    {
                        // An empty or null title shows the track_has_no_title text.
                        titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (artistHeader != null)
                        {
                            artistHeader.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeader != null)
                        {
                            artistHeader.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (albumHeader != null)
                        {
                            albumHeader.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeader != null)
                        {
                            albumHeader.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (yearHeader != null)
                        {
                            yearHeader.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null)
                        {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeader != null)
                        {
                            yearHeader.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeader != null)
                        {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(this.trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeader != null)
                        {
                            shoutcastHeader.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeader != null)
                        {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after layout has measured the
                            // content. It is restored only when a description section is shown.
                            final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null)
                            {
                                final Runnable scroller = new Runnable()
                                {
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                };

                                scroll.post(scroller);
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeader != null)
                        {
                            descriptionHeader.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_PROGRESS :
                // A stream is fetched remotely unless its uri equals lastBadHtml, in which case
                // empty info is shown at once. An asset is opened from the app's assets, and any
                // other item goes to StreamTrackInfoTask. A null pendingItem removes the dialog in
                // a posted call, after this prepare returns.
                final AudioItem item = this.pendingItem;

                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        // The stream uri is compared with the value onError last stored.
                        if (isDifferentFromLastHtml(item.uri))
                        {
                            this.pendingItem = item;
                            final RemoteTrackInfoTask.ResultListener streamListener = new RemoteTrackInfoTask.ResultListener()
                            {
                                public void onResult(final StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                // A page that came but can't be read is remembered, so it is not fetched again.
                                public void onError(final String html, final int error)
                                {
                                    if (error == -3 || error == -1)
                                    {
                                        lastBadHtml = html;
                                    }
                                }
                            };

                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamListener);
                            this.infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }

                        return;
                    }

                    // Get info on local item.
                    this.pendingItem = item;

                    // Clears the fetch state, replaces the progress dialog with the info dialog
                    // and fills its fields. A null info leaves artist, album and year empty.
                    final TrackInfoCallback localListener = new TrackInfoCallback()
                    {
                        public void onTrackInfo(final TrackInfo info)
                        {
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(localListener);
                        this.infoTask = task;

                        try
                        {
                            String filename = item.uri;
                            // The asset path is the playlist folder plus "/" plus the item uri:
                            // folder F and uri a.mp3 give F/a.mp3. Without a folder, the uri is
                            // used alone.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info dialog is shown in a posted call with empty info.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }

                        return;
                    }

                    StreamTrackInfoTask task = new StreamTrackInfoTask(localListener);
                    this.infoTask = task;
                    task.execute(item.uri);
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * False for a null uri; otherwise true unless the uri equals the stored lastBadHtml.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return (html != null && !html.equals(Radio177069.this.lastBadHtml));
    }

    /**
     * Can be called from task callbacks, so the fetch state is cleared at once and all dialog work
     * is posted to the main-thread handler. There it removes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        this.infoTask = null;
        this.pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, info);
                    Radio177069.this.trackInfoScrollY = 0;
                    Radio177069.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stops any running info fetch before the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * System settings write access needs a user grant only from API 23 on; earlier versions always
     * return true.
     */
    boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Assumes a phone when no TelephonyManager is available; PHONE_TYPE_NONE means none.
     */
    boolean hasPhone()
    {
        boolean hasPhone = true;
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (mgr != null)
        {
            int phoneType = mgr.getPhoneType();
            hasPhone = (phoneType == TelephonyManager.PHONE_TYPE_NONE ? false : true);
        }

        return hasPhone;
    }

    /**
     * Hands the manager a fresh, empty playlist with this screen's folder, shuffle mode, repeat
     * OFF and id, together with the resource array ids for files, titles, descriptions and types.
     * The manager expands it, saves it after expanding and broadcasts PLAYLIST_EXPANDED or ERROR.
     * The spinner starts at once.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.elnovan.melbourne.Radio177069.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177069_PlaylistManager.class);

        // Playlist parameters: location of playlist, repeat and shuffle modes, owner name.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177069/radio_playlist_629043_504518_177069";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity class name, the same as in the builder used in onCreate.
        builder.id = getClass().getName();
        Radio177069_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass audio source info: resource IDs of files, titles, descriptions and track types.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177069_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177069_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177069_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177069_track_types);

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Let the playlist manager persist the playlist after expanding.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * The manager saves whatever list it holds as current, so this screen's list is set as current
     * before the service starts.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.elnovan.melbourne.Radio177069.PlaylistManager.action.SAVE", null, Radio177069.this, Radio177069_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio177069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
     * expansion. onCreate passes 0 as the age when a track info dialog is involved, and 24 hours
     * otherwise.
     */
    private void loadPlaylist(long expireMillisecs)
    {
        final Intent intent = new Intent("com.elnovan.melbourne.Radio177069.PlaylistManager.action.LOAD", null, this, Radio177069_PlaylistManager.class);

        // Load uses same filename as was used when saved.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillisecs);
        startService(intent);
    }

    /**
     * Shows the spinner on the refresh item if it exists; otherwise it stores the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshMenu()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any stored request, so a later menu build does not show it again.
     */
    private void hideRefreshMenu()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    protected void setContentView()
    {
        // Sets the shared audio layout, which holds the controls stub, the recycler and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate fills.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The broadcast manager is created here because onStart registers receivers with it. It then
     * inflates the controls stub, wires the buttons, sets up the recycler, restores dialog and
     * title state from the bundle, and reads the autoplay extras. Finally it builds the playlist
     * or asks the manager for it.
     */
    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio177069_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            controls.setInflatedId(ViewStub.NO_ID);
            View controlsView = controls.inflate();

            if (controlsView == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        this.playButton = (ImageButton)findViewById(R.id.play);

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        this.pauseButton = (ImageButton)findViewById(R.id.pause);

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        this.stopButton = (ImageButton)findViewById(R.id.stop);

        if (this.stopButton != null)
        {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);

        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (stationIndex == -1)// Not yet initialized.
        {
            stationIndex = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;

        if (bundle != null)
        {
            // Restore the dialog state.
            gettingTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = bundle.getString(KEY_LAST_BAD_HTML);
            this.pendingItem = (AudioItem)bundle.getParcelable(KEY_GETTING_TRACK_INFO);

            if (this.pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = bundle.getString(KEY_STATUS_TEXT);

            if (this.statusText != null)
            {
                // The saved title is shown again before any service broadcast arrives.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only to a fresh launch: a recreated activity or one opened from a
        // notification leaves playback as it is.
        this.autoPlayOnStart = (bundle == null && !fromNotification);

        // If the manager is idle, an expandable list is loaded from the file, which later goes to
        // the receiver; the age limit is 0 when a track info dialog is showing or being fetched. A
        // fixed list is built from the resource arrays now and shown at once.
        if (!Radio177069_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177069_track_types, R.array.Radio177069_track_files);

            if (playlistExpandable) // Podcast
            {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177069/radio_playlist_629043_504518_177069";
                builder = builder.withResources(this, R.array.Radio177069_track_files, R.array.Radio177069_track_titles, R.array.Radio177069_track_descriptions, R.array.Radio177069_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                this.playlist = builder.build();
                refreshList();
            }
        }
        else // Loading or expanding
        {
            // If the manager is busy, its result will arrive through the receiver. Only a fresh
            // launch recomputes the expandable flags, since a recreated one restored them from the
            // bundle. The spinner shows while an expansion runs.
            if (bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio177069_track_types, R.array.Radio177069_track_files);
            }

            if (Radio177069_PlaylistManager.isExpanding(this))
            {
                showRefreshMenu();
            }
        }

        // Make sure hardware volume controls change our audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is recorded.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the tint from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int lightVibrantColor, final int themeColor)
    {
        // -1 means no swatch color, so the controls' background is left alone.
        if (lightVibrantColor != -1)
        {
            this.toolbarColor = lightVibrantColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The theme color from the swatch replaces the derived tint; -1 derives it again.
        applyToolbarTheme(themeColor);
    }

    // Reconciles the cache states of the playlist items with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it.
         */
        Radio177069 activity;

        /**
         * Runs on a worker thread and reconciles each playlist item's cache entry with the disk.
         * With an audio service it also mirrors the player: the current item gets PLAYING,
         * STREAMING or PAUSED, stale playing states become STOPPED, and queued items start
         * downloading. Without one it only fixes the downloaded flags. It checks for cancellation
         * on every iteration and returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null)
            {
                boolean storageReadable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside the current playlist the comparison is made against a placeholder
                    // item, and no item gets the current-item treatment, since isCurrentPlaylist
                    // is false.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A downloaded flag whose file is gone, or whose cache is
                                // disabled, is turned off.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // A queued item starts downloading only when auto download is
                                // allowed and the item is downloadable and not a stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isStream())
                                    {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;

                                // The current item follows the player: a streaming play gives
                                // STREAMING, any other play gives PLAYING, paused gives PAUSED,
                                // and any other state leaves the item unchanged.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded flags are fixed, by the same rules as
                    // above.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A file that is still there needs no change, so changed stays
                                // untouched for that item.
                                if (cacheItem.downloaded)
                                {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    // Without the flag, only a DOWNLOADED state needs checking;
                                    // other states are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Returned as a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread and redraws every row only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
