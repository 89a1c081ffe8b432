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
 * The RecyclerView adapter reports taps through onItemClick and long-press menus through
 * onCreateItemContextMenu. The transport buttons report through onClick.
 */
public class Radio177066 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One checker is shared by every instance because the field is static. isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // The answer comes straight from the shared checker for the key "material"; this class
        // keeps no state of its own for it.
        final boolean isReachable = parentChecker.isReachable(this, "material");
        return isReachable;
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Tells the base class that this screen is a top-level list and not a detail page.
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
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same string resource as the toolbar title set in onCreate, so analytics and the
        // visible title agree.
        return this.getString(com.elnovan.melbourne.R.string.Radio177066_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        final String type = "Radio";
        return type;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent class names come from a string array resource and are returned
        // unchanged.
        final String[] parentClasses = this.getResources().getStringArray(com.elnovan.melbourne.R.array.activity_000_classes);
        return parentClasses;
    }

    // Audio.

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each receiver is created and registered in onStart and is unregistered and nulled in onStop.
     * A null field means the receiver is not registered, which keeps onStart from registering a
     * second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The list currently shown. It is replaced by the service's own instance when that one
     * matches, and by the manager's result after a load or an expand.
     */
    private Playlist playlist;

    /**
     * Starts as STREAM and is overwritten in every onStart from PodcastPreferences.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * True only on a fresh launch that did not come from a notification. The service connection or
     * refreshPlaylistAdapter consumes it, whichever first sees both a playlist and a service.
     */
    private boolean autoPlayPending;

    /**
     * These views are looked up lazily on first use. onStop nulls seekBar and trackTitleView so
     * that they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * While this is null, syncPlayerUi writes the service's current title. playTrack nulls it on
     * purpose so that the next sync refreshes the title.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when the options menu keeps the refresh item (needRefreshAction).
     * startProgressPending records a spinner request made before the menu existed, and
     * needRefreshAction survives recreation through the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;

    private Toast toast = null;
    private int rotation = -1;

    /**
     * True when the track resources describe a playlist that the manager must load or expand.
     * onRestart and onStop use it to decide whether to reload or save the list.
     */
    private boolean playlistIsExpandable;

    /**
     * A value of -1 means not read yet. onCreate fills it from StationNames, and the share actions
     * use it for the fallback text.
     */
    int defaultStationId = -1;
    /**
     * The last text given to setStatusText. It is saved in the bundle and shown again on recreate,
     * even if no title view existed at the time.
     */
    private String statusText;
    /**
     * The async fetch currently running for the track-info dialog, or null. Cancelling the dialog
     * or destroying the activity cancels it.
     */
    TrackInfoTask _trackInfoTask;
    /**
     * The item whose details are being fetched. When it is non-null, the progress dialog is meant
     * to be up, and it is saved so that a recreated activity resumes the fetch.
     */
    AudioItem _gettingTrackInfoItem;
    int _scrollViewPosition;
    private View trackInfoView;
    /**
     * Holds the URI of the last stream whose info page was fetched, or whose fetch failed with a
     * remembered error. isNewTrackInfo compares against it to skip refetching. It is declared
     * volatile, so a write on one thread is visible to readers on another.
     */
    volatile String _trackInfoHash;
    private LocalBroadcastManager broadcastManager;

    /**
     * True while the track-info dialog is meant to be visible. Its OK button and its cancel
     * listener clear it.
     */
    boolean _showingTrackInfo;
    private boolean blinkVisible = false;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so the
     * runnables posted by the track-info code run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * A track index taken from the "AutoPlayTrack" intent extra, where -1 means none. It takes
     * precedence over autoPlayPending and is reset once it has been used.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * Between a ringtone request and its permission result, this holds the REQ_SET_* code and
     * pendingPermissionType holds the list position. Both return to -1 when the flow ends in any
     * way.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    private AudioCacheService audioCacheService;
    private CacheLoader pendingCacheRequest;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected,
     * so an entry that is not offered is also ignored when selected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private int toolbarColor;
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    /**
     * The bundle key under which _trackInfoHash is saved and restored.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

    /**
     * The starting values are replaced by applyToolbarTheme, which onCreate calls with -1 before
     * the screen is shown.
     */
    private int savedToolbarColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * serviceBindPending is set when bindService is called and stops onStart from binding twice
     * while a connection is still on its way. onStop clears both flags after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioService audioService;
    private boolean cacheBound;

    /**
     * Receives the AudioService binder. The connection callback then brings this screen and the
     * service's playlist into line and performs any pending auto-play.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service. The checks that follow allow for the
            // reference's get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is synced first, so the title, time and buttons reflect the service before
            // the playlists are reconciled.
            syncPlayerUi();

            // A service paused on this playlist makes the elapsed time blink, as it does after a
            // Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches this one, the
                // service's instance is adopted so that both sides share one current index and
                // state. If the service holds nothing or an empty list, it is given ours. A
                // different non-empty list in the service is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                // Example: if the service is paused on another playlist, playlistMatches is false
                // and playback starts. If it is paused on this playlist, the user's pause is kept.
                // If it is stopped, playback always starts.
                boolean startPlayer = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
                // The explicit track from the intent wins. Both flags are cleared and the method
                // returns, so the generic auto-play below cannot also fire.
                if (autoPlayTrack >= 0) {
                    if (startPlayer) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (startPlayer) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder. The cache sync starts only once this service is
     * available, because the sync task reads it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this activity's own file name is passed to
            // mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177066_cache.dat");
            // A new task is created for each connection, because an AsyncTask can run only once.
            // onStop cancels and drops it before unbinding.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio177066.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed time and then flips blinkVisible. Starting from false,
     * the first tick hides the text, the second shows it, and so on. Nothing happens until the
     * time view has been found.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }});

    /**
     * Refreshes the position once and reposts itself every 1000 ms while the service reports that
     * it is playing. The chain stops by itself on the first tick after playback ends. A position
     * of -1 means none, and it shows as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        // When a seek bar exists, the chain is posted on it; otherwise it is
                        // posted on the time view, as in the else branch below.
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }};

    /**
     * Looks up the time view on first use, so it works before or after the views are cached.
     */
    private void setTimeText(final String timeString)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(com.elnovan.melbourne.R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeString);
    }

    /**
     * Acts only when the service is playing this playlist, so another playlist's state never shows
     * on this screen. It sets the time, starts the one-second progress chain if playing, and sets
     * the play/pause buttons.
     */
    private void syncPlayerUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // The title is written only while trackTitleView is null. That is the state
                    // after onStop or playTrack, which both clear it so that a new title is picked
                    // up.
                    setStatusText(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                // A service with no track shows a zero time, and the buttons below are still
                // updated.
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    // Stops the time blinking and leaves the time visible.
    private void stopBlinking()
    {
        // Nothing is done until the time view exists. Otherwise stopping would leave no view to
        // make visible again.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blink only toggles the time view's visibility; stopBlinking is what makes it visible
     * again.
     */
    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Used on Stopped so that the seek bar and elapsed time both read zero.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.elnovan.melbourne.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service-resolved path exists. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age it will
     * accept. onCreate passes 24 h, which is 86,400,000 ms, or 0 while track info is being
     * restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(final long maxAgeMillis)
    {
        Intent intent = null;

        intent = new Intent("com.elnovan.melbourne.Radio177066.PlaylistManager.action.LOAD", /*uri*/ null, /*context*/ this, Radio177066_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177066_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = null;

        // The playlist is handed over through a static setter before the service is started, so it
        // is in place by the time the SAVE intent is handled.
        intent = new Intent("com.elnovan.melbourne.Radio177066.PlaylistManager.action.SAVE", /*uri*/ null, /*context*/ this, Radio177066_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177066_playlist.json");
        Radio177066_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * "Radio".toLowerCase() gives "radio", so the result is always "radio_event".
     */
    private static String getEventName()
    {
        final String type = "Radio";
        final String event = type.toLowerCase() + "_" + "event";
        return event;
    }

    /**
     * Marks the row as current, then sends PLAY with TRACK_INDEX to the service. Nothing is sent
     * unless both the adapter row and the service exist. The row comes from the adapter, which
     * shares the playlist given in refreshPlaylistAdapter.
     */
    private void playTrack(int index)
    {
        int position = index;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            // The service is pointed at this playlist before the PLAY intent, so the index refers
            // to this list and not to whatever the service held.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), /*uri*/ null, /*context*/ this, audioService.getClass());
            playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
            this.startService(playIntent);

            // Clearing the cached title view makes the next syncPlayerUi write the new track's
            // title.
            trackTitleView = null;

            // If the service is not bound yet, the same PLAY intent is used to bind, and
            // playerConnection syncs the UI once it connects. Otherwise the UI is synced now.
            if (!serviceBound) {
                serviceBindPending = true;
                this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager. An empty template
     * list carries the folder, the current shuffle mode, repeat OFF and this class name as id, and
     * the manager saves the result because of SAVE_AFTER_EXPANDING. The refresh spinner stays up
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = null;

        // The application context is used, so the intent does not hold on to this activity.
        intent = new Intent("com.elnovan.melbourne.Radio177066.PlaylistManager.action.EXPAND", /*uri*/ null, this.getApplicationContext(), Radio177066_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177066/radio_playlist_629043_504518_177066";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio177066_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", com.elnovan.melbourne.R.array.Radio177066_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", com.elnovan.melbourne.R.array.Radio177066_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.elnovan.melbourne.R.array.Radio177066_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.elnovan.melbourne.R.array.Radio177066_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177066_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so scroll
     * state and row views are reused. It then scrolls back to the saved row and performs any
     * pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio177066.this, this, /*contextMenuListener*/ this, playlist, com.elnovan.melbourne.R.layout.audio_list_row_radio177066));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
        restoreListPosition();

        // Auto-play from the adapter path starts only when the service is stopped, or when it is
        // paused on a different playlist. A service paused on this same playlist is left alone, so
        // the user's pause is kept.
        if (playlist != null && audioService != null) {
            boolean startPlayer = false;
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                startPlayer = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
                if (startPlayer) {
                    playTrack(autoPlayTrack);
                }
                // The explicit index is reset whether or not playback started, so a later load
                // does not replay it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                startPlayer = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
                if (startPlayer) {
                    playTrack(0);
                }
            } else {
                // With neither request pending, the method leaves here and autoPlayPending keeps
                // its false value.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only when both sides exist and the service's playlist matches this screen's. Most UI
     * updates and broadcasts are filtered through it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private SharedPreferences getAppPreferences()
    {
        // A named preferences file, separate from the activity-level preferences that
        // saveListState writes the list position to.
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from this screen's playlist first, then from the service, and falls
     * back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Builds share text from the item's title with the non-empty parts of artist, album and year
     * in brackets, followed by the URI for remote items. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". With no title, the URI alone is used. The result
     * is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem currentItem)
    {
        String text = "";
        if (currentItem != null) {
            final String currentItemTitle = currentItem.title;
            if (currentItemTitle != null && currentItemTitle.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                text = currentItemTitle;

                // Only non-empty parts are joined, with ", " between them. Album and year alone
                // give "Song (B, 1999)", and year alone gives "Song (1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            text += album;
                            if (haveYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }

                if (currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    text = currentItem.uri;
                }
            }
        }

        final String listeningText = this.getString(com.elnovan.melbourne.R.string.listening_to, text);
        return listeningText;
    }

    private boolean canWriteSettings()
    {
        // Below API 23 (M) the answer is always true. From M onward the system's per-app
        // write-settings grant decides.
        final boolean canWriteSettings = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
        return canWriteSettings;
    }

    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE means no phone, and
        // then the ringtone option is hidden and refused.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, its action view becomes the progress layout now. Otherwise the
     * request is remembered, and onCreateOptionsMenu shows the spinner when it builds the menu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not show a
     * stale spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        this.startProgressPending = false;
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String AUDIO_ACTIVITY_PREFS = "com.elnovan.melbourne.AudioActivity";
    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    // Requests (for permissions).
    private static final int REQ_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 name the ringtone action and are also used as the storage permission request
     * codes, so the result callback knows which action to resume. Code 50 is the result code of
     * the system write-settings screen.
     */
    private static final int REQ_SET_NOTIFICATION = 2;
    private static final int REQ_SET_ALARM = 3;
    private static final int REQ_MODIFY_SYSTEM_SETTINGS = 50;

    // Context menu groups.
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Context menu group ids. The item id of each entry carries the list position, which
     * onContextItemSelected reads back.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_PLAYLIST_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAYLIST_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Dispatches the transport controls and the shuffle and repeat indicators. Play, pause and
     * stop are sent to the service as started-service intents, and they do nothing while the
     * service is not bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == com.elnovan.melbourne.R.id.play) {
                if (audioService != null) {
                    // Ensure the player is playing the playlist displayed in this activity.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Playback resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    final int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), /*uri*/ null, /*context*/ this, audioService.getClass());
                    playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.elnovan.melbourne.R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), /*uri*/ null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == com.elnovan.melbourne.R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), /*uri*/ null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == com.elnovan.melbourne.R.id.prev) {
                // When the service is playing this list, the service moves the track. Otherwise
                // only the local current index moves and the list is redrawn to show the new
                // selection, and nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), /*uri*/ null, this, audioService.getClass());
                    this.startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.elnovan.melbourne.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.elnovan.melbourne.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), /*uri*/ null, this, audioService.getClass());
                    this.startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.elnovan.melbourne.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.elnovan.melbourne.R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast that
                // confirms the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.elnovan.melbourne.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.elnovan.melbourne.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.elnovan.melbourne.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With
                // no playlist the cycle starts from OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.elnovan.melbourne.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.elnovan.melbourne.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, this.getString(com.elnovan.melbourne.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) return;
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are offered only for a valid index. Track info requires a non-null item, the
        // ringtone entry also requires a phone, and every item id is the row position.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_SHOW_TRACK_INFO, position, 0, com.elnovan.melbourne.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.elnovan.melbourne.R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isPhoneAvailable()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, com.elnovan.melbourne.R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, com.elnovan.melbourne.R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(GROUP_SET_ALARM_SOUND, position, 0, com.elnovan.melbourne.R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(GROUP_SHARE, position, 0, com.elnovan.melbourne.R.string.audio_context_menu_share);
            }
        }
    }

    // Set a ringtone.
    private void setRingtoneWithPermission(int type, int position)
    {
        // Stores the action and position first, so that the rationale dialog or the permission
        // callback can resume the same request later.
        pendingRequestCode = type;
        pendingPermissionType = position;

        // There are three paths: show a rationale dialog and then request the permission, request
        // it directly with the action code as request code, or, if the permission is already
        // granted, run the action now and clear the pending state.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need the permission before asking for it.
                this.showConfirmDialog(this.getString(com.elnovan.melbourne.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored action code is used as the request code so
                                        // that onRequestPermissionsResult can map the grant back
                                        // to ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Radio177066.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    default:
                                        // Cancelled.
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // Request a permission that is necessary for the operation.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // Each request code maps to the matching RingtoneManager type that
                // SetRingtoneService receives.
                case REQ_SET_RINGTONE:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_SET_NOTIFICATION:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_SET_ALARM:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream, and a phone for the ringtone type, with a toast for each failure. On success it
     * passes the item, the folder and the type to SetRingtoneService.
     */
    private void startSetRingtoneService(int position, int type)
    {
        final boolean haveStorage = isExternalStorageMounted();
        if (haveStorage) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isStream()) {
                        // The toast names the kind of sound through getRingtoneTypeName, for
                        // example "ringtone" for TYPE_RINGTONE.
                        Toast.makeText(this, this.getString(com.elnovan.melbourne.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, com.elnovan.melbourne.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, com.elnovan.melbourne.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.elnovan.melbourne.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.elnovan.melbourne.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = com.elnovan.melbourne.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = com.elnovan.melbourne.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = com.elnovan.melbourne.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * After the user returns from the write-settings screen, the result code is ignored and the
     * permission is checked again. If it is now granted, the stored action continues to the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * pendingPermissionType holds the row position stored earlier. An empty grantResults, which
     * happens when the request is interrupted, counts as a denial. The pending state is cleared
     * after every outcome, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu. A value of -1 goes to
        // super, and so does any group not handled below.
        final int index = item.getItemId();
        if (index != -1) {
            Intent controlIntent = null;

            switch (item.getGroupId()) {
                case GROUP_SHOW_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // showDialog leads to onPrepareDialog, which starts the fetch for this
                            // stored item, so the item must be set first.
                            _gettingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_SET_RINGTONE:
                    if (canSetRingtone) {
                        // There are two gates: the write-settings grant (API 23 and up) is checked
                        // first, and setRingtoneWithPermission then checks the storage permission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQ_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_SET_NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQ_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case GROUP_SET_ALARM_SOUND:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQ_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQ_SET_ALARM, index);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem clickedItem = playlist.getItem(index);
                            if (clickedItem != null) {
                                String text = buildListeningText(clickedItem);
                                // When no text could be built, the default station's name is
                                // shared instead.
                                if (text.length() == 0) {
                                    text = this.getString(com.elnovan.melbourne.R.string.listening_to, StationNames.getName(this, defaultStationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, com.elnovan.melbourne.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.elnovan.melbourne.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GROUP_PLAY:
                case GROUP_PLAYLIST_PLAY:
                    this.playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset affect the player only when the service is on this
                        // playlist and the chosen row is its current track.
                        boolean playlistMatches = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playlistMatches) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(controlIntent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playlistMatches = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playlistMatches) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(controlIntent);
                        }
                    }
                    break;
                // On the current track the player is reset and the cached progress goes to 0. On
                // any other row only the cached progress is zeroed. The list is redrawn only when
                // something changed.
                case GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean playlistMatches = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean needUpdate = false;
                        if (playlistMatches) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Only downloadable, non-stream items are fetched. Without a bound cache service
                // the request goes as a DOWNLOAD intent; otherwise it goes directly to the
                // service.
                case GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isStream())
                        {
                            if (audioCacheService == null) {
                                final Intent downloadIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", /*uri*/ null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.audioCacheService.downloadDefault(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Downloads the item and plays it when the download finishes. The play request is
                // wrapped in a PendingIntent that carries the index, the player type, the playlist
                // id, the manager prefix, the title and a nested PendingIntent that reloads the
                // playlist from its JSON file.
                case GROUP_PLAYLIST_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isStream()) {
                            // PendingIntents that differ only in extras are treated as the same
                            // one, so a fresh request code keeps each download's play request from
                            // replacing another's.
                            final int requestCode = IdGenerator.next(); // Something unique (needed to match the PendingIntent).
                            final Playlist selectedItemPlaylist = playlist;
                            final String cacheKey = selectedItem.title;
                            final Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY", /*uri*/ null, /*context*/ this, AudioService.class);
                            playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                            if (selectedItemPlaylist != null) {
                                playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", selectedItemPlaylist.id);
                            }
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177066_PlaylistManager.getPrefix());
                            if (cacheKey != null && !cacheKey.isEmpty()) {
                                playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", cacheKey);
                            }
                            final Intent playlistIntent = Radio177066_PlaylistManager.createLoadIntent(this, "Radio177066_playlist.json");
                            // A second unique request code keeps the nested load intent distinct
                            // as well. FLAG_IMMUTABLE stops the receiver from changing it.
                            final PendingIntent playlistPi = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE /*flags*/);
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT", playlistPi);

                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE /*flags*/);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, /*downloadDefault*/ false, /*autoPlay*/true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", /*uri*/ null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.elnovan.melbourne.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing is sent.
                case GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null &&
                            audioCacheService != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Deletion works whether or not the cache service is bound, through a DELETE
                // intent or a direct call.
                case GROUP_DELETE: {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                final Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", /*uri*/ null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", selectedItem.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the views and the playlist. The order is controls and list first, then the saved
     * state and intent flags, then the playlist (which may auto-play through
     * refreshPlaylistAdapter), then the volume stream, the ad and the toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar title.
        setToolbarTitle(com.elnovan.melbourne.R.string.Radio177066_activity_title);

        ViewStub stub = (ViewStub)findViewById(com.elnovan.melbourne.R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio controls layout. With NO_ID as inflated id, the
            // inflated root keeps its own id from the layout instead of taking one from the stub.
            stub.setLayoutResource(com.elnovan.melbourne.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons.
        if (playButton == null) playButton = (ImageButton) this.findViewById(com.elnovan.melbourne.R.id.play);
        // The three transport buttons report to onClick. Missing buttons are skipped, so layouts
        // without them still work.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) this.findViewById(com.elnovan.melbourne.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) this.findViewById(com.elnovan.melbourne.R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // RecyclerView.

        recyclerView = (RecyclerView) findViewById(com.elnovan.melbourne.R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout when only the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.defaultStationId == -1) {
            this.defaultStationId = StationNames.getDefaultId(this);
        }

        // Read the state.
        boolean showingTrackInfo = false;
        // Restores the track-info fields so that a rotated activity can reopen the same dialog. A
        // saved in-flight item also counts as showing, so that a fresh playlist load does not
        // start during the fetch.
        if (savedInstanceState != null) {
            _showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = _showingTrackInfo;
            _trackInfoHash = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            _gettingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (_gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            _scrollViewPosition = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // Reapplies the saved title text to the title view.
                setStatusText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }

        // Read the intent.
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // autoPlayTrack comes from the launching intent. A recreated activity (one with saved
            // state) or a launch from a notification never auto-plays, so rotation does not
            // restart playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // Set up the playlist.
        if (Radio177066_PlaylistManager.isLoadingOrExpanding(this) == false) {

            // Reached only when the manager is neither loading nor expanding; otherwise this
            // screen waits for the broadcast of the work already running. An expandable list is
            // requested from the manager, while a fixed list is built from the resource arrays and
            // shown at once.
            playlistIsExpandable = Playlist.isExpandable(this, com.elnovan.melbourne.R.array.Radio177066_track_types, com.elnovan.melbourne.R.array.Radio177066_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // A 24 h maximum age (86,400,000 ms) is used normally. 0 is passed when track info
                // was showing or being fetched at save time.
                requestPlaylistLoad(!_showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177066/radio_playlist_629043_504518_177066";
                builder = builder.withResources(this, com.elnovan.melbourne.R.array.Radio177066_track_files, com.elnovan.melbourne.R.array.Radio177066_track_titles, com.elnovan.melbourne.R.array.Radio177066_track_descriptions, com.elnovan.melbourne.R.array.Radio177066_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh create the expandable flag is computed here so that the menu shows the
            // refresh item; after recreation both values came from the bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, com.elnovan.melbourne.R.array.Radio177066_track_types, com.elnovan.melbourne.R.array.Radio177066_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio177066_PlaylistManager.isExpanding(this)) {
                // If the manager is expanding, the spinner is shown now, or as soon as the menu
                // exists.
                showRefreshAction();
            }
        }

        // Allow volume slider to control music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(com.elnovan.melbourne.R.id.contentAdLayout));

        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme's text color until onToolbarSwatchReady supplies a swatch color.
        applyToolbarTheme(-1);
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded so that a
     * repeated onStart without onStop does not bind or register twice. Everything started here is
     * undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (serviceBound == false && serviceBindPending == false) {
            serviceBindPending = true;
            // START with player type 3 binds and creates the service without asking it to play;
            // playback is decided in playerConnection.
            final Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.START", /*uri*/ null, /*context*/ this, AudioService.class);
            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The service broadcasts that AudioServiceReceiver handles: state, now-playing text,
            // position, track change and errors.
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.Radio177066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.melbourne.Radio177066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.melbourne.Radio177066.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from a service reference kept across stops; a fresh binding syncs
        // again when it connects.
        syncPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart: a status of EXPANDED triggers a new
        // expand, and SAVED triggers a reload with the 24 h age limit.
        if (playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio177066_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The visible row is saved on every pause, so that the list reopens at the same place
        // after a refresh or a new launch.
        super.onPause();
        // Save the currently-displayed item.
        this.saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, so the two
        // writes do not overlap.
        if (playlistIsExpandable && Radio177066_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, because its loop reads
        // audioCacheService.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // serviceBindPending is cleared with the bound flag, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart. The spinner
        // and the blinking stop with the screen.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        stopBlinking();
    }

    @Override
    public void onDestroy() {
        // A running track-info fetch is cancelled so that its callback does not open a dialog on a
        // destroyed activity.
        if (_trackInfoTask != null) {
            _trackInfoTask.cancel(true);
            _trackInfoTask = null;
        }
        _gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // Supplies the activity's layout, the one holding the music_controls stub, recycler and
        // contentAdLayout looked up in onCreate.
        setContentView(com.elnovan.melbourne.R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info state and menu flags restored in onCreate. The dialog's scroll offset
     * is read only while the dialog is showing; otherwise the last stored offset is kept in the
     * field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, _gettingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, _trackInfoHash);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, _showingTrackInfo);
        if (_showingTrackInfo && trackInfoView != null) {
            final View scrollViewView = trackInfoView.findViewById(com.elnovan.melbourne.R.id.scrollview);
            if (scrollViewView != null) {
                _scrollViewPosition = scrollViewView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, _scrollViewPosition);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, startProgressPending);
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the managed dialogs. The platform creates each id once and reuses it until
     * removeDialog, which is why the progress dialog is removed after every fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.elnovan.melbourne.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismissing and cancelling the info dialog clear the flag,
                                // so a later save does not reopen it.
                                _showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                _showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(com.elnovan.melbourne.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a new one.
                        if (_trackInfoTask != null) {
                            _trackInfoTask.cancel(true);
                            _trackInfoTask = null;
                            _gettingTrackInfoItem = null;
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

    /**
     * Runs on every showDialog. For track info it fills the fields and hides each section whose
     * value is empty. For the progress dialog it starts the fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (_showingTrackInfo && trackInfoView != null) {
                    TextView titleText = ((TextView) trackInfoView.findViewById(com.elnovan.melbourne.R.id.title_text));
                    if (titleText != null) {
                        // Missing titles show the track_has_no_title string instead of a blank
                        // heading.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.elnovan.melbourne.R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(com.elnovan.melbourne.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.elnovan.melbourne.R.id.artist_line);
                    TextView artistInfoText = (TextView)trackInfoView.findViewById(com.elnovan.melbourne.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistInfoText != null) {
                            artistInfoText.setText(trackInfoArtist);
                            artistInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistInfoText != null) artistInfoText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(com.elnovan.melbourne.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.elnovan.melbourne.R.id.album_line);
                    TextView albumInfoText = (TextView)trackInfoView.findViewById(com.elnovan.melbourne.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumInfoText != null) {
                            albumInfoText.setText(trackInfoAlbum);
                            albumInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumInfoText != null) albumInfoText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(com.elnovan.melbourne.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.elnovan.melbourne.R.id.year_line);
                    TextView yearInfoText = (TextView)trackInfoView.findViewById(com.elnovan.melbourne.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearInfoText != null) {
                            yearInfoText.setText(trackInfoYear);
                            yearInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearInfoText != null) yearInfoText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(com.elnovan.melbourne.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.elnovan.melbourne.R.id.shoutcast_line);
                    TextView shoutcastInfoText = (TextView)trackInfoView.findViewById(com.elnovan.melbourne.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastInfoText != null) {
                            shoutcastInfoText.setText(trackInfoShoutcast);
                            shoutcastInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastInfoText != null) shoutcastInfoText.setVisibility(View.GONE);
                    }

                    View descHeading = trackInfoView.findViewById(com.elnovan.melbourne.R.id.description_heading);
                    View descLine = trackInfoView.findViewById(com.elnovan.melbourne.R.id.description_line);
                    TextView descInfoText = (TextView)trackInfoView.findViewById(com.elnovan.melbourne.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null) descLine.setVisibility(View.VISIBLE);
                        if (descInfoText != null) {
                            descInfoText.setText(trackInfoDescription);
                            descInfoText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.elnovan.melbourne.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the dialog's layout has not run
                                // yet. It restores the offset saved before rotation, or 0 for a
                                // fresh dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, _scrollViewPosition);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) descHeading.setVisibility(View.GONE);
                        if (descLine != null) descLine.setVisibility(View.GONE);
                        if (descInfoText != null) descInfoText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = _gettingTrackInfoItem;
                if (trackItem != null) {

                    // Streams are fetched remotely only when their URI differs from the remembered
                    // one; a repeat request shows the dialog with empty stream info. Assets and
                    // other files are read through their own task types.
                    if (trackItem.type.isStream()) {
                        boolean isNewTrackInfo = isNewTrackInfo(trackItem.uri);
                        if (isNewTrackInfo) {
                            _gettingTrackInfoItem = trackItem;
                            RemoteTrackInfoTask.ResultListener callback = new RemoteTrackInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo streamInfo) {
                                    showTrackInfo(trackItem, streamInfo);
                                }

                                // A page that came but can't be read is remembered, so it is not fetched again.
                                @Override
                                public void onError(String uri, int code) {
                                    // Errors with code -2 leave the remembered URI unchanged, so
                                    // the same stream is fetched again next time.
                                    if (code != -2) {
                                        _trackInfoHash = uri;
                                    }
                                }
                            };
                            _trackInfoTask = new RemoteTrackInfoTask(callback);
                            _trackInfoTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        _gettingTrackInfoItem = trackItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The fields are cleared and the progress dialog removed before
                                // the info dialog opens. Missing info gives empty artist, album
                                // and year, and those sections are then hidden.
                                _trackInfoTask = null;
                                _gettingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = trackItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                _scrollViewPosition = 0;
                                _showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (trackItem.isAsset()) {
                            _trackInfoTask = new AssetTrackInfoTask(callback);
                            try {
                                String dataSource = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String pathName = dataSource;
                                boolean haveFolder = (folder != null && !"".equals(folder));
                                if (haveFolder) {
                                    // Asset paths are relative to the playlist folder. For
                                    // example, folder "F" and URI "a.mp3" open "F/a.mp3".
                                    pathName = folder + "/" + pathName;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(pathName);
                                _trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                _trackInfoTask = null;
                                _gettingTrackInfoItem = null;
                                // The dialog removal and toast are posted so that they run after
                                // the current onPrepareDialog has returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio177066.this, com.elnovan.melbourne.R.string.unable_to_get_track_info_invalid_file, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            _trackInfoTask = new StreamTrackInfoTask(callback);
                            _trackInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // Without a track there is nothing to fetch; close the progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio177066.this, com.elnovan.melbourne.R.string.unable_to_get_track_info_invalid_file, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Filled just before DIALOG_TRACK_INFO opens and saved in the bundle, so a recreated activity
     * shows the same details.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Resolves the icon and text color: the theme's toolbar text color for -1, otherwise the given
     * color. It applies that color to the play, pause and stop icons and to the title and time
     * text, and also derives toolbarTint from the theme's accent color.
     */
    private void applyToolbarTheme(final int color) // -1 for the theme's default color.
    {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, com.elnovan.melbourne.R.attr.toolbar_theme);
            if (themeResId != 0) {
                savedToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            savedToolbarColor = color;
        }
        toolbarTint = savedToolbarColor;
        int themeResId = ThemeUtils.resolveAttr(this, com.elnovan.melbourne.R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), savedToolbarColor);
        }

        ImageView playImage = (ImageView) findViewById(com.elnovan.melbourne.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(savedToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(com.elnovan.melbourne.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(savedToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(com.elnovan.melbourne.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(savedToolbarColor);
        }

        TextView currentTime = (TextView) findViewById(com.elnovan.melbourne.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(savedToolbarColor);
        }

        ImageView stopImage = (ImageView) findViewById(com.elnovan.melbourne.R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(savedToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int titleTextColor, final int swatchColor)
    {
        // A title color other than -1 becomes the background of the inflated controls. The swatch
        // color, or the theme default for -1, then tints the icons.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            final LinearLayout musicControls = (LinearLayout) this.findViewById(com.elnovan.melbourne.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchColor);
    }

    /**
     * Shows the share action as an icon whenever showShareAction is set, and keeps the refresh
     * item only for expandable playlists. A spinner requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(com.elnovan.melbourne.R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(com.elnovan.melbourne.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.elnovan.melbourne.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.elnovan.melbourne.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.elnovan.melbourne.R.id.refresh);
            // Picks up a spinner request made before the menu was built, such as an expand started
            // in onCreate.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.elnovan.melbourne.R.id.refresh);
        }

        final boolean result = false;
        return super.onCreateOptionsMenu(inflater, menu, result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean consumed = false;

        switch (itemId) {
            case com.elnovan.melbourne.R.id.share: {
                String text = "";
                // When the service has a track, the share text comes from its current title,
                // unless that title is the no_track placeholder, with the URI appended for remote
                // items. Otherwise it comes from this playlist's current item.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getCurrentTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(com.elnovan.melbourne.R.string.no_track))) {
                        text = this.getString(com.elnovan.melbourne.R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildListeningText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = this.getString(com.elnovan.melbourne.R.string.listening_to, StationNames.getName(this, defaultStationId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
            }break;
            case com.elnovan.melbourne.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, /*optional alert*/ null);
                break;
            case com.elnovan.melbourne.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, /*optional alert*/ null);
                break;
            case com.elnovan.melbourne.R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, /*optional alert*/ null);
                    consumed = true;
                }
                break;
            case com.elnovan.melbourne.R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, /*optional alert*/ null);
                    consumed = true;
                }
                break;
            case com.elnovan.melbourne.R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, /*optional alert*/ null);
                    consumed = true;
                }
                break;
            case com.elnovan.melbourne.R.id.refresh:
                // The position is saved first, so that refreshPlaylistAdapter scrolls back to it
                // when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case com.elnovan.melbourne.R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), /*uri*/ null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                consumed = true;
                break;
            case com.elnovan.melbourne.R.id.goto_current_track:
                // Always answers with the no_current_track toast and consumes the item.
                Toast.makeText(this, com.elnovan.melbourne.R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.elnovan.melbourne.R.id.contentAdLayout));
    }

    /**
     * Sets the mode on both playlists, because the service may hold a different instance. It
     * stores the mode name under PLAYLIST_MODE with a synchronous commit and shows the optional
     * message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service and on this playlist, stores the name under REPEAT_MODE,
     * and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            // Takes the first fully visible row. -1, which means an empty list or no row fully
            // visible, is stored as 0 so that restoring scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Also records the playlist's playback state name and current index next
                        // to the list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the saved row, or to row 0 when none was saved.
            final int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    private boolean isNewTrackInfo(String trackInfoHash)
    {
        // A null URI never counts as new, and neither does the URI remembered in _trackInfoHash.
        return (trackInfoHash != null && !trackInfoHash.equals(_trackInfoHash));
    }

    /**
     * Clears the fetch fields at once and posts the dialog work to the handler. Without stream
     * info the title is the item title; with it, the song title follows two line separators and
     * the status, listener, peak, max and bitrate lines form the stream section.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        _trackInfoTask = null;
        _gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast  = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title);
                        // A status of 0 shows the offline text, and any other value shows the
                        // online text.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? com.elnovan.melbourne.R.string.metadata_status_online : com.elnovan.melbourne.R.string.metadata_status_offline) + lineSeparator
                                + getString(com.elnovan.melbourne.R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
                                + getString(com.elnovan.melbourne.R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
                                + getString(com.elnovan.melbourne.R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
                                + getString(com.elnovan.melbourne.R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    _scrollViewPosition = 0;
                    _showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void setStatusText(String text)
    {
        // The text is stored even when no view exists yet, so the saved state and a later view
        // still get it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.elnovan.melbourne.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener receives OK and Cancel and tells them apart by the button
        // constant; a back press goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending action, then offers the system write-settings page for this package. The
     * result returns to onActivityResult with REQ_MODIFY_SYSTEM_SETTINGS, and declining clears the
     * pending state.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingRequestCode = type;
        pendingPermissionType = position;
        showConfirmDialog(this.getString(com.elnovan.melbourne.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.elnovan.melbourne"));
                                startActivityForResult(writeSettingsIntent, REQ_MODIFY_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                // Cancelled.
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // Pause shows only when the service is playing this playlist, and play shows in every
        // other case. The stop button is left alone.
        final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(com.elnovan.melbourne.R.id.play);
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.elnovan.melbourne.R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message)
    {
        // One Toast is reused, so a quick series of messages replaces the text instead of queueing
        // one toast per message.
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

    // Hands a loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service playlist the new list is simply handed over. When the service holds a
        // list other than ours that does not match the new one, the method returns and the service
        // keeps its list.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise the item is looked up in the new list by identity
                    // and then by URI, and an index that is still invalid leaves the new list's
                    // selection as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs the manager's playlist after a load or expand. It keeps the old repeat mode and the
     * current shuffle mode, syncs the service, redraws and, after a load, saves. A NOT_LOADED
     * answer falls back to expanding the playlist from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elnovan.melbourne.Radio177066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before this screen's playlist is replaced: it is true when the service
                // has no playlist or one that matches the old list.
                boolean playlistMatchesBefore = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // A freshly loaded list keeps the current repeat mode; shuffle follows
                // getPlaylistMode.
                Playlist.RepeatMode playlistRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio177066_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playlistMatchesBefore) {
                        // audioService is non-null here, because playlistMatchesBefore can only be
                        // true when it is.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // A service still paused on the new list makes the elapsed time blink, as
                    // after a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else
            if ("com.elnovan.melbourne.Radio177066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else
            if ("com.elnovan.melbourne.Radio177066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatchesBefore = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode playlistRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio177066_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // This branch does not save, because the expand request asked the manager to
                    // save after expanding.
                    if (playlistMatchesBefore) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else
            if ("com.elnovan.melbourne.Radio177066.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by hiding the
                    // spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is playing this
     * playlist; broadcasts about other lists are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and stops the blink, with
                    // time and seek bar at zero.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped zeroes the progress and shows play. A real title is cleared, while
                    // the no_track placeholder is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(com.elnovan.melbourne.R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Playing resyncs the controls, which also starts the one-second progress
                    // chain.
                    case Playing:
                        syncPlayerUi();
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
                // Each state change redraws the list so that the rows show the new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                // Without a seek bar, only the time text is updated.
                final int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A real title that
                // arrives while the service is stopped is blanked, unless the current text is
                // already the placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.elnovan.melbourne.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(com.elnovan.melbourne.R.string.no_track);
                }
                setStatusText(nowPlayingText);
                return;
            }
            if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                // The service's error message replaces the title text; a null message leaves the
                // title unchanged.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * The sync task that is running, or null. It is created on each cache connection and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute. The background loop reads this activity's playlist and services
         * through it.
         */
        Radio177066 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean playlistUpdated = false;

            // With a service, each cached track's download flag and state are checked against the
            // disk and the player. Without one, only the download checks run. Cancellation is
            // checked before each track, and the result says whether any cache entry changed.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item is used, so no track here
                    // counts as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only while caching is enabled and
                                    // the file exists. With caching off, every downloaded flag is
                                    // cleared.
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(key, false);
                                        playlistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    playlistUpdated = true;
                                }

                                final CacheItem.CacheState itemCacheState = cacheItem.state;
                                // With auto-download on, a queued, downloadable, non-stream track
                                // starts downloading now. A PLAYING or STREAMING state left on a
                                // track that is not playing becomes STOPPED.
                                if (autoDownloadEnabled && (itemCacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    // The state wasn't reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    playlistUpdated = true;
                                }
                            }
                            // The current track gets the player's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state it is
                            // left unchanged.
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(key, playerState);
                                playlistUpdated = true;
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // This loop keeps only the download consistency checks. The
                                // continue statements skip entries that are already consistent, so
                                // they do not count as an update.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return playlistUpdated;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the UI thread, so the list can be redrawn here when any entry
            // changed.
            Boolean playlistUpdated = (Boolean) result;
            if (!isCancelled() && playlistUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
