/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a second bound AudioCacheService tracks each track's download and play state. onStart
 * binds both services and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them, so service calls and receiver callbacks happen between those two points. The
 * playlist is built either directly from resource arrays or, when it can be expanded, by a
 * playlist-manager service that loads, expands and saves a JSON file and reports back through
 * PLAYLIST_* broadcasts. Player broadcasts update the toolbar title, seek bar, time text and
 * play/pause buttons, and a blink timer flashes the time while paused. Row context menus open
 * track-info dialogs, share text, set sounds after a two-step permission flow, and start, cancel
 * or delete cached downloads.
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

/**
 * Serves as the click listener for the toolbar buttons and as both row listeners of
 * PlaylistAdapter, so toolbar taps arrive in onClick, row taps in onItemClick and row long-presses
 * in onCreateItemContextMenu.
 */
public class Radio177063 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Permission request codes
    private static final int PERMISSION_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 are passed to requestPermissions and, once storage access is granted, pick
     * which RingtoneManager type setPlaylistItemAsSound applies. Code 50 belongs to a different
     * flow: it is the request code for the system write-settings screen and comes back through
     * onActivityResult.
     */
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * In the row context menu the group id selects the action and the item id holds the playlist
     * position, because onCreateItemContextMenu passes the position as the item id and
     * onContextItemSelected reads getItemId back as the position. onCreateItemContextMenu adds
     * groups 1, 2, 3, 4 and 6; onContextItemSelected also handles the other groups.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_START_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    // Dialogs
    private static final int AUDIO_DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through showDialog, onCreateDialog and onPrepareDialog. Preparing GET_TRACK_INFO
     * starts the metadata fetch behind a progress dialog, and TRACK_INFO displays what the fetch
     * produced.
     */
    private static final int AUDIO_DIALOG_GET_TRACK_INFO = 3;

    /**
     * Written to audioService.playerType and added as the PLAYER_TYPE extra each time this screen
     * hands its playlist to the player or asks it to play.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    // Saved state keys
    private static final String TRACK_INFO_DIALOG_BUNDLE_ID = "ShowingTrackInfo";
    /**
     * Keys written in onSaveInstanceState and read back in onCreate, so an open info dialog, a
     * fetch in progress, the title text and the refresh-menu state survive re-creation.
     */
    private static final String TRACK_LAST_BAD_HTML_BUNDLE_ID = "LastBad7Html";
    private static final String TRACK_INFO_PENDING_TRACK = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_BUNDLE_ID = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_BUNDLE_ID = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_BUNDLE_ID = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_BUNDLE_ID = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_BUNDLE_ID = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_BUNDLE_ID = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_BUNDLE_ID = "TrackInfoScrollY";
    private static final String STATUS_TEXT_BUNDLE_ID = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_BUNDLE_ID = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_BUNDLE_ID = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_ID = "PlaylistIsExpandable";
    /**
     * Extra on the launching intent. A value of 0 or more makes that track play as soon as both
     * the service and the playlist are ready.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;

    // Service binding
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    private CacheLoader cacheListener;
    /**
     * A new task is created on each cache-service connection and cancelled in onStop, so it never
     * outlives the binding it reads from.
     */
    private CacheSyncTask syncTask;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Toolbar playback components
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * Mirror of the title text. setTrackTitle stores it even when the view is missing, the state
     * bundle saves it, and the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Starting text colors; applyToolbarTheme replaces them once the theme or the toolbar swatch
     * supplies a color.
     */
    private int toolbarTextColor = -536870913;
    private int accentTextColor = -536870913;

    // Content views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * -1 means not yet resolved. onCreate fills it from StationNames.getDefaultId, and the share
     * actions pass it to StationNames.getName for their fallback text.
     */
    int defaultColor = -1;

    // Track context item
    private int pendingRequestCode = -1;
    /**
     * Carry a permission request across asynchronous steps (confirm dialogs, the system settings
     * screen, the runtime permission prompt). pendingRequestCode holds a PERMISSION_* code and
     * pendingPermissionAction the playlist position. -1 in either one means nothing is pending,
     * and every outcome path resets both to -1.
     */
    private int pendingPermissionAction = -1;

    // Track info
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. It is filled either by setTrackInfo (streams) or by the
     * TrackInfoCallback (files), read by onPrepareDialog, and saved in the state bundle so a
     * recreated screen shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog is up, and it
     * is saved as a Parcelable so that a recreated screen reopens the dialog and restarts the
     * fetch.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * A URI whose metadata page failed. isDifferentFromLastHtml reads it so the same stream is not
     * fetched again. It is written from the remote task's error callback, and volatile makes that
     * write visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is requested until OK or cancel closes it. It is saved
     * so the dialog can reopen after re-creation.
     */
    boolean showingTrackInfo;

    // Playlist state
    private boolean progressPending;
    /**
     * progressPending records that startRefreshProgress ran before a refresh menu item existed, so
     * onCreateOptionsMenu shows the spinner then. refreshNeeded decides whether that menu keeps
     * its refresh item at all.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand.
     * This switches onCreate, onRestart and onStop to the load, expand and save path.
     */
    private boolean playlistExpandable;

    // Service state
    private boolean serviceBound = false;
    /**
     * serviceBinding is set while a bind call is outstanding, so onStart does not bind a second
     * time before onServiceConnected has set serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * autoPlayPending requests that track 0 be played on a fresh launch, and autoPlayTrack (-1 for
     * none) requests a specific track. Whichever of onServiceConnected and refreshPlaylistView
     * finds both the service and the playlist present acts on them and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    // Context menu config
    private boolean ringtoneEnabled = false;
    /**
     * Ringtone, notification and alarm entries start disabled, so onCreateItemContextMenu does not
     * add them and onContextItemSelected ignores them; sharing starts enabled.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Action bar share
    private boolean shareMenuVisible = true;

    /**
     * showToast creates one Toast the first time and afterwards swaps its text, instead of
     * building a new Toast for each message.
     */
    private Toast toast = null;

    // Blink state
    private boolean blinkVisible = false;

    /**
     * Created together with the activity, so it posts to that thread's looper. showTrackInfo and
     * the fetch error paths use it to open and remove dialogs from whatever thread calls them.
     */
    private final Handler handler = new Handler();

    /**
     * Runs when the player binding completes. It reconciles which playlist the service holds and
     * then performs any pending autoplay.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder, and serviceReference.get() returns the service
            // instance. A null result leaves audioService null, and the checks below allow for
            // that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // On reconnecting to a player that is paused on this playlist, the blinking time
            // display restarts, because onStop stopped it.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that matches ours, its
                // instance is adopted so that the current index and state come from the service.
                // If the service's list is empty, ours is handed over. If the service holds a
                // different non-empty list, that list stays in place.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the service's instance so that the rows show
                        // the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // Computed after the adoption step above, so an adopted list counts as equal.
                boolean areEqual = playlist.matches(audioService.getPlaylist());

                // The track from the intent extra takes priority, and the early return means
                // autoPlayPending is cleared without acting on it. Example: autoPlayTrack 3 with
                // the player stopped gives playTrackAt(3). If the player is already playing this
                // playlist, nothing starts, but both flags are still cleared.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && areEqual == false))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Fresh-launch autoplay starts track 0, but only when the player is stopped, or
                // paused on a different playlist, so playback that is already running is not
                // interrupted.
                if (autoPlayPending)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && areEqual == false))
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On cache binding it selects the cache file, merges the entries from the per-screen file into
     * it, and starts a CacheSyncTask that reconciles each row with the files on disk and the
     * player.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // selectFile is called before mergeAndDelete, and the sync task starts only after both
            // calls have returned, so it reads the cache in its post-merge state.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177063_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio177063.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the binding flag so onStart binds again, and drops cacheListener.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Toggles the current time display while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips visibility and then inverts blinkVisible, so successive ticks
            // alternate hidden and shown. Because a tick can leave the view invisible, every
            // caller that stops the timer then sets it VISIBLE explicitly.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Maps player broadcasts onto the toolbar controls and the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback started from another list does not move these controls.
            if (!isPlaylistPlaying())
                return;

            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to contain the exact name of a constant; a missing or
                // unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Stopped resets the seek bar and the time to zero, shows the play button, and
                    // stops the blink with the time forced visible.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked unless it already shows the no_track text. Example:
                        // statusText "News" becomes "", while a title that equals no_track is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    // Preparing shows the service's current title and switches to the pause button
                    // before any audio starts, with the position reset to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // updatePlaybackUi posts progressRunnable, which restarts the
                        // once-a-second position polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // Paused keeps the last position on screen and starts the blink so the paused
                    // time flashes.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }

                    default:
                        break;
                }

                // After any state change all rows are redrawn, so their per-track indicators
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action))
            {
                // With the seek bar present its progress follows the position; in both branches
                // the time text receives the formatted position.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }

                else
                {
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            }

            else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");

                // Empty or missing text falls back to the no_track string. When the player is
                // stopped and the title shows anything other than no_track, the new text is
                // replaced by "", which keeps a stopped player's title blank.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);

                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }

            else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action))
            {
                // A player error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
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

            if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the results of the playlist manager's load, expand, save and error actions and
     * installs the resulting playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: it is true only when a player is bound
                // and either holds no playlist or holds one that matches the old list. The player
                // is then pointed at the new list further down.
                boolean areEqual = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Repeat and shuffle modes are read from the old list before the swap and copied
                // onto the loaded one, so a reload keeps the user's settings. getPlaylistMode has
                // to run before playlist is reassigned.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio177063_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist moves the player's current track and playback state onto
                    // the new list before the rows are redrawn from it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded list, with its carried-over modes, is written back to the JSON
                    // file through the manager.
                    savePlaylist();

                    if (areEqual)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlaylistPlaying())
                        {
                            AudioService.PlaybackState state = audioService.getPlaybackState();

                            // When the player is paused on this list, the blink restarts after the
                            // swap.
                            if (state == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            }

            else if ("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is expanded from the resource arrays;
                // the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if ("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for PLAYLIST_LOADED, but without savePlaylist, since expandPlaylist
                // already asked the manager to save after expanding. The refresh spinner stops
                // even when no playlist came back.
                boolean areEqual = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio177063_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (areEqual)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                stopRefreshProgress();
            }

            else if ("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on: it stops the spinner that expandPlaylist
                // started. valueOf throws when the extra holds a name that is not a PlaylistStatus
                // constant.
                String statusString = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus)
                    {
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
     * Builds the share text for an item as the title, then the album, artist and year in
     * parentheses (only those that are non-empty, comma-separated), then the URI for remote items,
     * and wraps the result in the listening_to string. Example: title "T", album "A", year "Y",
     * remote item with URI "u" gives "T (A, Y) u". An item without a title gives just its URI, and
     * a null item gives listening_to with "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = item.title;

                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";

                    if (hasAlbum)
                    {
                        nowPlaying += album;

                        if (hasArtist)
                            nowPlaying += ", " + artist;

                        if (hasYear)
                            nowPlaying += ", " + year;
                    }

                    else if (hasArtist)
                    {
                        nowPlaying += artist;

                        if (hasYear)
                            nowPlaying += ", " + year;
                    }

                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // Only remote items get their URI appended after the title and details.
                boolean hasUrl = item.isRemote();

                if (hasUrl)
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += item.uri;
                }
            }

            else
            {
                // Without a title the URI stands alone, whether or not the item is remote.
                if (item.uri != null && item.uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Polls the player once a second for the position. It reschedules itself only while isPlaying
     * is true, so pausing or stopping ends the loop at the next tick.
     */
    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the player reports none, so the time text shows
                    // "0:00" instead of a formatted value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }

                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The next tick is posted on the seek bar when it exists and on the time view
                    // when it does not.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }

                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));

                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Produces "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the row position as its item id, and onContextItemSelected relies on
        // that. Invalid positions produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry additionally needs telephony, so devices without a phone radio
            // never see it.
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Second permission gate for setting a sound: it checks external-storage write access and
     * performs the action immediately when it is already granted. Otherwise it asks for the
     * permission, either after a rationale dialog or directly, and onRequestPermissionsResult
     * finishes the job using the stored pending values.
     */
    private void checkStoragePermissionThenSet(final int requestCode, int menuItemId)
    {
        // Stored before any prompt so that the rationale dialog and onRequestPermissionsResult
        // know which sound type and position to apply.
        pendingRequestCode = requestCode;
        pendingPermissionAction = menuItemId;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The positive button asks with pendingRequestCode rather than the parameter, so
                // it uses whatever request is pending when the user taps OK.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio177063.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    // Cancel, any other button, and back or outside-touch
                                    // dismissal (the cancel listener) all clear the pending
                                    // request, so only OK leaves it in place.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionAction = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPermissionAction = -1;
                            }
                        }
                );
            }

            else
            {
                // Without a rationale the system prompt appears directly, and its answer arrives
                // in onRequestPermissionsResult under this request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }

        else
        {
            // With the permission already granted, the code maps to a RingtoneManager type. A code
            // outside 1 to 3 does nothing, and the pending values are cleared either way.
            switch (requestCode)
            {
                case PERMISSION_SET_RINGTONE:
                    setPlaylistItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION:
                    setPlaylistItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM:
                    setPlaylistItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * Switches from the progress dialog to the info dialog once metadata is available.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared right away so that cancelling the progress dialog and onSaveInstanceState no
        // longer see a fetch in progress, even before the posted runnable runs.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            // Posted through the handler so that the dialog calls run on the activity's looper
            // even when a task callback calls this method.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // info request creates a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. With metadata the song title is appended after a blank
     * line and a status block is built; without metadata only the item title is used. Artist,
     * album and year are always cleared, and the description always comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;

        // The check compares references with the object StreamInfo.empty() returns, so only that
        // instance, or null, takes the title-only branch.
        if (info != null && info != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");

            // Example: item title "Station" and song title "Song" give "Station", two line
            // separators, then "Song"; an empty song title leaves just "Station".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;

            // Five lines, one per separator: online or offline (any non-zero status counts as
            // online), current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }

        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The mode is written to both the screen's list and the player's list, because after a load or
     * sync the two may be different objects. It is then persisted under PLAYLIST_MODE. The
     * options-menu callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // commit writes synchronously, so the saved mode is on disk before this method
                // returns.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat mode goes to the player through setRepeatMode rather than by setting a field, and
     * also to the local list and to preferences under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons; callers tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible once both views are found. Pause appears only when
     * playing is true and the player holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaylistPlaying();

        // The views are looked up lazily because onStop and playTrackAt clear some of these cached
        // references and the controls are inflated from a stub.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty. Otherwise the cache
     * service supplies the full path and the file's existence is tested. CacheSyncTask calls this
     * from its background thread.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True only for a non-null URI other than the last failed one. A null URI therefore skips the
     * remote fetch and shows empty stream info.
     */
    private boolean isDifferentFromLastHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Moves the player's current track and state onto a newly loaded or expanded list, then makes
     * that list the player's. If the player holds a list that neither equals the screen's old list
     * nor matches the new one, it returns without touching the player.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the player's list equals the screen's current list, no index is carried and
                // only the playback state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The player's own index is reused when the item at that index is the one the
                    // player reports as current. Example: index 4 with item 4 playing makes the
                    // new list's current index 4.
                    int index = servicePlaylist.getCurrentIndex();

                    // Otherwise the playing item is searched for in the new list, first with
                    // indexOf and then by URI. Example: indexOf gives -1 but the same URI sits at
                    // 2, so the index becomes 2. With no current item the index stays -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }

                        else
                            index = -1;
                    }

                    // An index of -1, or one out of range for the new list, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever a player is bound and newPlaylist is non-null, including the case
            // where the player held no list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The Toast is created once with empty text and then reused; null or empty messages
            // never reach this point.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // Stored first, so the saved state and the Stopped and now-playing checks see the text
        // even when the title view cannot be found.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Continues the sound-setting flow after the system write-settings screen closes. If the
     * permission was granted, the stored code and position go on to the storage check; otherwise
     * the pending request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PERMISSION_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingPermissionAction != -1)
                        checkStoragePermissionThenSet(pendingRequestCode, pendingPermissionAction);
                }

                else
                {
                    pendingRequestCode = -1;
                    pendingPermissionAction = -1;
                }
                break;
            }
        }

        // super receives every result, including this code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the row menu actions. The item id is the playlist position, and each handled group
     * returns true even when its feature flag is off, so those clicks never reach super.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // An id of -1 falls through to the base class.
        if (position != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    // Setting any system sound needs two grants in sequence: the write-settings
                    // permission first (via the system screen when missing) and then storage
                    // access in checkStoragePermissionThenSet.
                    if (ringtoneEnabled)
                    {
                        // We need the WRITE_SETTINGS permission to set a ringtone
                        if (canWriteSettings())
                            checkStoragePermissionThenSet(PERMISSION_SET_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                    }
                    return true;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        // We need the WRITE_SETTINGS permission to set a notification sound
                        if (canWriteSettings())
                            checkStoragePermissionThenSet(PERMISSION_SET_NOTIFICATION, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
                    }
                    return true;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        // We need the WRITE_SETTINGS permission to set an alarm sound
                        if (canWriteSettings())
                            checkStoragePermissionThenSet(PERMISSION_SET_ALARM, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, position);
                    }
                    return true;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(audioItem);

                                // This fallback names the station from defaultColor and applies
                                // only when the built text is empty.
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultColor));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }

                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    return true;

                case CONTEXT_MENU_GROUP_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // reads it to decide what to fetch.
                            pendingTrack = audioItem;
                            showDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;

                case CONTEXT_MENU_GROUP_PLAY:
                // Play and Resume both restart through playTrackAt at the chosen position.
                case CONTEXT_MENU_GROUP_RESUME:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaylistLoaded = playlist.matches(audioService.getPlaylist());
                        // Stop and pause act only when this playlist is the one the service holds
                        // and the position is its current track.
                        if (isPlaylistLoaded && playlist.isCurrentIndex(position))
                        {
                            // Autoplay is turned off and the stop action goes to the player as a
                            // service intent, the same route the toolbar Stop button uses.
                            audioService.playerType = PLAYER_TYPE_RADIO;

                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;

                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaylistLoaded = playlist.matches(audioService.getPlaylist());

                        if (isPlaylistLoaded && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;

                // Reset clears the stored progress for that URI. If the row is the player's
                // current track on this playlist, the player is reset first. Rows are redrawn only
                // when something changed, which also needs a bound cache service in the
                // other-track case.
                case CONTEXT_MENU_GROUP_RESET:
                { // Scope declarations
                    boolean refresh = false;

                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaylistLoaded = playlist.matches(audioService.getPlaylist());

                        // For the current track, resetPlayer runs even without a bound cache
                        // service, and the rows are still redrawn.
                        if (isPlaylistLoaded && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();

                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUri(position), 0);

                            refresh = true;
                        }

                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                                refresh = true;
                            }
                        }

                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    return true;
                }

                // Only downloadable, non-stream items qualify. With the cache service bound the
                // download starts directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts
                // the service.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        // Streams are excluded here and in Start Download, as there is no finite
                        // file to fetch.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                        {
                            Intent intent;

                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            else
                                audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }

                    return true;
                }

                // Delete does not check whether the item is downloadable; without a bound cache
                // service it sends a DELETE intent.
                case CONTEXT_MENU_GROUP_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            Intent intent;

                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }

                            else
                                audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }

                    return true;
                }

                // Cancelling needs the bound cache service; there is no intent fallback, so with
                // no binding the click does nothing.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }

                    return true;
                }

                // Start Download hands the cache service a PendingIntent that, when fired, runs
                // AudioService's PLAY action for this position. The intent carries the player
                // type, playlist id, manager prefix, the title if present, and a nested
                // PendingIntent that reloads this screen's JSON playlist.
                case CONTEXT_MENU_GROUP_START_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                        {
                            // Each PendingIntent gets its own IdGenerator request code, so the
                            // load and play intents, and those from earlier downloads, are kept as
                            // separate PendingIntents instead of matching and replacing one
                            // another.
                            int uniqueId = IdGenerator.next();
                            PendingIntent intent;

                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                            if (playlist != null)
                                playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", playlist.id);

                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177063_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);

                            // The load intent is wrapped separately so that whatever fires the
                            // play intent can also rebuild this playlist.
                            Intent loadIntent = Radio177063_PlaylistManager.createLoadIntent(this, "Radio177063_playlist.json");

                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    PendingIntent.FLAG_IMMUTABLE);

                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            intent = PendingIntent.getService(this,
                                    uniqueId,
                                    playIntent,
                                    PendingIntent.FLAG_IMMUTABLE);

                            if (intent != null)
                            {
                                // With a bound service the download starts directly; otherwise the
                                // same play PendingIntent travels as AUTOPLAY_INTENT in a DOWNLOAD
                                // intent with AUTOPLAY true.
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.uri, false, true, intent);

                                else
                                {
                                    Intent cacheIntent;
                                    cacheIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }

                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        }
                    }

                    return true;
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the toolbar buttons, plus shuffle and repeat indicators found in the row or toolbar
     * layouts.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            int resId = view.getId();

            if (resId == R.id.play)
            {
                if (audioService != null)
                {
                    // Ensure the correct playlist is being used for service status
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Playback resumes at the list's current index, or index 0 when there is no
                    // playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (resId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (resId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (resId == R.id.prev)
            {
                // Previous and next go to the player only when it holds this playlist. Otherwise
                // they just move the local current index and redraw the rows, without starting
                // playback.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (resId == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (resId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged by getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            else if (resId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the
                // mode is taken as OFF, so a tap sets ONE_TRACK on the player only.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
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
    }

    /**
     * Sets up the controls, restores saved state, decides autoplay, then either asks the manager
     * for the playlist or builds it from the resource arrays.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched here because onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar title
        setToolbarTitle(R.string.Radio177063_activity_title);

        // Playback controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // Inflate the controls in the layout
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 equals View.NO_ID, so the inflated root keeps the id defined in
            // radio_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Need to initialize and set listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        // Play, pause and stop route into onClick; the other buttons rely on onClick being set in
        // their layouts.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not alter its own dimensions,
        // which skips a relayout of the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a later re-creation starts again from -1 and resolves it again.
        if (defaultColor == -1)
            defaultColor = StationNames.getDefaultId(this);

        boolean showTrackInfo = false;

        // Restores the dialog, fetch, title and refresh-menu state that onSaveInstanceState wrote.
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_BUNDLE_ID);
            showingTrackInfo = showTrackInfo;

            lastBadHtml = savedInstanceState.getString(TRACK_LAST_BAD_HTML_BUNDLE_ID);

            pendingTrack = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_PENDING_TRACK);

            // A fetch saved in progress counts as showing track info, which also forces a zero max
            // age for the playlist load below.
            if (pendingTrack != null)
                showTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_ID);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_ID);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_ID);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_ID);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_ID);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_ID);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_ID, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_ID);

            if (statusText != null)
                setTrackTitle(statusText);

            // The spinner and refresh flags are restored so that onCreateOptionsMenu rebuilds the
            // menu as it was.
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_ID);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_ID);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_ID);
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track-0 autoplay is armed only for a fresh launch not made from a notification. Example:
        // a rotation (saved state present) or a notification tap leaves it false.
        autoPlayPending = savedInstanceState == null && fromNotification == false;

        // When the manager is idle, the playlist source is decided here; when it is already
        // loading or expanding, its broadcast will deliver the list.
        if (!Radio177063_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177063_track_types, R.array.Radio177063_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms, a one-day limit on the age of the cached
                // playlist file. It is passed as 0 instead while track info is showing or pending.
                long maxAge = 1000 * 60 * 60 * 24;

                if (showingTrackInfo || showTrackInfo)
                    maxAge = 0;

                requestPlaylistLoad(maxAge);
            }

            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager round-trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177063/radio_playlist_629043_504518_177063";
                builder = builder.withResources(this,
                        R.array.Radio177063_track_files,
                        R.array.Radio177063_track_titles,
                        R.array.Radio177063_track_descriptions,
                        R.array.Radio177063_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, matching the id expandPlaylist gives
                // its builder.
                builder.id = getClass().getName();

                // Get a new Playlist
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        else
        {
            // On a fresh start during a manager operation the refresh item is still decided; with
            // saved state the restored flags are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177063_track_types,
                        R.array.Radio177063_track_files);

                refreshNeeded = playlistExpandable;
            }

            // startRefreshProgress may only set progressPending here, because the options menu
            // does not exist yet.
            if (Radio177063_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded at creation; the shown code only stores it.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Creates each dialog once; onPrepareDialog fills or starts it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case AUDIO_DIALOG_TRACK_INFO:
            {
                // Inflated with no parent because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // restoring the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case AUDIO_DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch task with interruption
                        // and removes the dialog, so the next request creates a new one. Once the
                        // task reference is null the dialog just closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return trackInfoDialog;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the options menu from the current flags and runs again whenever the menu is
     * invalidated.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action with its icon; with sharing hidden the item is
        // removed.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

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
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is applied now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                startRefreshProgress();
        }

        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch. onSaveInstanceState runs before onDestroy, so a fetch already
     * saved in the bundle is restarted by the new instance.
     */
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            if (trackInfoTask != null)
            {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * done stays false for unhandled ids and for the shuffle items, so those reach super as well.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean done = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String nowPlaying = "";

                // When the player has a track, its title is shared even if it belongs to another
                // screen's playlist; the no_track placeholder is never shared as a title.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem item2 = audioService.getCurrentItem();

                    // Remote items add their URI after the title, separated by a space.
                    if (item2 != null && item2.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += item2.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());

                // If nothing could be described, the share text falls back to the station name.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultColor));

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                done = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                done = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                done = true;
                break;
            }
        }

        return done || super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        super.onPause();

        // The scroll position and player state are saved on each pause, so leaving the screen by
        // any route keeps them.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog; it runs before each showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case AUDIO_DIALOG_TRACK_INFO:
            {
                // Nothing is filled once the dialog has been dismissed or its view has not been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section shows its heading, divider line and text together when the text is
                // non-empty, and hides all three otherwise. The album, year, stream-status and
                // description sections below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, after the new text has
                        // been laid out, so that the description's full height can be scrolled.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;
            }

            case AUDIO_DIALOG_GET_TRACK_INFO:
            {
                // Copied to a final local so the callbacks below keep this item even if
                // pendingTrack changes.
                final AudioItem item = pendingTrack;

                if (item != null)
                {
                    // Streams fetch metadata from their URI; other items read tags from an asset
                    // or a file.
                    if (item.type.isStream())
                    {
                        // A URI that failed last time skips the network and shows the item with
                        // empty stream info.
                        if (isDifferentFromLastHtml(item.uri))
                        {
                            pendingTrack = item;

                            RemoteTrackInfoTask.ResultListener callback = new RemoteTrackInfoTask.ResultListener()
                            {
                                @Override
                                public void onResult(StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                // A page that came but can't be read is remembered, so it is not fetched again.
                                @Override
                                public void onError(String uri, int code)
                                {
                                    if (code != -2)
                                        lastBadHtml = uri;
                                }
                            };

                            // Stored in trackInfoTask so that cancelling the progress dialog or
                            // destroying the screen can cancel it.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }

                        else
                        {
                            // With StreamInfo.empty() setTrackInfo uses the item title alone and
                            // leaves the status section empty, so it is hidden.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }

                    else
                    {
                        pendingTrack = item;

                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // The progress dialog is closed and the fields are filled before
                                // showDialog, so onPrepareDialog for TRACK_INFO finds them ready.
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                                trackInfoTitle = item.title;
                                // A null result leaves artist, album and year empty, which hides
                                // those sections.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(AUDIO_DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;

                            try
                            {
                                String assetFolder = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;

                                // Example: folder "F" and URI "a.mp3" open asset "F/a.mp3"; a null
                                // or empty folder opens "a.mp3".
                                if (folderName != null && !"".equals(folderName))
                                    assetFolder = folderName + "/" + assetFolder;

                                AssetFileDescriptor afd = getAssets().openFd(assetFolder);
                                task.execute(afd);
                            }

                            catch (IOException e)
                            {
                                // If the asset cannot be opened, no task runs, and the dialog
                                // falls back to the title and description through showTrackInfo
                                // with null info.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }

                        else
                        {
                            // Items that are neither streams nor assets are read through
                            // StreamTrackInfoTask using their URI.
                            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }

                else
                {
                    // With nothing pending, for example after the fetch finished during
                    // re-creation, the progress dialog is removed at once.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(AUDIO_DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage prompt. The pending sound is applied only when the first result is a
     * grant; an empty result array (a cancelled request) or a denial applies nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            case PERMISSION_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted, update the ringtone
                    setPlaylistItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case PERMISSION_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted, update the notification sound
                    setPlaylistItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case PERMISSION_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted, update the alarm sound
                    setPlaylistItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                // Let the superclass handle this request
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending values are cleared for every code, including those passed to super.
        pendingRequestCode = -1;
        pendingPermissionAction = -1;
    }

    protected void onRestart()
    {
        super.onRestart();

        // On returning to a stopped screen, an expandable list is brought up to date: an EXPANDED
        // status leads to another expansion, and a SAVED status to a load with the one-day age
        // limit.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio177063_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(1000 * 60 * 60 * 24);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is handing over to a configuration-change replacement; onPause
        // resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is in progress, so that onCreate restarts it.
        if (pendingTrack != null)
            outState.putParcelable(TRACK_INFO_PENDING_TRACK, pendingTrack);

        outState.putString(TRACK_LAST_BAD_HTML_BUNDLE_ID, lastBadHtml);
        outState.putBoolean(TRACK_INFO_DIALOG_BUNDLE_ID, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_ID, trackInfoScrollY);
            }
        }

        // The fields are saved even when no dialog is showing, so a later open of the same data
        // has them.
        outState.putString(TRACK_INFO_TITLE_BUNDLE_ID, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_BUNDLE_ID, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_BUNDLE_ID, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_BUNDLE_ID, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_ID, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_ID, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_ID, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_ID, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_ID, playlistExpandable);

        outState.putString(STATUS_TEXT_BUNDLE_ID, statusText);
    }

    /**
     * Binds both services and registers the receivers that onStop released, then refreshes the
     * toolbar.
     */
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Binding is skipped while bound or while an earlier bind is still outstanding; the START
        // intent carries the radio player type.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever it is not; its connection starts the sync task.
        if (!cacheBound)
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when null, matching onStop, which
        // unregisters it and sets it back to null.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.melbourne.Radio177063.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // This refresh uses whatever player reference is present; once onServiceConnected fires,
        // it refreshes again.
        updatePlaybackUi();
    }

    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable)
        {
            if (!Radio177063_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, because it reads that
        // service.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceBound)
        {
            unbindService(playerServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookup finds them again, and updatePlaybackUi sees
        // a null title view and sets the title afresh.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and progressPending, so a stopped screen does not bring the spinner
        // back in its next menu.
        stopRefreshProgress();

        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Supplies the base activity with the class names from the activity_000_classes array.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String itemName = getString(R.string.Radio177063_activity_title);
        return itemName;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A swatch of -1 leaves the control bar's background alone, but the text color is applied in
     * both cases.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);

            if (toolbar != null)
                toolbar.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    protected void onUserLeaveHint()
    {
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Other types throw, and every
     * call in this class passes one of the three handled constants.
     */
    private String getSoundTypeName(int type)
    {
        String soundType = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return soundType;
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text. A color of -1 means
     * taking the text color from the toolbar theme, and if that theme attribute does not resolve,
     * the previous toolbarTextColor is kept.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTextColor = color;
            }
        }

        else
            toolbarTextColor = color;

        // The accent color starts as the text color and is replaced with the theme's accent when
        // the toolbar theme resolves.
        accentTextColor = toolbarTextColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setTextColor(toolbarTextColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null)
            currentTime.setTextColor(toolbarTextColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

    }

    private boolean canWriteSettings()
    {
        boolean writeSettingsAllowed = true;

        // Before Android 6.0 (API 23) WRITE_SETTINGS was granted at install, so older versions
        // report true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            writeSettingsAllowed = Settings.System.canWrite(this);

        return writeSettingsAllowed;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound needs external storage mounted for writing.
     */
    private static boolean isExternalStorageMounted()
    {
        return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void requestPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177063.PlaylistManager.action.LOAD",
                null,
                this,
                Radio177063_PlaylistManager.class);

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177063_playlist.json");
        // The manager decides from the age limit whether the saved file can be reused; 0 is passed
        // while track info is pending.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * First gate for setting a sound: it explains the need, then opens the system write-settings
     * screen for this package, whose result arrives in onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, int menuItemId)
    {
        pendingRequestCode = requestCode;
        pendingPermissionAction = menuItemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI opens the settings page for this app
                                // specifically.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionAction = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionAction = -1;
                    }
                })
        ;
    }

    /**
     * Checks each precondition in turn and stops at the first failure with a toast: storage
     * mounted, a playlist, a valid item, not a live stream, and, for ringtones, a phone radio. It
     * then passes the item, folder and type to SetRingtoneService.
     */
    private void setPlaylistItemAsSound(int id, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(id))
            item = playlist.getItem(id);

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot become system sounds, so they are refused with the sound type named
        // in the toast.
        if (item.type.isStream())
        {
            String soundType = getSoundTypeName(type);

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();

            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item and the playlist folder go to the service so it can locate the file.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks up the time view lazily and ignores the text when the view is absent.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * True whenever the player holds a playlist matching this one, whether it is playing, paused
     * or stopped; callers that need "actually playing" also check the state.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts the track at id on this playlist, making the player adopt this list first.
     */
    private void playTrackAt(int id)
    {
        // Ensure the current track is set even if we're not playing
        if (playlist != null)
            playlist.setCurrentIndex(id);

        // The current index is set even without a player, so a later bind or Play resumes at this
        // track.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        AudioItem item = null;

        // The item comes from the adapter, so id must be a valid adapter position; a null item
        // means nothing is sent.
        if (adapter != null)
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(id);

        if (item != null && audioService != null)
        {
            // Ensure the service is using the correct playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", id);
            startService(intent);

            // Clearing the cached title view makes the following updatePlaybackUi set the title,
            // because it only does so when this reference is null.
            trackTitleView = null;

            // If the player is not yet bound, the play intent also serves as the bind intent;
            // otherwise the toolbar is refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }

            else
                updatePlaybackUi();
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result, and
     * shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177063.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio177063_PlaylistManager.class);

        // The manager is given a builder list with the folder, the modes and the class-name id
        // before the service starts, so the expanded playlist carries those settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177063/radio_playlist_629043_504518_177063";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio177063_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177063_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177063_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177063_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177063_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177063_playlist.json");
        // Asks the manager to save to the JSON file after expanding, which is why the EXPANDED
        // handler does not save again.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177063.PlaylistManager.action.SAVE", null, this, Radio177063_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177063_playlist.json");
        // The current list is set before startService, so the manager saves this instance.
        Radio177063_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, restores the
     * scroll position, and then performs any pending autoplay. onServiceConnected does the same
     * check, so autoplay runs in whichever of the two finds both the service and the playlist
     * present.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio177063)
            );
        }

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListIndex();

        if (playlist != null && audioService != null)
        {
            // The launch-intent track is consumed here even if the player was busy and nothing
            // started.
            if (autoPlayTrack >= 0)
            {
                boolean areEqual = playlist.matches(audioService.getPlaylist());

                // Autoplay starts only if the service is stopped, or is paused on a
                // different playlist; playback already running is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && areEqual == false))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }

            else if (autoPlayPending)
            {
                boolean areEqual = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && areEqual == false))
                    playTrackAt(0);
            }

            else
                return;

            // Reached only when one of the autoplay branches ran, so a later call does not start
            // playback again.
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file rather than getPreferences, so the shuffle and repeat modes are not
     * stored in this activity's own file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the screen's list, then the player's shuffle mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;

            else if (audioService != null)
                result = audioService.getShuffleMode();

            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when none was
     * saved.
     */
    private void restoreListIndex()
    {
        // Restore the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for example an empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Save the scroll position and the player state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The playback state name and current index are saved next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * If the refresh menu item does not exist yet, progressPending stays true so
     * onCreateOptionsMenu shows the spinner when it builds the menu.
     */
    private void startRefreshProgress()
    {
        boolean tryAgain = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            tryAgain = false;
        }

        progressPending = tryAgain;
    }

    /**
     * Restores the plain refresh icon and cancels any deferred spinner request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        progressPending = false;
    }

    /**
     * Brings the title, time and play/pause buttons in line with the player, but only when the
     * player holds this playlist; otherwise nothing changes.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                // The title is set only when the cached view is null, that is on first use or
                // after onStop or playTrackAt cleared it.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getCurrentTitle());

                int position = audioService.getPosition();

                if (position != -1)
                    setTimeText(TimeFormatter.format(position));

                else
                    setTimeText("0:00");

                // While playing, position polling is started by posting progressRunnable.
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }

            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; doInBackground reads the activity's fields
         * on a background thread without locking.
         */
        Radio177063 activity;

        /**
         * Returns a Boolean, true when any cache entry was changed, so that onPostExecute knows
         * whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both switches are read once per run, so the whole pass uses the same settings.
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // The current item is compared only when the player holds this list; otherwise
                    // the comparison uses AudioItem.empty().
                    boolean isLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // An entry marked downloaded loses that mark when caching is off
                                // or its file is missing.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry whose state says DOWNLOADED but whose flag does not
                                    // is marked downloaded if the file is present and caching is
                                    // on; otherwise its state becomes NONE.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries restart their download when auto-download is
                                // enabled, but only for downloadable, non-stream items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream())
                                        activity.audioCacheService.downloadDefault(audioItem.uri);
                                }

                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isLoaded || !isCurrent))
                                {
                                    // A PLAYING or STREAMING entry that is not the player's
                                    // current item on this list is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets its live state, STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped player changes nothing
                            // here.
                            if (isLoaded && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                }

                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // Without a player only the downloaded flags are reconciled; no play states
                    // are touched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded entry whose file is present is skipped, so changed
                                // stays false for it.
                                if (cacheItem.downloaded)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }

                                else
                                {
                                    // Entries that are neither flagged downloaded nor in state
                                    // DOWNLOADED are left untouched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The unboxing assumes doInBackground's Boolean result, which every path of that
            // method returns.
            Boolean changed = (Boolean) result;

            // Rows are redrawn on the UI thread only when the task finished uncancelled and
            // changed something.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
