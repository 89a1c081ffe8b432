/*
 * Shows one radio station's playlist in a RecyclerView and controls playback by sending action
 * intents to a bound AudioService, whose state broadcasts then drive the play and pause buttons,
 * the time text, its blinking while paused and the now-playing title. The playlist is built
 * straight from resource arrays, or, when those arrays are expandable, it comes from
 * Radio177051_PlaylistManager. That manager loads, expands or saves it in the background and
 * answers through local broadcasts, which swap the new list into the adapter and the service.
 * Binding AudioService and AudioCacheService and registering the three local receivers happen in
 * onStart and are undone in onStop, and autoplay runs once both a playlist and the connected
 * service are present. Track context menus lead to a track info dialog filled by background lookup
 * tasks, to sharing, to cache downloads, and to setting a track as a ringtone, notification or
 * alarm sound after a write-settings and storage permission flow.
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
 * Manages playlists and plays audio files.
 */
public class Radio177051
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by every instance of the activity; isParentReachable returns its answer for this
     * activity and the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Group id of the Track info entry in the track context menu. onCreateItemContextMenu gives
     * each entry the track index as item id and the action as group id (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info), and onContextItemSelected switches on the
     * group, so this value must not collide with 1 to 4 or with 11 to 19.
     */
    static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;

    /**
     * Playlist file name sent with every load, save and expand request to
     * Radio177051_PlaylistManager, and used for the load intent attached to download-and-play
     * requests; all of them must name the same file for a saved playlist to be found again.
     */
    private static final String AUDIO_PLAYLIST_FILENAME = "Radio177051_playlist.json";

    /**
     * Cache database selected in AudioCacheService each time the cache connection comes up; the
     * per-activity file Radio177051_cache.dat is handed to mergeAndDelete right after that
     * selection.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Dialog ids for showDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog whose
     * onPrepareDialog starts the lookup task; when a result arrives it is removed and
     * DIALOG_TRACK_INFO, the result dialog, is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Name of the SharedPreferences file holding PLAYLIST_MODE and REPEAT_MODE, written by
     * setPlaylistMode and setRepeatMode.
     */
    private static final String PREFS_AUDIO = "com.elnovan.melbourne.AudioActivity";

    /**
     * Intent extra with the index of a track to start as soon as both the playlist and the service
     * are available; -1, the default, means none, and a set index takes precedence over the plain
     * autoplay of track 0.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the maximum age extra when the saved playlist
     * is loaded in onCreate and onRestart.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    private int swatchColor;
    /**
     * Last text put into the track title, kept even when the view is missing; it is saved in the
     * instance state and compared with the no_track string to decide whether the title is blanked
     * when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection until onStop unbinds or the service disconnects; onStart
     * binds the cache service again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache states, started on each cache connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, read from its scroll view in
     * onSaveInstanceState and reapplied in onPrepareDialog; it is reset to 0 whenever a new result
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. They are filled before DIALOG_TRACK_INFO is shown and stored
     * in the instance state, so a recreated activity can show the same dialog without a new
     * lookup; a null or empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * read by onPrepareDialog to start the task, parcelled in onSaveInstanceState and cleared once
     * a result or a cancel arrives; a non-null value after recreation restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URI whose lookup returned StreamInfo.empty(), or an empty string after a lookup
     * that returned data. isNewBadHtml compares against it, so asking again for the same failing
     * stream shows empty info at once instead of starting a network task. It is volatile because
     * the result listener writes it from a task callback.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the resource arrays; such playlists are loaded from
     * and saved to AUDIO_PLAYLIST_FILENAME through the manager, and the refresh action expands
     * them again.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification; it is
     * consumed by the first autoplay check, in onServiceConnected or refreshPlaylistAdapter, that
     * finds both a playlist and the service.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * A refresh animation was requested before the refresh menu item existed, and
     * onCreateOptionsMenu starts it. The flag is saved in the instance state, so the request
     * survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; when false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Its OK button and cancel clear it, and it is saved
     * so that the dialog contents are refilled after recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheLoader pendingLoadTask;

    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate fills in StationNames.getDefaultId; the station name is the fallback
     * text when sharing finds no track.
     */
    int stationId = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission.
     * The type doubles as the request code given to requestPermissions, so
     * onRequestPermissionsResult can switch on it and read the index; -1 in either field means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Replaced in onStart from PodcastPreferences before the service is bound.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * One Toast reused by showToast, so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors replaces them with the tint and text color it
     * computes for the controls.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested is
     * set as soon as bindService is called, so onStart does not issue a second bind while the
     * first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneMenuEnabled = false;

    private boolean notificationSoundMenuEnabled = false;

    private boolean alarmSoundMenuEnabled = false;

    private boolean shareMenuEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * Current phase of the blink cycle, flipped on each blinkTimer tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the looper of the thread that constructs the activity, the main thread; lookup
     * results are posted through it, so dialogs and fields are touched on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from EXTRA_AUTO_PLAY_TRACK, reset to -1 once it has been acted on.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Handle the bind to the playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs when a bindService call from onStart or playTrackAt completes; it refreshes the
        // screen, reconciles the activity's playlist with the service's, and then performs any
        // pending autoplay.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // Get a reference to the service.
            ServiceBinder binder = (ServiceBinder) service;
            // Later steps check audioService for null before using it, since the binder's
            // reference is read here without a check.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update the playback state.
            hasTimeDisplay();
            updatePlaybackState();
            // Start to blink the time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The time blinks only when the service is paused on this playlist; a pause on
                // another playlist leaves it steady.
                startBlinking();
            }

            // Update the playlist with adapter and service references.
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist matching this one, the
                // activity adopts the service's object, so both share one current index and
                // playback state. If the service holds nothing or an empty list, it receives this
                // activity's playlist. A non-empty playlist that does not match is left in place,
                // so its playback is not replaced.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // An explicit autoplay index wins over shouldAutoPlay, and both are cleared so a
                // later reconnect after onStop and onStart does not start the track again. Because
                // && binds tighter than ||, the condition reads as stopped, or paused on a
                // different playlist, so a service paused on this same playlist keeps its resume
                // position instead of restarting.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                    return;
                }
                // Plain autoplay starts track 0 under the same stopped-or-paused-elsewhere rule.
                if (shouldAutoPlay) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Set a flag so we don't try to unbind the service multiple times.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {

            // Get a reference to the service.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Select the cache database files.
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Radio177051_cache.dat");
            // A new sync task runs on every cache connection; its activity field must be set
            // before execute, because doInBackground reads the playlist and both services through
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio177051.this;
            cacheSyncTask.execute();
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Set a flag so we don't try to unbind the service multiple times.
            cacheBound = false;
            // The pending cache load task is dropped together with the connection.
            pendingLoadTask = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Toggles the visibility of the time text while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows the time if blinkOn was set and hides it otherwise, then flips the flag,
        // so the text alternates between visible and invisible; stopBlinking forces VISIBLE,
        // because a stop can land on the hidden phase.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time text once a second while playing.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        // Reposts itself after 1000 ms only while the service reports playing, so the loop ends by
        // itself on pause or stop, and updatePlaybackState or a Playing broadcast starts it again.
        // A position of -1 means the service has none and is shown as 0:00. The seek bar branch is
        // taken only after the seek bar has been looked up; otherwise only the time text changes.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio177051.this.updateProgressRunnable, 1000L);
                    }
                    return;
                }
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio177051.this.updateProgressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Gets whether the activity is a detail (or a "details" activity) which
     * is typically in a activity layout with list activity and detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the share text for one track: the title, then whichever of artist, album and year are
     * non-empty inside parentheses, then the URI for a remote item. Example: title Song, artist
     * Band, no album, year 1999 gives Song (Band, 1999). With no title the URI alone is used.
     * Every path ends by wrapping the text in the listening_to format string.
     */
    private String buildTrackText(AudioItem item) {

        String trackText = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) hasArtist = true;
                if (album != null && album.length() > 0) hasAlbum = true;
                if (year != null && year.length() > 0) hasYear = true;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // A remote item appends its URI after a space, so the shared text carries the
                // stream address.
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
                trackText = text;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Sets a track as a sound once write-settings access is confirmed; types 1, 2 and 3 select
     * ringtone, notification and alarm. The pending fields are stored first, because the
     * permission answer comes back later in onRequestPermissionsResult or through the rationale
     * dialog, and both read them.
     */
    private void checkPermissionAndSetSound(final int type, int index) {

        // Check for first permission request.
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                               Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial Android reports that a rationale should be shown, so the
            // confirm dialog explains the request before asking again; on a first request the
            // system dialog appears straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // This is not the first WRITE_EXTERNAL_STORAGE request; notify the user to allow
                // this to set the ringtone and allow the OS to show the system permission dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio177051.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingPermissionType = -1;
                                          pendingPermissionIndex = -1;
                                      }
                                  });

            } else {

                // Automatically start the permission request.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingPermissionType);

            }

            return;
        }

        // If we make it this far, we have permission to complete the file operation.
        switch (type) {
            case 1: {
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks Radio177051_PlaylistManager to load the saved playlist with the given maximum age. The
     * answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, which installs the
     * playlist, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxStale) {

        Intent managerIntent = new Intent("com.elnovan.melbourne.Radio177051.PlaylistManager.action.LOAD",
                                          null,
                                          this,
                                          Radio177051_PlaylistManager.class);
        managerIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
                               AUDIO_PLAYLIST_FILENAME);
        managerIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS",
                               maxStale);
        startService(managerIntent);
    }

    /**
     * Finishes a lookup. The task and the pending item are cleared at once, so onSaveInstanceState
     * stops storing the item, and the dialog work is posted to the main handler because the caller
     * can be a task callback. The progress dialog is removed before the result dialog is shown,
     * scrolled back to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode and stores it in the preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        // Writes the shuffle mode to both the activity's playlist and the service's playlist,
        // since they can be separate objects, then stores it under PLAYLIST_MODE. A null or empty
        // toastText, as passed from the options menu, shows no toast.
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode and stores it in the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Follows the same pattern as setPlaylistMode for the repeat mode: the service is told
        // through setRepeatMode, the activity's playlist field is set, and the mode is stored
        // under REPEAT_MODE.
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Fills the dialog fields after a stream lookup. StreamInfo.empty() is compared by reference,
     * so only that exact object counts as no data. With data, the title becomes the item title, a
     * blank line, then the current song title when one is present. The status text lists the
     * online state, current and unique listeners, peak, maximum and bitrate on separate lines.
     * Artist, album and year are emptied, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {

        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                                              : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                                      Integer.valueOf(info.currentListeners),
                                      Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                                      Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                                      Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back or a tap
     * outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only when isPlaying is true and the service plays this playlist; in
     * every other case the play button shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Fixed feature flag of this player.
    private static boolean isVideoPlayer() {
        return false;
    }

    /**
     * Returns false without a bound cache service or with a null or empty name; otherwise it tests
     * whether a file exists at the path the cache service gives for that name. CacheSyncTask calls
     * it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns true for a non-null URI that differs from the last stream that gave no data; null
     * gives false. Because a lookup with data resets lastBadHtml to an empty string, any following
     * non-empty URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && ! html.equals(lastBadHtml));
    }

    /**
     * Shown when system settings cannot be written. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult then checks again and resumes with
     * the stored type and index; the Cancel button or a dismissal clears them.
     */
    private void requestWriteSettingsPermission(final int type, int index) {

        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      }

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default: {
                                          pendingPermissionType = -1;
                                          pendingPermissionIndex = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingPermissionType = -1;
                                  pendingPermissionIndex = -1;
                              }
                          });
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist equals this activity's current playlist, no index is carried
        // over. When it neither equals it nor matches the new list, the method returns and the
        // service keeps its own playlist. Otherwise the current index is moved to the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item being
                    // played; otherwise that item is looked up in the new list, first as an item
                    // and then by URI. Example: service index 4 holds a different item than the
                    // one playing, and that item's URI sits at position 2 of the new list, so the
                    // new list's current index becomes 2. An index that isValidIndex rejects
                    // leaves the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service switches
                // to it; a service with no playlist receives the new list directly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are dropped without showing anything.
     */
    private void showToast(String message) {

        if (message == null || message.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    // Fixed feature flag of this player.
    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * A primaryColor of -1 means the color is taken from the text color of the toolbar theme; if
     * that attribute does not resolve, themeColor keeps its previous value. The accent color
     * starts as themeColor and is replaced by the theme's accent when the attribute resolves.
     * themeColor tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColors(int primaryColor) {

        if (primaryColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = primaryColor;
            }
        } else {
            themeColor = primaryColor;
        }
        themeAccentColor = themeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        // Apply theme to controls
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order, for mounted storage, a playlist, a valid index, a non-stream item and, for
     * ringtones, telephony; the first failure shows a long toast and stops. The work itself runs
     * in SetRingtoneService, which receives the item, the playlist folder and the RingtoneManager
     * type and broadcasts its outcome to SetRingtoneReceiver.
     */
    private void setItemAsSound(int index, final int type) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Is there a playlist?
        final Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Is there a selected item?
        AudioItem audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Is it live streaming?
        if (audioItem.type.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Is it a Wi-Fi tablet for ringtones?
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Run in a service.
        Intent intent = new Intent(Radio177051.this, SetRingtoneService.class);
        intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Fixed feature flag of this player.
    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * The index is set on the activity's playlist first, but the item comes from the adapter; with
     * no adapter or no item there, nothing is sent. The service receives this playlist and a play
     * intent carrying the index. trackTitleView is cleared because updatePlaybackState writes the
     * title only when that view is not cached, so the new track's title gets shown. Without a
     * connection, a bind is requested with the same intent, and onServiceConnected refreshes the
     * screen instead.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null)
            return;

        final AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Class<? extends AudioService> serviceClass = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       Radio177051.this, serviceClass);
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * instance state.
     */
    private void setTrackTitle(String text) {

        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Fixed feature flag of this player.
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Repeat mode that PlaylistManagerReceiver falls back to when no playlist exists yet.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Localized name of a RingtoneManager type for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {

        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * Gets the string that is used to identify the event type during
     * the onItemClick event.
     */
    private static String getEventTypeForAnalytics() {
        // Evaluates to radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Has the manager service rebuild the playlist from the resource arrays. A playlist carrying
     * only folder, modes and id is stored as the manager's loaded playlist before the EXPAND
     * intent is sent with the array ids, the file name and a request to save afterwards. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.elnovan.melbourne.Radio177051.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio177051_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177051/radio_playlist_629043_504518_177051";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio177051_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio177051_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio177051_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio177051_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio177051_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on first use and is afterwards only given the new playlist; the saved
     * scroll position is then restored. With the service already connected, the same autoplay rule
     * as in onServiceConnected applies; without it, the flags stay set for onServiceConnected, so
     * whichever of the two first sees both a playlist and the service consumes them.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_radio177051));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!shouldAutoPlay) {
                    // No explicit index and no autoplay requested, so nothing is started.
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is Context.MODE_PRIVATE.
        return getSharedPreferences(PREFS_AUDIO, 0);
    }

    /**
     * The activity's playlist decides first, then the service's shuffle mode, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    private void restoreScrollPosition() {
        // getPreferences is private to this activity, so the stored list index does not clash with
        // other screens; when nothing is stored the list scrolls to position 0, the top.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, which is saved as 0. The playlist's playback state name and current
     * index are stored alongside it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The timer can stop during the hidden phase, so the time text is forced back to visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses matches rather than identity, so an equivalent playlist loaded separately still counts
     * as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) write-settings access is granted at install time, so only
        // newer versions need the runtime check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as telephony being present; only PHONE_TYPE_NONE,
        // as on a Wi-Fi-only tablet, reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without a refresh menu item the start is deferred through startProgressWhenReady, which
     * onCreateOptionsMenu reads.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // The menu is not ready yet; start once it is created.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing unless the service plays this playlist. With a track loaded, the time text
     * shows the position or 0:00, and the progress loop starts if playing. The title is written
     * only when trackTitleView is not cached, which playTrackAt and onStop arrange by clearing it.
     * The play and pause buttons are updated in both cases.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(updateProgressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist to save is handed over through the manager's static setLoadedPlaylist before
     * the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177051.PlaylistManager.action.SAVE", null, this,
                                   Radio177051_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Radio177051_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {

        // Play the desired track.
        if (position < 0)
            return;
        // Negative positions were rejected above; playTrackAt uses the adapter's item at this
        // position.
        playTrackAt(position);

        // Evaluated for analytics tracking.
        getEventTypeForAnalytics();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track index as item id and the action as group id. The header uses
     * the item title, and the track info entry appears only when the item exists. The ringtone
     * entry also needs telephony, matching the check in setItemAsSound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Gets the activity title that is used in analytics tracking.
     *
     * @return the title of the activity from the resources.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177051_activity_title);
    }

    /**
     * Gets the string that is used to identify the activity type during
     * activity lifecycle events in the analytics service.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names are read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a type and index are pending,
     * the original request runs again through checkPermissionAndSetSound; otherwise the pending
     * state is cleared. Other codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    // Restart the original request, which will call the confirm dialog.
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        checkPermissionAndSetSound(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the activity when it is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Initialize the activity.
        super.onCreate(savedInstanceState);
        // onCreate builds the controls, restores saved dialog and menu state, reads the autoplay
        // request and then chooses how the playlist is obtained; binding to the services waits for
        // onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177051_activity_title);

        // Try to inflate the music controls stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id set in their own layout; a
            // null result from inflate hides the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up to the controls.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the recycler view.
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // updates skip a full relayout of the list.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        recyclerView = recycler;
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Restore state from the previous instance.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as an open dialog, so the playlist below is loaded with a
            // maximum age of 0 instead of a day. The key LastBad7Html must match the one written
            // in onSaveInstanceState.
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the autoplay track passed in the intent.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            // Gets whether the user touched the audio controls in the notification bar.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay happens only on a first creation that was not opened from the notification
        // controls; a recreation or a notification tap leaves the service's playback as it is.
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file, with a day's age normally and 0 while a track info dialog is being restored,
        // and a static playlist is built at once from the four resource arrays. When a load is
        // under way, for example after recreation, no second request is sent and the pending
        // broadcast delivers the playlist.
        if (!Radio177051_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                                                         R.array.Radio177051_track_types,
                                                         R.array.Radio177051_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylistFromFile(!showingTrackInfo && !gettingTrackInfo ? MILLISECS_PER_DAY : 0L);
            } else {
                // Load a static playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177051/radio_playlist_629043_504518_177051";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                                                                            R.array.Radio177051_track_files,
                                                                            R.array.Radio177051_track_titles,
                                                                            R.array.Radio177051_track_descriptions,
                                                                            R.array.Radio177051_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // already restored from the bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                                                             R.array.Radio177051_track_types,
                                                             R.array.Radio177051_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Start the refresh animation if the manager is expanding the playlist.
            if (Radio177051_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set up volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set up for orientation changes.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the themed control colors.
        applyThemeColors(-1);
    }

    /**
     * trackInfoView is kept for onPrepareDialog and for reading the scroll offset in
     * onSaveInstanceState. OK and cancel clear showingTrackInfo, so a later save does not restore
     * the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {

                // Inflate the track information layout resource.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Create the track information dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task with interruption and
                // clears the pending item, so recreation does not restart the lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu from xml.
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the action bar with an icon when shareMenuVisible is set and
        // removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
        // deferred animation starts now that the item exists.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the sharing icon on the ActionBar.
        if (shareMenuVisible) {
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

        // Start an optional refresh animation if the activity will load a playlist.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh item, later calls to startRefreshAnimation have nothing to animate
            // and only set the deferral flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup task is cancelled with interruption and the service reference is dropped before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {

        // Clean up and cancel current task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        // Destroy the activity.
        super.onDestroy();
    }

    /**
     * Handle the selection of action bar items, overflow items, and home button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items handled here return true without reaching super. The shuffle items change the mode
        // but leave handled false, so super.onOptionsItemSelected also receives them. The repeat
        // items need a playlist and fall through to super without one.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track,
                                             Toast.LENGTH_LONG);
                toast.show();
                break;
            }

            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                // Evaluated for analytics tracking.
                getEventTypeForAnalytics();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            // Share text is chosen in this order: the service's current title, unless it is empty
            // or the no_track placeholder, plus the URI of a remote current item; otherwise the
            // playlist's current item through buildTrackText; otherwise the station name.
            case R.id.share: {
                String formattedTrackText = "";
                final AudioService audioService = this.audioService;
                if (audioService != null && audioService.hasTrack()) {

                    String text = audioService.getCurrentTitle();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        formattedTrackText = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (formattedTrackText.length() > 0)
                            formattedTrackText += " ";
                        formattedTrackText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    formattedTrackText = buildTrackText(playlist.getCurrentItem());
                }

                // Use the station title if we weren't able to get the current track.
                if (formattedTrackText.length() == 0) {
                    formattedTrackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                // Use the Android sharing intent.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, formattedTrackText);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                final AudioService audioService = this.audioService;
                if (audioService != null) {
                    Class<? extends AudioService> serviceClass = audioService.getClass();
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               Radio177051.this, serviceClass);
                    startService(intent);
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Called when another activity is taking focus.
     */
    @Override
    public void onPause() {

        // Pause the activity.
        super.onPause();
        // The scroll position and playlist state are saved each time the activity leaves the
        // foreground.
        saveScrollPosition();

        // Reset the retaining instance flag.
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId,
                                   Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);

        // In the info dialog, each of the artist, album, year, stream and description rows, with
        // its heading and divider, is shown only when its text is non-empty and set to GONE
        // otherwise; the title falls back to track_has_no_title.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                // Set the title.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                             trackInfoTitle : getString(R.string.track_has_no_title));
                // Set the artist.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // Set the album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // Set the year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // Set the stream status.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // Set the description.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted to the scroll view instead of being applied at
                        // once, so it runs after the new description text has been set.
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // There are three lookup routes. A stream uses RemoteTrackInfoTask, unless its URI is
            // the last one that gave no data, in which case empty info is shown at once. An asset
            // item reads its info from the asset file, and any other item uses StreamTrackInfoTask
            // on its URI. With no pending item, for example when the dialog is restored after the
            // lookup ended, the progress dialog is removed.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Start the task.
                if (item.type.isStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        RemoteTrackInfoTask.ResultListener listener;
                        listener = new RemoteTrackInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamInfo info) {
                                // Remember a stream address that returned no info.
                                lastBadHtml = (info == StreamInfo.empty()) ? item.uri : "";
                                showTrackInfo(item, info);
                            }

                            // The address is remembered in onResult, which follows.
                            @Override
                            public void onError(String uri, int code) {
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener;
                    listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The task and the pending item are cleared immediately, and the UI
                            // work is posted to the main handler. A null info keeps the item title
                            // and leaves album, artist and year empty.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = (info != null && info.title != null) ? info.title : item.title;
                                    trackInfoAlbum = (info != null) ? info.album : "";
                                    trackInfoArtist = (info != null) ? info.artist : "";
                                    trackInfoYear = (info != null) ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String path = (playlist != null) ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it is set:
                            // folder F and uri a.mp3 give F/a.mp3.
                            if (path != null && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog is still shown with
                            // null info, which makes setTrackInfo use the item title alone.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Prepare the Activity's standard options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types used by checkPermissionAndSetSound. A grant sets
     * the pending index as that sound, while a denial or an empty result, which means the request
     * was interrupted, does nothing. The pending fields are cleared afterwards for every request
     * code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the ringtone.
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the notification sound.
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the alarm sound.
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed when the activity returns from being stopped. The
     * manager's status EXPANDED triggers a new expansion, SAVED reloads the file with a day's
     * maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177051_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(MILLISECS_PER_DAY);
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
        // Marks that a non-configuration instance was handed out; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        // The keys must match the ones read in onCreate. The scroll offset is taken from the
        // dialog at save time and is written only while the dialog is showing.
        super.onSaveInstanceState(bundle);

        // Save the active track item.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {

        // Binds the playback service with the START action and player type 3 unless a bind is done
        // or pending, binds the cache service, and registers the three local receivers. Each
        // registration is guarded by a null field that onStop resets, so registrations are not
        // doubled. updatePlaybackState does work only if the service is already connected;
        // otherwise onServiceConnected does it.
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Bind to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.elnovan.melbourne.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver for AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter controlFilter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            controlFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            controlFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            controlFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            controlFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            controlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, controlFilter);
            }
        }

        // Register a receiver for SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Register a receiver for the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.elnovan.melbourne.Radio177051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.elnovan.melbourne.Radio177051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.elnovan.melbourne.Radio177051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.elnovan.melbourne.Radio177051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.elnovan.melbourne.Radio177051.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Update the playback state.
        updatePlaybackState();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public void onStop() {

        // The expandable playlist is saved unless the manager is already saving. The sync task is
        // cancelled before the cache service is unbound, and its loops check isCancelled for each
        // item. bindRequested is reset with serviceBound, so the next onStart binds again. The
        // cached views are dropped so they are looked up again, and the refresh animation and
        // blinking are stopped.
        super.onStop();

        if (playlistIsExpandable && !Radio177051_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task if it is running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind the audio service.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the audio service receiver.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver.
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the cached views.
        trackTitleView = null;
        seekBar = null;

        // Make sure the refresh progress bar is stopped.
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {

        // -1 means no swatch color was found, so the control background is left as it is.
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(swatchColor);
        }

        // themeColor can be -1, which makes applyThemeColors derive the color from the toolbar
        // theme.
        applyThemeColors(themeColor);

    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call super.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        int id = view.getId();

        // Play hands this playlist to the service and starts the playlist's current index, or
        // index 0 when there is no playlist.
        if (id == R.id.play) {

            final AudioService audioService = this.audioService;
            if (audioService != null) {

                // Set the playlist and player type.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Class<? extends AudioService> serviceClass = audioService.getClass();

                // Start the audio service with the play action, and
                // pass the track index and player type as extras.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           Radio177051.this, serviceClass);
                intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Evaluated for analytics tracking.
                getEventTypeForAnalytics();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            final AudioService audioService = this.audioService;
            if (audioService != null) {
                // Start the audio service with the pause action.
                Class<? extends AudioService> serviceClass = audioService.getClass();
                Intent intent = new Intent(audioService.getPauseAction(), null,
                                           Radio177051.this, serviceClass);
                startService(intent);
            }
        } else if (id == R.id.stop) {
            final AudioService audioService = this.audioService;
            if (audioService != null) {
                // Start the audio service with the stop action.
                Class<? extends AudioService> serviceClass = audioService.getClass();
                Intent intent = new Intent(audioService.getStopAction(), null,
                                           Radio177051.this, serviceClass);
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the activity's cursor moves and the list is redrawn to show the new index,
            // without starting playback.
            boolean servicePlaylist = isPlayingThisPlaylist();
            if (servicePlaylist) {
                // Start the audio service with the previous action.
                Class<? extends AudioService> serviceClass = audioService.getClass();
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                                           Radio177051.this, serviceClass);
                startService(intent);
            } else {
                // Move to the previous track for instant user feedback.
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                    if (baseAdapter != null)
                        baseAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            boolean servicePlaylist = isPlayingThisPlaylist();
            if (servicePlaylist) {
                // Start the audio service with the next action.
                Class<? extends AudioService> serviceClass = audioService.getClass();
                Intent intent = new Intent(audioService.getNextAction(), null,
                                           Radio177051.this, serviceClass);
                startService(intent);
            } else {
                // Move to the next track for instant user feedback.
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                    if (baseAdapter != null)
                        baseAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // with a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist the cycle
            // starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Handles the selection of an item in a track's context menu.
     *
     * @param item The context menu item that was selected.
     * @return true when the item was handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Get the track index.
        int index = item.getItemId();
        // An id of -1 is not a track index from onCreateItemContextMenu, so the superclass handles it.
        if (index == -1)
            return super.onContextItemSelected(item);

        // The group id names the action, and the item id is the track index set by
        // onCreateItemContextMenu. Groups 1 to 3 pass through the write-settings check and then
        // the storage permission before setItemAsSound, group 4 shares, and groups 11 to 19 drive
        // downloads and playback of that track.
        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO_GROUP: {
                // Display the dialog which will create the task.
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The progress dialog's onPrepareDialog reads pendingTrackItem to start
                        // the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 1: {
                // Set the ringtone.
                if (ringtoneMenuEnabled) {
                    // On Android 6.0 and later, writing system settings needs a separate grant
                    // through a settings screen, which is asked for before the storage permission.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationSoundMenuEnabled) {
                    // Set the notification sound.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmSoundMenuEnabled) {
                    // Set the alarm sound.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            // The same text builder as the share path for the current track,
                            // applied to the chosen row.
                            String formattedTrackText = buildTrackText(audioItem);

                            // Use the station title if we weren't able to get the current track.
                            if (formattedTrackText.length() == 0) {
                                formattedTrackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            // Use the Android sharing intent.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, formattedTrackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Download, then play: a PendingIntent for AudioService's PLAY action, carrying the
            // track index, player type, playlist id, manager prefix and a load intent for the
            // saved playlist, is handed to the cache service to play the item when the download
            // finishes. Streams and items that are not downloadable are ignored.
            case 11: {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntent.getService returns an existing intent with its old extras
                        // when the intent and request code are equal, so a shared code could start
                        // the wrong track.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio177051_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio177051_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // Download the item and play it when finished.
                            if (audioCacheService != null) {
                                // A bound cache service takes the call directly; otherwise the
                                // same request goes out as a DOWNLOAD intent with autoplay and the
                                // pending intent, and startService starts the cache service if it
                                // is not running.
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            // Evaluated for analytics tracking.
                            getEventTypeForAnalytics();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Downloads without playing afterwards, with the same bound-or-intent
                        // fallback.
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                Playlist playlist = this.playlist;
                AudioCacheService cache = audioCacheService;
                if (playlist != null && cache != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Cancelling needs a bound cache service; without one, nothing happens.
                        cache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Groups 14 and 15 both play the chosen track.
                playTrackAt(index);
                // Evaluated for analytics tracking.
                getEventTypeForAnalytics();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                Playlist playlist = this.playlist;
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act only when the service plays this playlist and the
                    // item is the current one.
                    boolean servicePlaylist = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (servicePlaylist) {
                        final AudioService audioService = this.audioService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Class<? extends AudioService> serviceClass = audioService.getClass();
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                                   Radio177051.this, serviceClass);
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                Playlist playlist = this.playlist;
                if (audioService != null && playlist != null) {
                    boolean servicePlaylist = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (servicePlaylist) {
                        final AudioService audioService = this.audioService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Class<? extends AudioService> serviceClass = audioService.getClass();
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                                   Radio177051.this, serviceClass);
                        startService(intent);
                    }
                }
                break;
            }

            case 18: {
                Playlist playlist = this.playlist;
                if (audioService != null && playlist != null) {
                    // Resets a track's stored progress to 0 in the cache. For the track the
                    // service is playing from this playlist the player is reset too, and the list
                    // is redrawn when anything changed; without a bound cache service, a track
                    // that is not current is left as it is.
                    boolean refresh = false;
                    boolean servicePlaylist = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (servicePlaylist) {
                        final AudioService audioService = this.audioService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        final AudioCacheService cache = audioCacheService;
                        if (cache != null) {
                            cache.updateProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else {
                        final AudioCacheService cache = audioCacheService;
                        if (cache != null) {
                            cache.updateProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file, with the same bound-or-intent fallback as
                            // the downloads.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Returning true means processing is complete.
        return true;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
     * onReceive compares the action but changes no state or view.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast receiver for the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both install the manager's loaded playlist, carry over the repeat
         * and shuffle modes of the previous playlist, pass it through syncServicePlaylist and
         * refresh the list. LOADED also saves it and updates the playback display, and EXPANDED
         * stops the refresh animation. NOT_LOADED falls back to expansion, an ERROR with status
         * ERROR_EXPANDING stops the animation, and PLAYLIST_SAVED is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.elnovan.melbourne.Radio177051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Flag if the service has no playlist or plays this one.
                boolean servicePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().matches(playlist));

                // Get the playlist property associated with the activity.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Set the playlist from the manager.
                Playlist loadedPlaylist = Radio177051_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio177051.this.playlist = loadedPlaylist;
                    Radio177051.this.playlist.repeatMode = repeatMode;
                    Radio177051.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio177051.this.playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // servicePlaylist was computed against the previous playlist, before the
                    // replacement; when the service had no playlist or was playing that one, it
                    // now receives the new list directly.
                    if (servicePlaylist) {
                        audioService.setPlaylist(Radio177051.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Update the playback state.
                    isVideoPlayer();
                    hasTimeDisplay();
                    updatePlaybackState();
                    // Start to blink the time.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.elnovan.melbourne.Radio177051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elnovan.melbourne.Radio177051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Flag if the service has no playlist or plays this one.
                boolean servicePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().matches(playlist));

                // Get the playlist property associated with the activity.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Set the playlist from the manager.
                Playlist loadedPlaylist = Radio177051_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio177051.this.playlist = loadedPlaylist;
                    Radio177051.this.playlist.repeatMode = repeatMode;
                    Radio177051.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio177051.this.playlist);
                    refreshPlaylistAdapter();
                    if (servicePlaylist) {
                        audioService.setPlaylist(Radio177051.this.playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                }

                // Cancel the refresh animation if it is running.
                stopRefreshAnimation();
            } else if (!"com.elnovan.melbourne.Radio177051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.melbourne.Radio177051.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Cancel the refresh animation if it is running.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Broadcasts are ignored unless the service is bound and plays this playlist. STATE_CHANGED
     * updates the buttons, time, blinking and title for the new state and redraws the list.
     * POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, ERROR
     * shows its message as the title, and TRACK_CHANGED changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown name, so the STATE extra must hold a
                // PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // Set the now playing text.
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());

                        // Update the play pause buttons.
                        updatePlayPauseButtons(true);
                        // Restore visible state for time.
                        stopBlinking();
                        // Reset the seek bar and time text.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // Reset the seek bar and time text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        // Restore visible state for time.
                        stopBlinking();
                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (statusText != null &&
                                    !statusText.equals(Radio177051.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // Playing goes through updatePlaybackState, which also restarts the
                        // once-a-second progress loop.
                        isVideoPlayer();
                        hasTimeDisplay();
                        // Set the now playing text.
                        updatePlaybackState();
                        // Update the play pause buttons.
                        updatePlayPauseButtons(true);
                        // Restore visible state for time.
                        stopBlinking();
                        break;
                    }

                    // The progress loop ends by itself on pause, since updateProgressRunnable
                    // reposts only while playing, and blinking marks the frozen time.
                    case Paused: {
                        // Update the play pause buttons.
                        updatePlayPauseButtons(false);
                        // Set blink state for time.
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // The list is redrawn after any state broadcast, so its rows match the new
                // playback state.
                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                if (baseAdapter != null)
                    baseAdapter.notifyDataSetChanged();
                return;
            }
            if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                hasTimeDisplay();
                int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String title = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // Set the now playing text.
                if (title != null && title.length() != 0) {
                    // Example: playback is stopped, the title shows Song, and a broadcast brings
                    // Song, so the title is blanked; if the title shows the no_track text instead,
                    // the new text is shown. An empty or missing text shows no_track.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(Radio177051.this.getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // Only an ERROR broadcast with a message changes the screen here.
            if (!"com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached
     * files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground runs on a worker thread and reaches the playlist and both services
         * through the activity field. For each playlist item known to the cache, it brings the
         * downloaded flag in line with the file. An item flagged downloaded whose file is missing,
         * or whose caching is disabled, loses the flag. An unflagged item in state DOWNLOADED is
         * flagged if its file exists and set to NONE otherwise. With the playback service present,
         * queue and playing states are also adjusted, and the result says whether anything was
         * written.
         */
        Radio177051 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), and isCurrent is
                    // used only together with isThisPlaylist.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status holds the state read before the writes above. A QUEUED
                                // item starts downloading when auto download is enabled, and a
                                // PLAYING or STREAMING item that is not the current one of this
                                // playlist becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of this playlist gets STREAMING or PLAYING while
                            // playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped service skips to the next item. Each write counts as a
                            // change even if the state was already the same.
                            if (isThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file reconciliation runs; entries that
                    // are already consistent are skipped with continue, so they do not set
                    // changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // changed is boxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the RecyclerView still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
