/*
 * Runs a radio playlist screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and sends play, pause, stop, next and previous requests to a bound AudioService as
 * start-service intents. onStart binds an audio service and a cache service and onStop releases
 * them. When the audio service connects, the activity either adopts the service's matching
 * playlist or hands over its own, then serves any pending auto-play. Local broadcasts from the
 * player, the ringtone service and a playlist-manager service reach the inner receivers, which
 * refresh the title, time text, seek bar and play/pause buttons. Context-menu actions cover
 * permission-gated ringtone setting, sharing, track-info dialogs filled by background tasks, and
 * cache downloads, while a CacheSyncTask matches cache entries to files on disk.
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

public class Radio177047 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Created once in the static initializer and shared by every instance; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    static {
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Assigned in onCreate from R.id.recycler. playTrack, the prev/next click handlers, the
     * context-menu reset and AudioServiceReceiver call getAdapter on it without a null check, so
     * they depend on onCreate having run first.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only the Stopped branch of AudioServiceReceiver fills this field, and onStop clears it.
     * While it is null, timeUpdater and the POSITION_CHANGED handler update just the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Works as a flag as well as a cache. playTrack and onStop set it to null, which makes the
     * next updatePlaybackUi call fetch the title from the service. Once it is non-null,
     * updatePlaybackUi leaves the title alone.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds the refresh item only while the options menu keeps it, that is, while refreshNeeded is
     * true. showRefreshAction and hideRefreshAction treat null as "menu not built yet".
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Taken from the binder in audioConnection and set to null in onDestroy. While it is null, the
     * playback paths do nothing or only move the local playlist cursor.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Created in the constructor and never replaced. It is started when this playlist's track is
     * paused and stopped by the Playing, Preparing and Stopped broadcasts.
     */
    private BlinkTimer blinker;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Handler uiHandler;
    /**
     * Polls the service position every 1000 ms and reposts itself only while the service reports
     * playing. updatePlaybackUi starts the chain.
     */
    private Runnable timeUpdater;
    private boolean timeBlinkState;
    private Playlist playlist;
    private PlaybackMode playerMode;
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
     * no_track string when playback stops. The track-info dialog uses it as its title when no item
     * is pending.
     */
    private String statusText;
    private CacheLoader cacheRequest;
    private CacheSyncTask cacheTask;
    /**
     * -1 until onCreate asks StationNames for the default id. The share actions use it to name the
     * station when no track text is available.
     */
    private int defaultStationTitle;
    private View trackInfoView;
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm, matching the context-menu groups) and
     * the row position of a ringtone request that is waiting for a permission. -1 in both means
     * nothing is pending, and every outcome of a permission flow resets them to -1.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionType;
    private Toast toast;
    private LocalBroadcastManager localBroadcastManager;

    private int toolbarSwatchColor;
    private int themeColor;
    private int accentColor;
    /**
     * serviceBound is true between onServiceConnected and onStop or disconnect.
     * serviceBindRequested stops onStart and playTrack from issuing a second bindService while a
     * bind is already in flight.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    private boolean cacheBound;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which
     * selections onContextItemSelected acts on. shareVisible also controls the toolbar share item.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * The row named by the launching intent's "AutoPlayTrack" extra, or -1. It is consumed the
     * first time a playlist and a bound service are both present.
     */
    private int autoPlayTrack;

    // Track info
    boolean trackInfoShowing;
    /**
     * The vertical scroll of the track-info dialog's ScrollView. onSaveInstanceState reads it from
     * the live dialog, onPrepareDialog reapplies it after layout, and each new result resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * These fields fill dialog 2. onPrepareDialog hides a section whose value is null or empty,
     * and the values cross activity recreation through the "TrackInfo..." keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info data.
    AudioItem pendingTrackItem;
    /**
     * The background fetch that feeds dialog 3. It is kept so that cancelling the progress dialog
     * or destroying the activity can cancel it, and it is cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last stream whose info fetch reported code -1 or -3. isDifferentHtml compares
     * against it so that stream is shown with empty info instead of being fetched again. It
     * survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Playlist manager state.
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistView or audioConnection first sees both a playlist and a bound service plays
     * row 0 if allowed, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu then applies it. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Sets the field defaults and builds the callbacks before onCreate. -1 in the index and
     * request fields means "none". The Handler binds to the thread that constructs the activity,
     * the main thread, so its posts run on the UI thread.
     */
    public Radio177047() {
        super();
        defaultStationTitle = -1;
        timeBlinkState = false;
        uiHandler = new Handler();
        playerMode = PlaybackMode.STREAM;
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
        toast = null;
        // applyThemeColors, called at the end of onCreate, replaces themeColor whenever a toolbar
        // theme resolves or a text color is passed, and it always overwrites accentColor.
        themeColor = -536870913;
        accentColor = -536870913;
        shareAllowed = true;
        shareVisible = true;
        autoPlayTrack = -1;
        rotation = -1;

        // Runs on each bind. It stores the service, refreshes the controls, restarts the blink for
        // a paused track of this playlist, reconciles the two playlists and then serves any
        // pending auto-play.
        audioConnection = new ServiceConnection() {
            // This is called when the connection with the service has been established.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Set up the reference to the audio service.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

                // Set before updatePlaybackUi and the playTrack calls below, so playTrack takes
                // its already-bound path instead of binding again.
                serviceBound = true;

                // Start the time updater timer if the player is currently playing.
                updatePlaybackUi();

                // Start blinking the time if playback is paused.
                if (audioService != null && isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // If the service already holds a non-empty playlist that this one matches, the
                    // activity adopts the service's instance, so both share one object and its
                    // current index. If the service list is null or empty, the activity's own
                    // playlist is handed over. A non-empty list that does not match is left in the
                    // service untouched.
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.matches(serviceList)) {
                            playlist = serviceList;
                            // Player type 3 with auto-play off is what this class applies every
                            // time it gives the service a playlist.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    boolean fromCurrent = playlist.matches(serviceList);
                    // Auto-play starts only when the service is stopped, or paused on a track from
                    // another playlist; a paused track of this playlist is left to be resumed. The
                    // request is cleared after this one check, whether or not it played.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !fromCurrent)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (audioService.isStopped() || (audioService.isPaused() && !fromCurrent)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // This is called when the connection with the service has been lost.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

        // Once the cache service binds, this callback selects the cache data file, passes the
        // per-activity file to mergeAndDelete, and starts a CacheSyncTask that reconciles cache
        // entries with this playlist.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Set up the reference to the Audio Cache service.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;

                // selectFile and mergeAndDelete both run on the UI thread before the task starts,
                // so doInBackground reads cache items only after both calls have returned.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio177047_cache.dat");
                cacheTask = new CacheSyncTask();
                // The task reaches the playlist, both services and the RecyclerView through owner,
                // so owner is set before execute.
                cacheTask.owner = Radio177047.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // The sync task is not cancelled here; onStop cancels it.
                cacheRequest = null;
            }
        };

        // Each tick flips currentTimeView between visible and invisible, so a paused time display
        // flashes. A tick can leave the view hidden, so every caller that stops the blinker sets
        // it VISIBLE again.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkState = !timeBlinkState;
                }
            }
        });

        timeUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int time = audioService.getPosition();
                        // A position of -1 means the service has no position to report. The seek
                        // bar receives -1 too, and the text shows "0:00".
                        if (time != -1) {
                            seekBar.setProgress(time);
                            setTimeText(TimeFormatter.format(time));
                        } else {
                            seekBar.setProgress(time);
                            setTimeText("0:00");
                        }

                        // Reposting only while the service plays makes the loop end on its own
                        // after a pause or stop. The next Playing broadcast or updatePlaybackUi
                        // call starts it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(timeUpdater, 1000L);
                        }
                    } else {
                        int time = audioService.getPosition();
                        if (time != -1) {
                            setTimeText(TimeFormatter.format(time));
                        } else {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(timeUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Asks the playlist-manager service to rebuild the playlist from the track resource arrays.
     * The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast in PlaylistManagerReceiver.
     * Unlike the PLAYLIST_LOADED branch, the EXPANDED branch does not call savePlaylist; this
     * intent carries SAVE_AFTER_EXPANDING true instead.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.elnovan.melbourne.Radio177047.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio177047_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177047/radio_playlist_629043_504518_177047";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Shuffle follows the current playlist or service, but repeat is set to OFF here.
        // PlaylistManagerReceiver later copies the previous repeat mode onto the expanded result.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The descriptor goes through the manager's static slot rather than the intent, and is
        // stored before startService. The receiver reads the finished playlist back from the same
        // slot with getCurrentPlaylist.
        Radio177047_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177047_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177047_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177047_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177047_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
                "Radio177047_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner stays until the EXPANDED or ERROR_EXPANDING broadcast, or onStop,
        // hides it. If the menu does not exist yet, progressPending defers it.
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist. onCreate and onRestart pass 86400000 ms,
     * which is 24 hours; onCreate passes 0 while a track-info dialog is shown or being restored.
     * Success arrives as PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.elnovan.melbourne.Radio177047.PlaylistManager.action.LOAD",
                null, this, Radio177047_PlaylistManager.class);

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
                "Radio177047_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // Returns early if onCreate has not yet found the RecyclerView.
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            // The adapter is created once and afterwards only receives new playlists. This
            // activity acts as its row-click and context-menu listener.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio177047));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Every refresh scrolls back to the row saved by savePlaybackState, or to row 0 when none
        // is stored.
        restoreScrollPosition();

        // Auto-play is handled here as well as in audioConnection because the playlist and the
        // service connection can arrive in either order. Whichever finds both first makes the
        // check and clears the flags, so a track starts at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Check if the track being played is from a different playlist.
                boolean fromCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !fromCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Check if the track being played is from a different playlist.
                boolean fromCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !fromCurrent)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * With no service bound, only the playlist cursor moves. Otherwise the service gets this
     * playlist and a play intent for the row, read through the adapter, which requires onCreate to
     * have set playlistView.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi read the new track's title
            // from the service instead of keeping the old one.
            trackTitleView = null;

            // If the service is not bound yet, the method binds with the same intent and returns.
            // audioConnection then refreshes the controls once the service connects.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Uses the activity's playlist first, then the service's current mode, and SEQUENTIAL when
     * neither exists. onCreate and expandPlaylist use it so a new playlist keeps the shuffle
     * choice in force.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A named preferences file, separate from getPreferences. It holds the PLAYLIST_MODE and
     * REPEAT_MODE entries written by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            // Reads the "listIndex" entry that savePlaybackState writes to the activity's own
            // preferences; 0 when none exists.
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Runs from onPause and before a refresh. It stores the first fully visible row, plus the
     * playlist's playback state name and current index when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list or a row taller than the
            // screen. Storing 0 instead gives restoreScrollPosition a non-negative position.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values reach storage before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this activity's. Receivers and
     * handlers use it to ignore, or handle locally, actions that concern another screen's
     * playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this playlist, so a track started from
        // another screen never changes these controls.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int time = audioService.getPosition();
                if (time != -1) {
                    setTimeText(TimeFormatter.format(time));
                } else {
                    setTimeText("0:00");
                }

                // The first tick is posted 1000 ms out, and timeUpdater keeps itself going while
                // playback lasts.
                if (audioService.isPlaying()) {
                    // Start polling for time updates.
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(timeUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Like expandPlaylist, the playlist goes through the manager's static slot, set before the
     * SAVE intent. Success comes back as PLAYLIST_SAVED, which changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.elnovan.melbourne.Radio177047.PlaylistManager.action.SAVE",
                null, this, Radio177047_PlaylistManager.class);

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
                "Radio177047_playlist.json");
        Radio177047_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is handed over directly. Otherwise the
        // current track selection and playback state are first carried over from the service list
        // to newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Prepares comparison state before equals and matches are used.
                Playlist.prepare();

                // When the service still holds the activity's previous playlist, no index is
                // carried over; only the playback state is copied below.
                if (!serviceList.equals(playlist)) {
                    // If the service plays a list that newPlaylist does not match, the method
                    // returns without handing newPlaylist over, so the other playlist stays in the
                    // service.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service list's index is 3 and its item there is still the
                    // playing one, so 3 is applied to the new list. If index 3 holds a different
                    // item, the playing item is searched in the new list by identity and then by
                    // uri. If it is found at 5, 5 is applied; if it is not found, index becomes -1
                    // and the new list keeps its own index.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem song = audioService.getCurrentItem();
                        if (song != null) {
                            index = newPlaylist.indexOf(song);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(song.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes on the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service plays this playlist, so a true argument for another screen's playlist still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even if the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily. If the layout has no R.id.time_current, the text is dropped.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177047_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the row position and the group id selects the action in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track
     * info needs a non-null item, and the ringtone entry also needs hasPhoneService.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestedCodeSent, int resultCode, Intent intent) {
        // Code 50 is the result of the write-settings screen opened by
        // requestWriteSettingsPermission. If access is now granted, the saved ringtone request
        // resumes with the next step, the storage permission. If not, the pending request is
        // dropped.
        if (requestedCodeSent == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestAndSetRingtone(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestedCodeSent, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play sends the playlist's current row, or 0 without a playlist, together with
                // player type 3. Without a bound service the click does nothing.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist, next and previous go to the service.
                    // Otherwise only the local cursor moves and the list redraws to show the new
                    // current row, with a toast when there is no playlist at all.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
                    // SEQUENTIAL counts as on.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist
                    // the mode reads as OFF, so the click sets ONE_TRACK on the service and in
                    // preferences only.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The item id is the row position set by onCreateItemContextMenu. An id of -1 comes from
        // an item that is not a row action and goes to super.
        int position = item.getItemId();
        if (position != -1) {
            intent = null;

            switch (item.getGroupId()) {
                // Worked flow for ringtone on row 4. Without write-settings access,
                // requestWriteSettingsPermission(1, 4) stores 1 and 4 and opens the system screen.
                // onActivityResult(50) then calls requestAndSetRingtone(1, 4), which checks
                // storage permission and finally calls startSetRingtoneService(4, TYPE_RINGTONE).
                case 1: // RINGTONE
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestAndSetRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // NOTIFICATION
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestAndSetRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // ALARM
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestAndSetRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // SHARE
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String text = describeItem(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.getName(this, defaultStationTitle));
                                }

                                // The text is shared through the system chooser flow for
                                // ACTION_SEND as plain text; nothing is started when the row has
                                // no item or there is no playlist.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // TRACK INFO
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // The item is stored in pendingTrackItem and the progress dialog is
                            // shown. onPrepareDialog for id 3 then starts the fetch for that item.
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play applies only to downloadable non-stream items. A play
                // PendingIntent for AudioService is built with the row, player type 3, the
                // playlist id, the manager's action prefix and the title, then passed to the cache
                // download with autoplay on.
                case 11: // DOWNLOAD AND PLAY
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator.
                                // Extras alone do not make two PendingIntents distinct, so equal
                                // codes could make this one and the reload one resolve to the same
                                // pending intent.
                                int requestCode = IdGenerator.next();
                                Playlist newList = playlist;
                                String title = track.title;
                                intent = new Intent(
                                        "com.elnovan.melbourne.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
                                intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);

                                if (newList != null) {
                                    intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID",
                                            newList.id);
                                }

                                intent.putExtra("com.elnovan.melbourne.extra." +
                                                "PLAYLIST_MANAGER_PREFIX",
                                        Radio177047_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                                }

                                // The manager's load request for the saved JSON playlist is
                                // wrapped as a separate service PendingIntent and attached to the
                                // play intent as an extra.
                                Intent reloadIntent =
                                        Radio177047_PlaylistManager.buildLoadIntent(this,
                                                "Radio177047_playlist.json");
                                intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                reloadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent playIntent =
                                        PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                                // If the cache service is bound it is called directly. Otherwise
                                // the same request is sent as a DOWNLOAD intent with AUTOPLAY true
                                // and the play PendingIntent attached.
                                if (playIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false,
                                                true, playIntent);
                                    } else {
                                        Intent playIntentNew = new Intent(
                                                "com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        playIntentNew.putExtra(
                                                "com.elnovan.melbourne.extra.FROM_URI",
                                                track.uri);
                                        playIntentNew.putExtra("com.elnovan.melbourne.extra.AUTOPLAY",
                                                true);
                                        playIntentNew.putExtra(
                                                "com.elnovan.melbourne.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService(playIntentNew);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only: same checks as download-and-play, with AUTOPLAY false in the
                // fallback intent.
                case 12: // DOWNLOAD
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadDefault(track.uri);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI",
                                            track.uri);
                                    cacheIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14: // PLAY
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // PAUSE
                    // Pause and stop act only when the long-pressed row is the current track of
                    // the playlist the service plays; otherwise intent stays null and nothing is
                    // sent.
                    if (audioService != null && playlist != null) {
                        boolean showPause = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (showPause) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                        }
                    }

                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                case 17: // STOP
                    if (audioService != null && playlist != null) {
                        boolean showStop = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (showStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                        }
                    }

                    if (intent != null) {
                        startService(intent);
                    }
                    break;
                case 18: // RESET
                    // For the current track of the playing playlist, the player is reset and the
                    // cached progress set to 0. For any other row only the progress is reset,
                    // which needs the cache service. The list redraws in either case.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean showStop = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        if (showStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                            }

                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // DELETE FILE
                    // Deletes the cached file directly through the bound cache service, or through
                    // a DELETE intent when it is not bound.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.elnovan.melbourne.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI",
                                        track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every known group reports the selection as handled, even when a check above skipped
            // the action.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177047_activity_title);

        // The radio controls layout is inflated into the stub. With NO_ID the inflated view keeps
        // the id from its own layout, and if inflate returns null the stub is hidden.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.radio_controls);
            placeholder.setInflatedId(View.NO_ID);
            if (placeholder.inflate() == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        // Set up the player control buttons.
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

        // Set up other views.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultStationTitle == -1) {
            defaultStationTitle = StationNames.getDefaultId(this);
        }

        boolean restoredTrackInfo = false;

        // Restore saved state.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A fresh launch plays automatically unless it came from a notification, and a
            // recreated activity never does. AutoPlayTrack, when present, names the row to start
            // instead of row 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayPending = savedInstanceState == null &&
                    !intent.getBooleanExtra("fromNotification", false);
        } else {
            autoPlayPending = savedInstanceState == null;
        }

        // Set up the Playlist Manager.
        if (!Radio177047_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177047_track_types,
                    R.array.Radio177047_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours, passed to loadPlaylist as the maximum age of the saved
                // file.
                long maxAge = 86400000L;

                loadPlaylist(!trackInfoShowing && !restoredTrackInfo ? maxAge : 0L);
            } else {
                // Initialize the playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177047/radio_playlist_629043_504518_177047";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                        R.array.Radio177047_track_files,
                        R.array.Radio177047_track_titles,
                        R.array.Radio177047_track_descriptions,
                        R.array.Radio177047_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so this screen waits for its broadcast. The expandable
            // flag is recomputed only on a fresh start, because recreation restores it from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio177047_track_types, R.array.Radio177047_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio177047_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Use the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Store the current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch text color yet, so applyThemeColors takes the text color from the
        // toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        Dialog dialogAlert;

        ProgressDialog dialogProgress;

        switch (id) {
            // Dialog 2 shows the track info. Both OK and cancel clear trackInfoShowing, so a
            // dismissed dialog is not restored after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialogAlert = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();

                dialog = dialogAlert;
                break;
            // Dialog 3 is the indeterminate progress shown while track info is fetched. Cancelling
            // it stops the running task and removes the dialog so the next showDialog(3) builds a
            // fresh one.
            case 3:
                dialogProgress = new ProgressDialog(this);
                dialog = dialogProgress;
                dialogProgress.setMessage(getString(R.string.getting_track_info));
                dialogProgress.setIndeterminate(true);
                dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share as a toolbar icon.
                shareItem.setShowAsAction(2);

                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set. A progress request that arrived
        // before the menu existed is applied now through showRefreshAction.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running track-info fetch so its callback does not reach this destroyed
        // activity's dialogs, and drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the rebuild, so refreshPlaylistView can
                // restore it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String text = "";

                // The share text comes from the service's current title unless it equals the
                // no_track string; a remote item also adds a space and its uri. Without a service
                // track, the playlist's current row goes through describeItem, and an empty result
                // falls back to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, defaultStationTitle));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves scroll and playback state each time the screen loses focus; configRetained is
        // cleared so only a following onRetainCustomNonConfigurationInstance sets it.
        savePlaybackState();

        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills dialog 2 from the trackInfo fields. Each optional section's heading,
                // divider and text are shown together, or hidden together when the value is null
                // or empty.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View viewArtistTopLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView updateDialog = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (viewArtistHeading != null) {
                            viewArtistHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewArtistTopLine != null) {
                            viewArtistTopLine.setVisibility(View.VISIBLE);
                        }

                        if (updateDialog != null) {
                            updateDialog.setText(trackInfoArtist);
                            updateDialog.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewArtistHeading != null) {
                            viewArtistHeading.setVisibility(View.GONE);
                        }

                        if (viewArtistTopLine != null) {
                            viewArtistTopLine.setVisibility(View.GONE);
                        }

                        if (updateDialog != null) {
                            updateDialog.setVisibility(View.GONE);
                        }
                    }

                    View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View viewAlbumTopLine = trackInfoView.findViewById(R.id.album_line);
                    updateDialog = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (viewAlbumHeading != null) {
                            viewAlbumHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewAlbumTopLine != null) {
                            viewAlbumTopLine.setVisibility(View.VISIBLE);
                        }

                        if (updateDialog != null) {
                            updateDialog.setText(trackInfoAlbum);
                            updateDialog.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewAlbumHeading != null) {
                            viewAlbumHeading.setVisibility(View.GONE);
                        }

                        if (viewAlbumTopLine != null) {
                            viewAlbumTopLine.setVisibility(View.GONE);
                        }

                        if (updateDialog != null) {
                            updateDialog.setVisibility(View.GONE);
                        }
                    }

                    View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View viewYearTopLine = trackInfoView.findViewById(R.id.year_line);
                    updateDialog = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (viewYearHeading != null) {
                            viewYearHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewYearTopLine != null) {
                            viewYearTopLine.setVisibility(View.VISIBLE);
                        }

                        if (updateDialog != null) {
                            updateDialog.setText(trackInfoYear);
                            updateDialog.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewYearHeading != null) {
                            viewYearHeading.setVisibility(View.GONE);
                        }

                        if (viewYearTopLine != null) {
                            viewYearTopLine.setVisibility(View.GONE);
                        }

                        if (updateDialog != null) {
                            updateDialog.setVisibility(View.GONE);
                        }
                    }

                    View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View viewShoutcastTopLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    updateDialog = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (viewShoutcastHeading != null) {
                            viewShoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewShoutcastTopLine != null) {
                            viewShoutcastTopLine.setVisibility(View.VISIBLE);
                        }

                        if (updateDialog != null) {
                            updateDialog.setText(trackInfoShoutcast);
                            updateDialog.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewShoutcastHeading != null) {
                            viewShoutcastHeading.setVisibility(View.GONE);
                        }

                        if (viewShoutcastTopLine != null) {
                            viewShoutcastTopLine.setVisibility(View.GONE);
                        }

                        if (updateDialog != null) {
                            updateDialog.setVisibility(View.GONE);
                        }
                    }

                    View viewDescriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View viewDescriptionTopLine = trackInfoView.findViewById(R.id.description_line);
                    updateDialog = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (viewDescriptionHeading != null) {
                            viewDescriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (viewDescriptionTopLine != null) {
                            viewDescriptionTopLine.setVisibility(View.VISIBLE);
                        }

                        if (updateDialog != null) {
                            updateDialog.setText(trackInfoDescription);
                            updateDialog.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is applied in a posted runnable, after the new text
                                // has been laid out, so the saved offset is not clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (viewDescriptionHeading != null) {
                            viewDescriptionHeading.setVisibility(View.GONE);
                        }

                        if (viewDescriptionTopLine != null) {
                            viewDescriptionTopLine.setVisibility(View.GONE);
                        }

                        if (updateDialog != null) {
                            updateDialog.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the fetch for dialog 3. A stream item is fetched remotely unless its uri
                // matches lastBadHtml, which shows empty info instead. An asset is read through
                // its file descriptor, any other item by uri, and with no pending item the dialog
                // shows statusText.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    if (item.type.isStream()) {
                        if (isDifferentHtml(item.uri)) {
                            this.pendingTrackItem = item;

                            final RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
                                // A page that came but can't be read is remembered, so it is not fetched again.
                                @Override
                                public final void onError(final String uri, final int code) {
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = uri;
                                    }
                                }

                                @Override
                                public final void onResult(final StreamInfo info) {
                                    // The result is handed to the UI thread, and the uiHandler
                                    // check is repeated inside the runnable.
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (uiHandler != null) {
                                                    showTrackInfo(item, info);
                                                }
                                            }
                                        });
                                    }
                                }
                            };

                            // Get the metadata in a background task and then show it.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;

                            String url = item.uri;
                            task.execute(new String[]{url});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;

                        // Every outcome below removes progress dialog 3, fills the trackInfo
                        // fields and shows dialog 2.
                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (uiHandler != null) {
                                                removeDialog(3);

                                                if (info != null) {
                                                    // When the file has its own title it goes under the
                                                    // item title after a blank line; for example "Intro"
                                                    // and "Track 1" give "Intro", an empty line, then
                                                    // "Track 1". Otherwise only the item title is used.
                                                    trackInfoTitle = info.title != null && info.title.length() > 0 ?
                                                            item.title + System.getProperty("line.separator")
                                                                    + System.getProperty("line.separator") + info.title :
                                                            item.title;
                                                    trackInfoAlbum = info.album;
                                                    trackInfoArtist = info.artist;
                                                    trackInfoYear = info.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                } else {
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = "";
                                                }

                                                trackInfoScrollY = 0;
                                                trackInfoShowing = true;
                                                showDialog(2);
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are relative to the playlist folder. Item uri "a.mp3" with
                        // folder "Radio177047/radio_playlist_629043_504518_177047" opens
                        // "Radio177047/radio_playlist_629043_504518_177047/a.mp3", and an empty or
                        // null folder leaves the uri as is.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (uiHandler != null) {
                                                removeDialog(3);
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;

                                                trackInfoShowing = true;
                                                showDialog(2);

                                                isDifferentHtml(item.uri);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (uiHandler != null) {
                                removeDialog(3);
                                trackInfoTitle = statusText;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = "";

                                trackInfoShowing = true;
                                showDialog(2);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, String[] permissions, final int[] grantResult) {
        int ringtoneType;
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // Only the ringtone request codes 1 to 3 are handled here. A grant maps the code
                // to its RingtoneManager type and sets the ringtone for the row stored in
                // pendingPermissionType.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 2:
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 3:
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                        default:
                            ringtoneType = -1;
                            break;
                    }

                    if (ringtoneType != -1) {
                        startSetRingtoneService(pendingPermissionType, ringtoneType);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
        }

        // The pending request is cleared for every result, granted or not, so a later permission
        // flow starts clean.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When returning to an expandable playlist, the manager's saved status decides the next
        // step. EXPANDED rebuilds from the resources, SAVED reloads the file with a 24-hour max
        // age, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177047_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Recorded before delegating; onPause resets it to false.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The keys written here must match the ones onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // stored trackInfoScrollY is not written.
        if (trackInfoShowing && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the stored player mode.
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to the audio service if not yet bound.
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so a playTrack call made before the connection arrives does
            // not bind a second time.
            serviceBindRequested = true;

            Intent intent = new Intent(
                    "com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);

            // Always player type 3
            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while unbound; its connection callback starts
        // the sync task.
        if (!cacheBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a receiver to receive intents when the playback state changes.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.elnovan.melbourne.broadcast.STATE_CHANGED");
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
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.elnovan.melbourne.Radio177047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.elnovan.melbourne.Radio177047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.elnovan.melbourne.Radio177047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.elnovan.melbourne.Radio177047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.elnovan.melbourne.Radio177047.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }

        // Update the playback UI if already bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Writes an expandable playlist through the manager unless the manager reports a save
        // already in progress.
        if (playlistExpandable && !Radio177047_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound. doInBackground checks
        // isCancelled for each item, and onPostExecute skips the redraw after a cancel.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so the next start looks them up again and updatePlaybackUi
        // refetches the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, so the controls keep their background; the text color is still
        // applied below.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the request, then checks the storage permission. Without it, either a rationale
     * dialog asks first or the system prompt appears at once, and onRequestPermissionsResult
     * finishes with the same request code. With it, the ringtone is set right away and the pending
     * values are cleared.
     */
    private void requestAndSetRingtone(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for the permission.
                                        ActivityCompat.requestPermissions(
                                                Radio177047.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != 0;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-stream item and,
     * for the ringtone type only, phone service; each failure shows its own toast. The item, the
     * playlist folder and the type go to SetRingtoneService, whose result broadcasts
     * SetRingtoneReceiver accepts.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem source =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (source != null) {
                    if (!source.type.isStream()) {
                        // 1 is RingtoneManager.TYPE_RINGTONE, so notification and alarm sounds
                        // skip the phone check.
                        if (hasPhoneService() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM",
                                    source);
                            intent.putExtra(
                                    "com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the uri for remote
     * items and wraps the result in the listening_to string. Examples: artist "A" and year "1999"
     * give "Song (A, 1999)"; album "B" alone gives "Song (B)". With no title, the uri alone is
     * used.
     */
    private String describeItem(AudioItem item) {
        String combined = "";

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
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                combined = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    combined = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, combined);
    }

    /**
     * The position is stored in pendingPermissionType, like the storage flow. OK opens the system
     * write-settings screen for this app's package: URI with request code 50, which
     * onActivityResult picks up; cancel or dismiss clear the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for granting write settings access.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so it always counts as
        // allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Updates both the activity's playlist and the service's own list object, which can differ,
     * then persists the mode as PLAYLIST_MODE. Options-menu callers pass a null message, so they
     * change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = shuffleMode;
        }

        SharedPreferences state = getAppPreferences();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors setShuffleMode, except the service is told through setRepeatMode rather than its
     * playlist; the mode is persisted as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences state = getAppPreferences();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else; every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * The same click listener serves both buttons and tells them apart by which; back or
     * outside-touch goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A single Toast is reused, so rapid shuffle or repeat taps replace the text on screen instead
     * of queueing toasts.
     */
    private void showToast(String message) {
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
     * False for null and for the uri stored in lastBadHtml, so a stream that failed before is not
     * fetched again.
     */
    private boolean isDifferentHtml(String htmlString) {
        return htmlString != null && !htmlString.equals(lastBadHtml);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1 the text color is resolved from the toolbar theme attribute, otherwise the swatch
     * text color is used. The accent color is derived from it, and the play, pause and stop icons
     * and both text views are tinted with themeColor.
     */
    private void applyThemeColors(int newTextColor) {
        int toolbarTheme;
        if (newTextColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = newTextColor;
        }

        accentColor = themeColor;
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        playIcon = (ImageView) findViewById(R.id.stop);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Clears the task and pending item at once, then fills dialog 2 on the UI thread. Only an info
     * other than the StreamInfo.empty() instance adds the song title and the status, listener and
     * bitrate lines; a status other than 0 reads as online.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String combined = "";
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                trackItem.title + eol + eol + info.getSongTitle() : trackItem.title;

                        combined =
                                getString(info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }

                    trackInfoShoutcast = combined;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);

                    isDifferentHtml((trackItem.uri));
                }
            });
        }
    }

    /**
     * Receives the player's local broadcasts, but returns at once unless the service is playing
     * this activity's playlist. State changes update the buttons, blink and time and then redraw
     * the list so row states follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra(
                        "com.elnovan.melbourne.extra.PLAYER_TYPE",
                        0);

                // valueOf throws for a null or unknown state name, so the service must always send
                // one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the new title and the pause button early, and resets the
                    // time to "0:00" until the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking the time.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the time.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // A stop clears the title unless it already shows the no_track text, so the
                    // last track's name does not stay on screen.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Stop blinking the time.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentSeekPosition =
                            intent.getIntExtra(
                                    "com.elnovan.melbourne.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentSeekPosition);
                    setTimeText(TimeFormatter.format(currentSeekPosition));
                } else {
                    int position = intent.getIntExtra(
                            "com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text is replaced
                // with an empty title unless the no_track text is currently shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    // No text: show the "no track" title.
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Accepts the ringtone-set and error broadcasts; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update.
            } else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update.
            }
        }
    }

    /**
     * Applies the manager's results. The loaded or expanded playlist replaces the current one but
     * keeps its repeat and shuffle modes, is synced with the service and redrawn. NOT_LOADED falls
     * back to expandPlaylist, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.melbourne.Radio177047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is computed against the old playlist before it is replaced, and is
                // also true when the service holds no playlist.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio177047_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // A freshly loaded list is written back at once; the EXPANDED branch below
                    // does not do this.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.elnovan.melbourne.Radio177047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                expandPlaylist();
            } else if ("com.elnovan.melbourne.Radio177047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio177047_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.elnovan.melbourne.Radio177047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
                // Nothing to update.
            } else if ("com.elnovan.melbourne.Radio177047.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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

    /**
     * If the menu does not exist yet, the request is stored in progressPending, and
     * onCreateOptionsMenu calls this method again once the refresh item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Reconciles cache entries with this playlist off the UI thread. With the audio service bound
     * it checks files, starts queued downloads and matches the active item's state to the player;
     * without it, only the file checks run. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177047 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheMusic = CacheSettings.isCacheEnabled();
                boolean cachePlaylists = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // isPlaying means the service plays this playlist. When it does not, the empty
                    // item is used, so no row counts as active.
                    boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());

                    AudioItem playingItem = isPlaying ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numSongs = owner.playlist.size();

                    for (int index = 0; index < numSongs; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActive = item.matches(playingItem);

                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // An entry marked downloaded whose file is missing, or any such
                                // entry while caching is disabled, is marked not downloaded. An
                                // entry in state DOWNLOADED without the flag gets the flag if its
                                // file exists, or is reset to NONE.
                                if (cacheItem.downloaded) {
                                    // Check if the song is still downloaded.
                                    File file = null;
                                    boolean exists = cacheMusic && owner.audioCacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (
                                            file = new File(owner.audioCacheService.getFilePath(
                                                    cacheItem.fileName))) != null &&
                                            file.exists();

                                    if (!exists) {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File file = null;
                                    boolean exists = cacheMusic && owner.audioCacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (
                                            file = new File(owner.audioCacheService.getFilePath(
                                                    cacheItem.fileName))) != null &&
                                            file.exists();

                                    if (exists) {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // started. An item left in PLAYING or STREAMING that is not the
                                // active track of this playlist is set to STOPPED.
                                if (cachePlaylists && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        owner.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isActive) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The active item takes STREAMING when playing a stream, PLAYING when
                            // playing otherwise, or PAUSED; a stopped player leaves its state
                            // unchanged.
                            if (isPlaying && isActive) {
                                // Mirror the player state on the active item.
                                if (owner.audioService.isPlaying() &&
                                        owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int numSongs = owner.playlist.size();

                    for (int index = 0; index < numSongs; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // Check if the song is still downloaded.
                                    File file = null;
                                    boolean exists = cacheMusic && owner.audioCacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (
                                            file = new File(owner.audioCacheService.getFilePath(
                                                    cacheItem.fileName))) != null &&
                                            file.exists();

                                    if (!exists) {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File file = null;
                                    boolean exists = cacheMusic && owner.audioCacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (
                                            file = new File(owner.audioCacheService.getFilePath(
                                                    cacheItem.fileName))) != null &&
                                            file.exists();

                                    if (exists) {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when an entry changed and the task was not cancelled, so a
            // task cancelled in onStop does not touch its views.
            if (!isCancelled() && changed) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
