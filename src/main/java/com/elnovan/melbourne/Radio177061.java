/*
 * Runs one radio station screen: it shows a playlist of stations in a RecyclerView, sends play,
 * pause and stop commands to AudioService as intents, and mirrors the service's state in the
 * title, time text, seek bar and buttons. onStart binds to AudioService and AudioCacheService and
 * registers local broadcast receivers; onStop saves, cancels work, unbinds and unregisters, so
 * every receiver and task must tolerate the service fields being null. The playlist comes either
 * straight from resource arrays or from Radio177061_PlaylistManager, which loads, expands and
 * saves it in the background and answers with broadcasts. UI updates follow the service only while
 * isPlayingThisPlaylist holds. A background CacheSyncTask reconciles the cache records with files
 * on disk.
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
 * Activity for one radio playlist; it implements the click, item-click and context-menu listener
 * roles itself and passes itself to PlaylistAdapter in refreshPlaylist. The playlist field and the
 * audioService field are shared by every receiver, callback and menu handler below, and each of
 * them checks for null before use because both can be absent at any point of the lifecycle.
 */
public class Radio177061 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    //---------- Inner classes ----------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Receives the five audio-service actions registered in onStart and turns them into UI
     * changes; it only acts while the service holds this screen's playlist, so playback from
     * another screen leaves this title, time and buttons alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore if this playlist is not the one in the service
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the extra is not a constant name
                // and NullPointerException when the extra is missing, so the service must always
                // send a valid state name with this action.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // Stopped resets the display: position zero, time text "0:00", play button
                    // shown, and the title cleared unless it already shows the no-track message.
                    case Stopped:
                        if (seekBar == null) {
                            // The seek bar reference is looked up lazily here because onStop
                            // clears it to null.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // The blinker may have left the time view invisible in mid-blink, so it is
                        // forced visible after stopping the timer.
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Comparing with the no_track string keeps that message on screen instead
                        // of blanking it; any other title is cleared because nothing is playing.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes title and time from the service, which also schedules
                    // progressUpdater, then shows the pause button and ends any paused-state
                    // blinking.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused starts the blinker, whose runnable flips the time view between
                    // visible and invisible on each tick.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // Preparing takes the title from the service, shows the pause button ahead of
                    // actual playback, and resets position and time to zero for the new item.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Update status icons
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // A full data-set refresh lets every row redraw its play or pause status icon for
                // the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0 when absent; the time text is updated even when
                // the seek bar is not present.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is replaced by the no_track message. For example, a
                // null extra yields no_track, while "Song A" received when the service is stopped
                // becomes an empty title unless the title already reads no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        // Ignore now playing text when media player is stopped,
                        // unless the title already shows the "no_track" string
                        if ((statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do for radio stations

            } else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {

                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-uri records with the files that actually exist and with
     * what the audio service is playing, off the UI thread. It returns a Boolean telling whether
     * any record changed, and onPostExecute then refreshes the list. A new task is started each
     * time the cache service connects and is cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

        //---------- Private instance variables ----------

        Radio177061 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            // A cancelled task leaves the list untouched.
            if (isCancelled()) {
                return;
            }

            // The result is the Boolean boxed by doInBackground and is unboxed here.
            boolean anyChange = (Boolean) result;

            // Refresh the list
            if ((anyChange) && (radio.playlistView != null)) {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist item, checks cancellation before each one, and adjusts cache
         * states. Only items the cache already knows (hasItem) get their file status checked; the
         * now-playing fix-up applies to the current item regardless.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            boolean anyChanged = false;

            // Synchronize playlist cache status with actual cache
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {

                // Both settings are read once per run; with the cache disabled, every item marked
                // downloaded fails the availability test below and is reset.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean enabled = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service the loop also fixes playing, streaming and queued
                // states; without one only the file checks run.
                if (radio.audioService != null) {

                    // Get current playing audio item
                    boolean isPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
                    // isPlaying means the service holds this playlist, not that audio is sounding;
                    // when it is false the current item is an empty item, and every later use of
                    // isCurrentItem is paired with isPlaying.
                    AudioItem nowPlaying = (isPlaying) ? (radio.audioService.getCurrentItem()) : (AudioItem.empty());

                    // Loop through radio station items in playlist
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Checked per item so that onStop's cancel(true) ends a long loop
                        // promptly.
                        if (isCancelled()) {
                            break;
                        }

                        // Get track item
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {

                            // Cache records are keyed by the track's uri.
                            String pathname = track.uri;
                            boolean isCurrentItem = track.matches(nowPlaying);

                            if (radio.audioCacheService.hasItem(pathname)) {

                                CacheItem item = radio.audioCacheService.getItem(pathname);
                                // An item flagged downloaded whose file name is empty or whose
                                // file no longer exists is reset to not downloaded and counted as
                                // a change.
                                if (item.downloaded) {

                                    // Check if file is available
                                    boolean available = ((useCache) && (radio.audioCacheService != null)
                                        && (item.fileName != null) && (item.fileName.length() > 0)
                                        && (new File(radio.audioCacheService.getFilePath(item.fileName)).exists()));
                                    if (!available) {
                                        // No, set to default
                                        radio.audioCacheService.setItemDownloaded(pathname, false);
                                        anyChanged = true;
                                    }

                                } else {

                                    CacheItem.CacheState state = item.state;
                                    // A DOWNLOADED state without the downloaded flag is resolved
                                    // either way: the flag is set when the file exists, otherwise
                                    // the state drops to NONE; both outcomes count as a change.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {

                                        // Check if file is available
                                        boolean available = ((useCache) && (radio.audioCacheService != null)
                                            && (item.fileName != null) && (item.fileName.length() > 0)
                                            && (new File(radio.audioCacheService.getFilePath(item.fileName)).exists()));
                                        if (available) {
                                            // Yes
                                            radio.audioCacheService.setItemDownloaded(pathname, true);
                                        } else {
                                            // No, set to default
                                            radio.audioCacheService.setItemStatus(pathname, CacheItem.CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }

                                // Download all cache items in the QUEUED state, if auto download enabled
                                CacheItem.CacheState state = item.state;
                                // Queued items start downloading only when auto download is on,
                                // and only for downloadable tracks that are not live streams.
                                if ((enabled) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((track.isDownloadable()) && (!track.type.isStream())) {
                                        radio.audioCacheService.downloadDefault(track.uri);
                                    }
                                } else {

                                    // Clean up items left playing or streaming
                                    if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                        // A record left in PLAYING or STREAMING is set to STOPPED
                                        // unless it is the service's current item in this
                                        // playlist.
                                        if (!isPlaying || !isCurrentItem) {
                                            // Item is marked as playing or streaming but is not
                                            // the current item, set to stopped
                                            radio.audioCacheService.setItemStatus(pathname, CacheItem.CacheState.STOPPED);
                                            anyChanged = true;
                                        }
                                    }
                                }
                            }

                            // Fix up current playing item
                            if (isPlaying && isCurrentItem) {

                                // The current item's record follows the service: STREAMING or
                                // PLAYING while audio plays, PAUSED while paused; in any other
                                // state the item is skipped and its record left as it is.
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                if (radio.audioService.isPlaying()) {
                                    // Currently playing
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    // Currently paused
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                radio.audioCacheService.setItemStatus(pathname, newState);
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // No audio service, just check each radio station
                    int count = radio.playlist.size();
                    // Without an audio service only the two file-availability checks run, with the
                    // same rules as in the branch above.
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        // Get track item
                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String path = track.uri;

                        if (radio.audioCacheService.hasItem(path)) {

                            CacheItem item = radio.audioCacheService.getItem(path);
                            if (item.downloaded) {

                                // Check if file is available
                                boolean available = ((useCache) && (radio.audioCacheService != null)
                                    && (item.fileName != null) && (item.fileName.length() > 0)
                                    && (new File(radio.audioCacheService.getFilePath(item.fileName)).exists()));
                                if (!available) {
                                    // No, set to default
                                    radio.audioCacheService.setItemDownloaded(path, false);
                                    anyChanged = true;
                                }

                            } else {

                                CacheItem.CacheState state = item.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {

                                    // Check if file is available
                                    boolean available = ((useCache) && (radio.audioCacheService != null)
                                        && (item.fileName != null) && (item.fileName.length() > 0)
                                        && (new File(radio.audioCacheService.getFilePath(item.fileName)).exists()));
                                    if (available) {
                                        // Yes
                                        radio.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        // No, set to default
                                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }

            } else if (radio.playlist != null) {

                AudioCacheService cache = radio.audioCacheService;
            }

            // Boxed into a Boolean, which onPostExecute unboxes.
            return anyChanged;
        }
    }

    /**
     * Handles Radio177061_PlaylistManager results. LOADED and EXPANDED take the playlist from the
     * manager's static getLoadedPlaylist, keep the current repeat and shuffle modes, sync with the
     * service and rebuild the list; NOT_LOADED means no saved file was usable and starts an
     * expansion; SAVED needs nothing; ERROR only stops the spinner for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.melbourne.Radio177061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no playlist
                // at all or holds one matching the old playlist, so a freshly bound empty service
                // also receives the loaded playlist.
                boolean isPlaying = (audioService != null)
                    ? ((audioService.getPlaylist() == null)
                        ? (true)
                        : (audioService.getPlaylist().matches(playlist))
                    )
                    : (false);

                // Assign new loaded playlist to current
                Playlist.RepeatMode repeatMode = (playlist != null) ? (playlist.repeatMode) : (Playlist.RepeatMode.OFF);
                // Repeat mode comes from the old playlist (OFF when none) and shuffle mode from
                // currentPlaylistMode, so reloading keeps the user's choices.
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist p = Radio177061_PlaylistManager.getLoadedPlaylist();
                // A null result from the manager leaves the current playlist and UI unchanged.
                if (p != null) {

                    // Set playlist to loaded playlist
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Bring the player state over from the service's playlist
                    syncWithServicePlaylist(playlist);

                    // Rebuild the playlist UI and restore last saved position
                    refreshPlaylist();

                    // Saving hands this playlist back to the manager as its loaded playlist before
                    // the SAVE intent is sent.
                    savePlaylist();

                    // Immediately sync to playing status
                    if ((isPlaying) && (audioService != null)) {
                        // The service already received the playlist in syncWithServicePlaylist
                        // unless that returned early; this also covers that early case when the
                        // service was on this screen's playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updateNowPlayingUi();

                    // Start blinker timer if necessary
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        // After a reload the paused state would otherwise show a steady time, so
                        // the blinker is restarted here as in the service connection.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.elnovan.melbourne.Radio177061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Loaded playlist does not exist on file, start expanding
                startPlaylistExpand();

            } else if ("com.elnovan.melbourne.Radio177061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as LOADED except that nothing is saved here, because
                // startPlaylistExpand asks the manager to save after expanding, and the spinner is
                // stopped even when no playlist came back.
                boolean isPlaying = (audioService != null)
                    ? ((audioService.getPlaylist() == null)
                        ? (true)
                        : (audioService.getPlaylist().matches(playlist))
                    )
                    : (false);

                // Copy the expanded playlist to our playlist
                Playlist.RepeatMode repeatMode = (playlist != null) ? (playlist.repeatMode) : (Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist p = Radio177061_PlaylistManager.getLoadedPlaylist();
                if (p != null) {

                    // Set playlist to newly expanded playlist
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Bring the player state over from the service's playlist
                    syncWithServicePlaylist(playlist);

                    // Rebuild the playlist UI and restore last saved position
                    refreshPlaylist();

                    // Immediately sync to playing status
                    if ((isPlaying) && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // Hide animation
                stopRefreshSpinner();

            } else if ("com.elnovan.melbourne.Radio177061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do

            } else if ("com.elnovan.melbourne.Radio177061.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status string is parsed with valueOf, so it must be a PlaylistStatus
                // constant name; only ERROR_EXPANDING stops the refresh spinner.
                String status = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart so ringtone results have a receiver while the screen is started; both
     * actions are ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Nothing to do

            } else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action)) {

                // Nothing to do
            }
        }
    }

    //---------- Constants ----------

    private static final String PACKAGE_NAME = "com.elnovan.melbourne";
    /**
     * Used to build CACHE_FILENAME.
     */
    private static final String ACTIVITY_NAME = "Radio177061";

    private static final String ANALYTICS_EVENT = "Radio";

    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_PROGRESS_STARTED = "StartProgressWhenActionReady";
    private static final String STATE_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Resolves to "Radio177061_cache.dat"; it is passed to mergeAndDelete after the cache service
     * has selected the shared "audio_cache.dat".
     */
    private static final String CACHE_FILENAME = ACTIVITY_NAME + "_cache.dat";

    /**
     * These three codes serve as permission request codes and as pendingRequestCode values; each
     * maps to one RingtoneManager type in requestRingtoneSet and onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, kept apart from the three permission
     * codes so onActivityResult can tell it apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Written to the service's playerType and to START and PLAY intents whenever this screen takes
     * control of playback.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Dialog ids for showDialog; onCreateDialog builds each once and onPrepareDialog fills it each
     * time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context-menu groups: onContextItemSelected switches on the group and reads the playlist
     * position from the item id. onCreateItemContextMenu adds TRACK_INFO, RINGTONE,
     * NOTIFICATION_SOUND, ALARM_SOUND and SHARE; the other groups are handled in
     * onContextItemSelected as well.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_NOW_PLAYING = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_NOW_PLAYING = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESUME = 18;
    private static final int GROUP_REMOVE = 19;

    //---------- Private instance variables ----------

    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Both hold -1 when no request is pending; while one is, the code holds the request type and
     * pendingRequestType holds the playlist position to act on once permission arrives.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * Last text passed to setTrackTitle; saved in the instance state and compared with no_track by
     * the receivers.
     */
    private String statusText;

    /**
     * View references are found lazily by the setters; onStop clears trackTitleView and seekBar so
     * they are looked up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast is reused by showToast so a new message replaces the one on screen.
     */
    private Toast toast = null;
    private int themeColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * bindPending stops onStart from binding twice while a connection is still on its way; onStop
     * resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Gate the ringtone, notification and alarm entries of the item context menu and their
     * handlers.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;
    /**
     * Next visibility the blinker will apply; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * startProgressWhenReady records a spinner request made before the options menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu. Both are saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;

    /**
     * Created with the activity, so posted runnables run on the main thread.
     */
    private final Handler mainHandler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by the service connections; audioService is cleared again only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheLoader cacheBinder;
    private CacheSyncTask loadTask;

    /**
     * State of the track info dialog, saved in onSaveInstanceState so the dialog can be rebuilt
     * after recreation; pendingTrackItem is non-null only while an info fetch is outstanding.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask currentInfoTask;
    /**
     * Uri whose status query failed; shouldFetchStatus skips querying that uri again.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * True when the resource arrays describe a playlist that the manager must expand; decides
     * between building the playlist directly and loading it through the manager.
     */
    private boolean playlistExpandable;
    /**
     * -1 means not resolved yet; onCreate fills it from StationNames and it selects the station
     * name used in share texts.
     */
    int defaultArtId = -1;
    private Playlist playlist;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Position to auto-play from the launching intent, -1 for none; cleared once used by the
     * service connection or refreshPlaylist.
     */
    private int autoPlayTrack = -1;
    /**
     * True for a fresh launch not opened from the notification; whichever of the service
     * connection or refreshPlaylist sees both playlist and service first consumes it.
     */
    private boolean autoPlayOnStart;

    //---------- Service connections and timers ----------

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once the audio service is bound: stores the service, refreshes the UI, then
        // reconciles playlists. An empty service receives this playlist; a service holding a
        // matching playlist has its instance adopted here and in the adapter, so both sides share
        // one object. Finally any pending auto-play is honoured.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference; its get() result is cast
            // and may be null, which every later check allows for.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Sync to service's playing status
            updateNowPlayingUi();

            // Start blinker timer if necessary
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {

                Playlist p = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's playlist with
                // auto play switched off.
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // Auto-play never interrupts playback: it starts only when the service is stopped,
                // or paused on another playlist. For example, with autoPlayTrack 2 and the service
                // paused on this playlist nothing plays, yet the request is still cleared.
                if (autoPlayTrack >= 0) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // The launch auto-play starts the first item under the same
                    // stopped-or-paused-elsewhere rule and is consumed either way.
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service selects the shared cache file, merges and deletes this
     * screen's own cache file, then a new sync task starts; it is kept in loadTask so onStop can
     * cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
            loadTask = new CacheSyncTask();
            loadTask.radio = Radio177061.this;
            loadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Blink runnable: each tick applies blinkVisible and then flips it, so starting from false the
     * first tick hides the time and the second shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? (View.VISIBLE) : (View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates seek bar and time from the service position and reposts itself every 1000 ms only
     * while the service reports playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the time then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //---------- Lifecycle methods ----------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title. Views are set up below.
        setToolbarTitle(R.string.Radio177061_activity_title);

        // Inflate our radio controls into the view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The radio controls are inflated into the music_controls stub with no replacement id, and
        // the stub is hidden if inflation returns nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up our controls

        if (playButton == null) {
            // The controls only exist after the stub above is inflated, so these lookups must
            // follow it.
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

        // Set up the playlist
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when items change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (defaultArtId == -1) {
            defaultArtId = StationNames.getDefaultId(this);
        }

        Intent intent;
        boolean fromNotification = false;
        boolean infoPending;

        // Restores the track-info state; infoPending also becomes true when a fetch was in
        // progress, even if the dialog itself was not showing.
        if (savedInstanceState != null) {
            infoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = infoPending;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO);
            if (pendingTrackItem != null) {
                infoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL, 0);

            // A restored title is shown at once so the screen is not blank until the service
            // connects.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_STARTED);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        } else {
            infoPending = false;
        }

        // The launching intent supplies an optional track to auto-play and tells whether the
        // screen was opened from the notification.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Auto-play first song if this is a fresh activity not opened from the notification
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        // Set up the playlist

        if (!Radio177061_PlaylistManager.isLoadingOrExpanding(Radio177061.this)) {

            // While the manager is idle, an expandable playlist is loaded from its saved file, and
            // any other playlist is built straight from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio177061_track_types, R.array.Radio177061_track_files);
            if (playlistExpandable) {
                // Need the refresh action before loading the playlist
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is being restored
                long maxAge = ((!showingTrackInfo) && (!infoPending)) ? ((24 * 60 * 60) * 1000L) : (0L);
                // The maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms; when track info
                // is being restored it passes 0 instead.
                loadPlaylist(maxAge);

            } else {
                // At this point no service is bound yet, so currentPlaylistMode falls back to
                // SEQUENTIAL unless a playlist already exists.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = "Radio177061/radio_playlist_629043_504518_177061";

                builder = builder.withResources(this, R.array.Radio177061_track_files, R.array.Radio177061_track_titles,
                    R.array.Radio177061_track_descriptions, R.array.Radio177061_track_types);

                // Build the playlist
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Repeat always starts OFF and the id is the class name, the same id
                // startPlaylistExpand gives the expanded playlist.
                builder.shuffleMode = currentPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                // Rebuild the list view
                refreshPlaylist();
            }

        } else {

            // It's loading/expanding
            if (savedInstanceState == null) {
                // A fresh activity still needs the expandable and refresh flags; a recreated one
                // already restored them from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177061_track_types, R.array.Radio177061_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the spinner, or marks it to start once the menu is
            // created.
            if (Radio177061_PlaylistManager.isExpanding(Radio177061.this)) {
                startRefreshSpinner();
            }
        }

        // This is a music app
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load our bottom ad slot
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Display can be null, leaving lastRotation at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs used here; both are created once and then prepared on each
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case DIALOG_GETTING_INFO:

                // Cancelling the progress dialog cancels the running info task, drops the pending
                // item and removes the dialog so the next request builds a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task to prevent leaks
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;

                            // Cancel getting track info
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            case DIALOG_TRACK_INFO:

                // Inflate the layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder infoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = infoBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear showingTrackInfo so the dialog is not shown
                            // again after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            default:

                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the track info dialog with the stored fields, or starts fetching info for
     * pendingTrackItem. Streams get a remote status query unless their uri was marked bad; assets
     * are read through an asset file descriptor; other items are read by url. Each route ends by
     * closing the progress dialog and showing the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if ((showingTrackInfo) && (trackInfoView != null)) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? (trackInfoTitle)
                        : (getString(R.string.track_has_no_title)));
                }

                updateInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                updateInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                updateInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                updateInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    trackInfoShoutcast);
                TextView descriptionText = updateInfoSection(R.id.description_heading, R.id.description_line,
                    R.id.description_text, trackInfoDescription);

                // Restore the scroll position once the description is shown
                if ((descriptionText != null) && (trackInfoDescription != null)
                    && (trackInfoDescription.length() > 0)) {
                    // The scroll is posted so it runs after the dialog has been laid out;
                    // scrolling before layout would have no effect.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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

        } else if (id == DIALOG_GETTING_INFO) {

            // With no pending item the progress dialog is simply removed.
            final AudioItem track = pendingTrackItem;
            if (track != null) {

                if (track.type.isStream()) {

                    // Ask the stream server for its status
                    if (shouldFetchStatus(track.uri)) {
                        // Stored in currentInfoTask so cancelling the progress dialog or onDestroy
                        // can stop it.
                        RemoteTrackInfoTask statusTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamInfo status) {
                                // A null status marks the uri as bad so it is not queried again,
                                // but the dialog is still shown with what the playlist knows.
                                if (status == null) {
                                    // Don't query this stream's status again
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, status);
                            }

                            // A page that came but can't be read marks the URL as bad, so it is not queried again.
                            @Override
                            public void onError(String uri, int code) {
                                // Every error code other than -2 marks the uri as bad.
                                if (code != -2) {
                                    lastBadHtml = uri;
                                }
                            }
                        });
                        currentInfoTask = statusTask;
                        statusTask.execute(track.uri);
                        return;
                    }
                    // An uri already marked bad skips the query and shows the playlist data at
                    // once.
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }

                // Read the track's tags
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        currentInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_INFO);
                                    // For example, tags with an empty title fall back to the
                                    // playlist title, while album, artist and year stay null when
                                    // no info came back.
                                    trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? (info.title) : (track.title);
                                    trackInfoAlbum = (info != null) ? (info.album) : (null);
                                    trackInfoArtist = (info != null) ? (info.artist) : (null);
                                    trackInfoYear = (info != null) ? (info.year) : (null);
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Asset paths are relative to the playlist folder when one is set.
                if (track.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                    currentInfoTask = assetTask;
                    try {
                        String filename = track.uri;
                        String folder = (playlist != null) ? (playlist.folder) : (null);
                        // For example folder "f" and file "a.mp3" give "f/a.mp3"; a null or empty
                        // folder gives "a.mp3".
                        String path = ((folder != null) && (!"".equals(folder))) ? (folder + "/" + filename) : (filename);
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            // Show what the playlist knows about the track
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_INFO);
                                    fillTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamTrackInfoTask urlTask = new StreamTrackInfoTask(infoListener);
                currentInfoTask = urlTask;
                urlTask.execute(track.uri);
                return;
            }

            // Posted so the removal happens outside the current onPrepareDialog call.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for AndromoActivity's own content setup; the controls stub inflated
        // in onCreate lives in it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is forced into the action bar when sharing is allowed; the refresh item
        // is kept only when needRefreshAction is set and stored so the spinner methods can reach
        // it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (allowShareMenu) {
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

        // A spinner request made before the menu existed is honoured now that the refresh item is
        // available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // share builds a text from the service's current title and remote uri, else from the
        // playlist's current item, else from the station name.
        switch (item.getItemId()) {

            case R.id.share:

                String trackTitle = "";

                // An empty title or one equal to no_track leaves the text empty so only the uri or
                // the fallback is used.
                if ((audioService != null) && (audioService.hasTrack())) {
                    // Get the current now playing title
                    trackTitle = audioService.getCurrentTitle();
                    if ((trackTitle == null) || (trackTitle.length() == 0) || (trackTitle.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    } else {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }

                    // Get the current playing url
                    AudioItem item2 = audioService.getCurrentItem();
                    // A remote item's uri is appended after a space, so a shared station carries
                    // its stream address.
                    if ((item2 != null) && (item2.isRemote())) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item2.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Get the player's current item
                    AudioItem track = playlist.getCurrentItem();
                    // describeTrack wraps the item's title, details and uri in the listening_to
                    // text.
                    trackTitle = describeTrack(track);
                }

                // Fall back to the station name
                if (trackTitle.length() == 0) {
                    // Falls back to the station name chosen by defaultArtId.
                    trackTitle = getString(R.string.listening_to, StationNames.getName(this, defaultArtId));
                }

                // Send the share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.goto_current_track:

                // No current-track lookup is done; this always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_on:

                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:

                // The list position is saved first so refreshPlaylist can restore it after the
                // expansion rebuilds the list.
                saveListPosition();
                startPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:

                if (audioService != null) {
                    // Stopping goes through the service's stop action intent rather than a direct
                    // call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Items not handled here are passed to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels the info task so its callback cannot act on a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {

        // Cancel the current task to prevent leaks
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The permission request code chooses the ringtone type, and pendingRequestType carries the
     * playlist position; a denial or an empty result array (cancelled request) does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_SET_RINGTONE:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted
                    startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS: {

                // Back from the system write-settings screen, the permission is checked again and,
                // if granted, the stored request is retried; requestRingtoneSet then also checks
                // storage permission.
                boolean granted = canWriteSettings();
                if (granted) {
                    if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                        requestRingtoneSet(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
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
     * For an expandable playlist, returning to the screen refreshes the ad and re-reads the
     * manager's status: EXPANDED expands again, SAVED reloads with the one-day age limit, anything
     * else does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177061_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist((24 * 60 * 60) * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    /**
     * Marks a configuration change in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_PENDING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog so the description reopens at the same
        // place.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_STARTED, startProgressWhenReady);
        outState.putBoolean(STATE_NEEDS_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds the audio service with a START intent carrying the radio player type, binds the
        // cache service, and registers the three receivers; each step is guarded so a repeated
        // onStart does not bind or register twice.
        streamType = PodcastPreferences.getPlaybackMode(this);

        // Bind the audio service to control playback
        if ((!serviceBound) && (!bindPending)) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindPending = true;
            Intent start = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound only becomes true in onServiceConnected, so a start before that
        // connects binds again.
        if (!cacheServiceBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers to hear from the audio service and helpers
        if (audioServiceReceiver == null) {
            // Receivers are registered with the local broadcast manager, so only broadcasts sent
            // inside this app arrive.
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.Radio177061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.melbourne.Radio177061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.melbourne.Radio177061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Sync to service's playing status
        updateNowPlayingUi();
    }

    /**
     * Syncs title, time and play/pause buttons with the service, only while it holds this
     * playlist; otherwise the UI is left alone.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {

            if (audioService.hasTrack()) {

                // The title is only refreshed when the view reference was cleared (after onStop or
                // playTrack); a cached view keeps its text, which the broadcasts maintain.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int pos = audioService.getPosition();
                String timeString = (pos != -1) ? (TimeFormatter.format(pos)) : ("0:00");
                setTimeText(timeString);
                // Starts the one-second progress loop while playing.
                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }

            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the list position and current track on every pause so a rebuild can restore them.
     */
    @Override
    public void onPause() {

        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the expanded playlist unless the manager is busy with it
        if ((playlistExpandable) && (!Radio177061_PlaylistManager.isSavingOrExpanding(Radio177061.this))) {
            // Saving is skipped while the manager is saving or expanding, so its work in progress
            // is not overlapped.
            savePlaylist();
        }

        // Cancel the sync task to prevent leaks
        if (loadTask != null) {
            // cancel(true) also interrupts the sync task's background thread; its loop checks
            // isCancelled per item.
            loadTask.cancel(true);
            loadTask = null;
        }

        // Both services are unbound and all receivers unregistered, so no broadcast reaches a
        // stopped screen; onStart sets them up again.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Unbind from it
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister broadcast receivers

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear out our view references
        trackTitleView = null;
        // Cleared so the next lookups find the current views after a restart.
        seekBar = null;

        // Stop the refresh animation
        stopRefreshSpinner();
    }

    //---------- Implementation of ContextMenuListener ----------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Each entry gets the playlist position as its item id; invalid positions or a missing
        // playlist produce no menu.
        if ((playlist == null) || (!playlist.isValidIndex(pos))) {
            return;
        }

        AudioItem track = playlist.getItem(pos);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ((allowRingtone) && (hasTelephony())) {
            menu.add(GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(GROUP_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(GROUP_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Entries added here always carry a position of zero or more, so an id of -1 belongs to
        // another menu and goes to the base class.
        if (itemId == -1) {

            // Not a list context-menu selection
            return super.onContextItemSelected(item);

        } else {

            Intent intent = null;

            switch (item.getGroupId()) {

                case GROUP_TRACK_INFO:

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // Setting the pending item before showDialog lets onPrepareDialog
                            // start the fetch for it.
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;

                case GROUP_RINGTONE:

                    if (allowRingtone) {
                        // Without write-settings permission the user is first sent to the system
                        // screen; onActivityResult then resumes the request with the stored code
                        // and position.
                        if (canWriteSettings()) {
                            requestRingtoneSet(REQUEST_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION_SOUND:

                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;

                case GROUP_ALARM_SOUND:

                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(REQUEST_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;

                case GROUP_SHARE:

                    // The share text comes from describeTrack, with the station-name text used
                    // when it is empty.
                    if (allowShare) {
                        AudioItem selectedItem = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String trackDescription = describeTrack(selectedItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                        StationNames.getName(this, defaultArtId));
                                }

                                // Create the share intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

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

                case GROUP_DOWNLOAD:

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if ((track != null) && (track.isDownloadable()) && (!track.type.isStream())) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent for the uri.
                            if (audioCacheService == null) {
                                intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", track.uri);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadDefault(track.uri);
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_NOW_PLAYING:

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if ((track != null) && (track.isDownloadable()) && (!track.type.isStream())) {
                            // A fresh request id per PendingIntent keeps these downloads from
                            // replacing one another's pending intents.
                            int pendingRequestId = IdGenerator.next();
                            Playlist current = playlist;

                            String itemTitle = track.title;

                            // Intent that plays the track once it has been downloaded
                            Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                            if (current != null) {
                                playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177061_PlaylistManager.getActionPrefix());

                            if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                                playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", itemTitle);
                            }

                            // Build an intent that will reload the playlist if necessary
                            Intent loadIntent = Radio177061_PlaylistManager.createLoadIntent(Radio177061.this, "Radio177061_playlist.json");
                            // The load intent lets the audio service reload this playlist from its
                            // saved file if it no longer holds it when the download finishes.
                            PendingIntent ple = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT", ple);

                            // This is attached to the service callback
                            PendingIntent playWithPlaylistIntent = PendingIntent.getService(this, pendingRequestId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            // Download with autoplay: the PLAY pending intent is passed to the
                            // cache service directly or inside the DOWNLOAD intent.
                            if (playWithPlaylistIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, playWithPlaylistIntent);
                                } else {
                                    intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                    intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", playWithPlaylistIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio177061.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;

                case GROUP_REMOVE:

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL:

                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case GROUP_PLAY:

                    // Play it
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PLAY_NOW_PLAYING:

                    // Play it
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_STOP:

                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        if ((isPlaying) && (playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_PAUSE:

                    if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(itemId))) {

                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;

                case GROUP_RESUME:

                    if ((audioService != null) && (playlist != null)) {
                        boolean modified = false;
                        if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            // Resume here resets the player and rewinds the item's stored progress
                            // to zero; for another playlist's item only the progress is rewound.
                            // The list is refreshed whenever something changed.
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            }
                            modified = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:

                    return super.onContextItemSelected(item);
            }

        }

        // Every handled group returns true; unknown groups returned through the base class above.
        return true;
    }

    //---------- Implementation of View.OnClickListener ----------

    @Override
    public void onClick(View v) {

        // Dispatches the control buttons; play, stop and pause require a bound service, while
        // previous and next move the local playlist when the service is not on this playlist.
        if (v == null) {
            return;
        }

        Intent intent = null;
        switch (v.getId()) {

            case R.id.play:

                // The service is given this playlist again before PLAY, so the button always plays
                // this screen's list.
                if (audioService != null) {
                    // Reset playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    // Start the service
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.stop:

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.pause:

                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:

                // When the service holds this playlist the move is done by the service; otherwise
                // only the local current index changes and the list redraws.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:

                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:

                String toastMessage = null;
                Playlist.ShuffleMode newMode;
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                applyShuffleMode(newMode, toastMessage);
                break;

            case R.id.indicator_repeat:

                // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the cycle
                // starts from OFF.
                switch ((playlist != null) ? (playlist.repeatMode) : (Playlist.RepeatMode.OFF)) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the bottom ad slot when the base class signals a delayed ad load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {

        // A primary color of -1 leaves the controls background unchanged; the accent color is
        // always applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    //---------- Implementation of ItemClickListener ----------

    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored; any other tap plays that item.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    //---------- Implementation of methods overrides from AndromoActivity ----------

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The toolbar is always enabled for this screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is checked under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177061_activity_title);
    }

    //---------- Private methods ----------

    private void startSetRingtone(int pos, int ringtoneType) {

        // Ensure external storage is available before trying to store file
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Checks run in order: external storage mounted, playlist present, valid position, not a
        // live stream, telephony available for the ringtone type; only then is SetRingtoneService
        // started.
        AudioItem track = null;
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                track = playlist.getItem(pos);
            }
            if (track != null) {
                if (track.type.isStream()) {
                    // Live streams can't be stored
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without it.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {

                    // The service gets the item, the playlist folder for asset lookup, and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request so it can resume after a permission grant, then checks external storage
     * write permission; if granted the ringtone is set at once and the pending state cleared.
     */
    private void requestRingtoneSet(int req, int pos) {

        // Set these to re-initiate the request and start the set ringtone operation
        // automatically if user grants permission
        pendingRequestCode = req;
        pendingRequestType = pos;

        // Check if we have WRITE_EXTERNAL_STORAGE permission
        int hasWritePermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without permission a rationale dialog is shown first when the platform asks for one; its
        // OK button requests the permission, any other button or cancelling clears the pending
        // request.
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            // No permission, do we need to show the rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio177061.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });

            } else {

                // Request the permission
                ActivityCompat.requestPermissions(Radio177061.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    req);
            }

        } else {

            // Permission was granted, start the set ringtone process immediately
            switch (req)
            {

                // Each request code maps to its RingtoneManager type; unknown codes do nothing.
                case REQUEST_SET_RINGTONE:
                    startSetRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after a direct run because no permission result will follow.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge ms; the
     * answer comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177061.PlaylistManager.action.LOAD", null, this,
            Radio177061_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177061_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch state, then on the main thread swaps the progress dialog for the filled
     * info dialog.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo status) {
        currentInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    fillTrackInfo(track, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchStatus(track.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog fields from playlist data plus an optional stream status; artist, album
     * and year are set empty so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem track, StreamInfo status) {
        String shoutcast;
        // A status equal to StreamInfo.empty() by reference counts as no status.
        if ((status != null) && (status != StreamInfo.empty())) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is added below the station title after a blank line, giving
            // "station", empty line, "song".
            trackInfoTitle = (status.getSongTitle().length() > 0)
                ? (track.title + newline + newline + status.getSongTitle())
                : (track.title);
            // The status block has five lines: online or offline (any non-zero status counts as
            // online), current and unique listeners, peak listeners, max listeners, bitrate.
            shoutcast = new StringBuilder()
                .append(getString((status.status != 0)
                    ? (R.string.metadata_status_online)
                    : (R.string.metadata_status_offline))).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(status.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(status.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                .toString();
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Shows heading, divider line and text only for a non-null, non-empty value and hides all
     * three otherwise; the text view is returned so the caller can tell whether a section exists.
     */
    private TextView updateInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        boolean show = ((value != null) && (value.length() > 0));
        if (heading != null) {
            heading.setVisibility(show ? (View.VISIBLE) : (View.GONE));
        }
        if (line != null) {
            line.setVisibility(show ? (View.VISIBLE) : (View.GONE));
        }
        if (text != null) {
            if (show) {
                text.setText(value);
            }
            text.setVisibility(show ? (View.VISIBLE) : (View.GONE));
        }
        return text;
    }

    /**
     * False for a null url or the url that last failed.
     */
    private boolean shouldFetchStatus(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Gives the service the new playlist while carrying over the service's current position and
     * playback state. At both call sites playlist already refers to newPlaylist, so the equals
     * test compares the service's playlist with the new one; a differing playlist that does not
     * match the new one makes the method return without pushing anything to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the playlist comparisons below.
                Playlist.prepare();
                // Compared against the old playlist. Only when the content differs is the index
                // searched for. The index transfers only if the service's playlist is the same one
                // by matches.
                if (!servicePlaylist.equals(playlist)) {
                    // A non-matching service playlist belongs to another screen, so it is left
                    // alone.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by uri.
                    if ((index == -1)
                        || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A position of -1, when the item cannot be found, leaves the new playlist's
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so row icons show the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Runs whenever the service has no playlist or the playlists matched.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Finds the time view lazily and ignores the call when the layout has none.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the current index, then, only when the adapter has an item at pos and a service is
     * bound, gives the service this playlist and sends PLAY for that index.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioItem track = null;
        // The track is read through the adapter, so it reflects the playlist the adapter currently
        // holds.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(pos);
        }

        if ((track != null) && (audioService != null)) {
            // Reset playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", pos);
            startService(intent);

            // Clearing the cached title view makes updateNowPlayingUi refresh the title for the
            // new track.
            trackTitleView = null;

            // If the service is not yet bound, the PLAY intent is also used to bind; the
            // connection callback then updates the UI.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }

        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * compared.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE count as without telephony; a missing
     * TelephonyManager is treated as having it.
     */
    private boolean hasTelephony() {
        boolean telephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            telephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            // Without a manager the answer defaults to true, so ringtone options stay available.
            telephony = true;
        }
        return telephony;
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or removed storage fails.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display label.
     */
    private String typeLabel(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType)
        {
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
                // Only the three types used here are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * ANALYTICS_EVENT "Radio" gives "radio_event".
     */
    private static String analyticsEventName() {
        return ANALYTICS_EVENT.toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item, always wrapped in the listening_to string. A title with
     * details becomes "Title (album, artist, year)", listing only the parts that are set; remote
     * items get their uri appended after a space; an item without a title uses its uri alone.
     */
    private String describeTrack(AudioItem track) {
        String trackDescription = "";
        if (track != null) {
            String shortDescription = track.title;
            if ((shortDescription != null) && (shortDescription.length() > 0)) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // For example album "A" and year "Y" without an artist give "Title (A, Y)"; artist
                // only gives "Title (artist)".
                if ((hasAlbum)
                    || (hasArtist)
                    || (hasYear)) {
                    String album_artist = shortDescription + " (";
                    if (hasAlbum) {
                        album_artist += album;
                        if (hasArtist) {
                            album_artist += ", " + artist;
                        }
                        if (hasYear) {
                            album_artist += ", " + year;
                        }
                    } else if (hasArtist) {
                        album_artist += artist;
                        if (hasYear) {
                            album_artist += ", " + year;
                        }
                    } else if (hasYear) {
                        album_artist += year;
                    }
                    album_artist += ")";
                    shortDescription = album_artist;
                }
                // Local items are shared by description only; the uri is added just for remote
                // ones.
                if (!track.isRemote()) {
                    trackDescription = shortDescription;
                } else {
                    if (shortDescription.length() > 0) {
                        shortDescription += " ";
                    }
                    trackDescription = shortDescription + track.uri;
                }
            } else {
                if ((track.uri != null) && (track.uri.length() > 0)) {
                    trackDescription = track.uri;
                }
            }
        }

        // Even a null track is passed through listening_to, with an empty description.
        trackDescription = getString(R.string.listening_to, trackDescription);

        return trackDescription;
    }

    /**
     * Preferences file shared under the AudioActivity name, holding the saved shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        // In onCreate no service is bound yet, so a first build gets SEQUENTIAL unless a playlist
        // already exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL; // Don't shuffle by default
            }
        }
        return mode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist (they can be different
     * objects), persists it under PLAYLIST_MODE, then shows an optional message.
     */
    private void applyShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the local playlist, and is
     * stored under REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {

        AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // OK and Cancel share one click handler, which is why the handlers switch on the button;
        // dismissing by back or outside touch goes to the cancel handler instead.
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler)
            .create();
        dialog.show();
    }

    /**
     * Scrolls to the saved first visible row, defaulting to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's playback state and current index, in this activity's own preferences.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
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
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. It also consumes a pending auto-play when the service is already bound,
     * which covers a playlist arriving after the service connected.
     */
    private void refreshPlaylist() {

        // Rebuild the list view
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            int rowLayoutId = R.layout.audio_list_row_radio177061;
            PlaylistAdapter adapter
                = new PlaylistAdapter(Radio177061.this, Radio177061.this,
                Radio177061.this, playlist, rowLayoutId);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play the requested track, if any
        if ((playlist != null) && (audioService != null)) {
            // Same rule as the service connection: play when stopped, or when paused on another
            // playlist; the request is cleared in every case.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    // Only when another playlist is paused
                    if (!isPlaying) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;

            } else if (autoPlayOnStart) {

                boolean isPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    // Only when another playlist is paused
                    if (!isPlaying) {
                        playTrack(0);
                    }
                }

                autoPlayOnStart = false;
            }
        }
    }

    private void applyThemeColors(int color) {

        // Take the color from the toolbar theme if none was given
        if (color == -1) {
            // With -1 the color comes from the toolbar theme's text color; without a toolbar theme
            // themeColor keeps its previous value.
            int styleId = ThemeUtils.resolveAttr(Radio177061.this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio177061.this, styleId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // toolbarTint starts as themeColor and is replaced by the theme's accent color when a
        // toolbar theme exists.
        toolbarTint = themeColor;
        int styleId = ThemeUtils.resolveAttr(Radio177061.this, R.attr.toolbar_theme);
        if (styleId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio177061.this, styleId), themeColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; title and time text take the same color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Android M (API 23) and later require the separate write-settings grant; earlier versions
     * report true.
     */
    private boolean canWriteSettings() {

        boolean hasPermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true; // Granted at install time before API 23
        }

        return hasPermission;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; any answer but OK, or cancelling, clears the pending request.
     */
    private void requestWriteSettingsPermission(int req, int pos) {

        // Set these to re-initiate the request and start the set ringtone operation
        // automatically if user grants permission
        pendingRequestCode = req;
        pendingRequestType = pos;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        // The package uri opens the settings page for this app; the result arrives
                        // in onActivityResult with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:

                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created once with empty text and reused, so a fast second tap replaces the first
            // message instead of queueing.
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
     * True only when the service and this screen hold the same playlist by matches.
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever either side is null, so callers passing this check may use audioService
        // directly.
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * The pause button shows only when playback is running and the service holds this playlist;
     * otherwise the play button shows. For example, isPlaying true while the service plays another
     * screen's list shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Determine which image button should be visible
        boolean show = ((isPlaying) && (isPlayingThisPlaylist()));

        // Show/hide the play button

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show ? (View.GONE) : (View.VISIBLE));
        }

        // Show/hide the pause button

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without the refresh item the request is remembered and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered spinner request, so a menu created later shows no spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to write the playlist to its JSON file; the manager reads the playlist from
     * its static slot, not from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177061.PlaylistManager.action.SAVE",
            null, Radio177061.this, Radio177061_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177061_playlist.json");
        // The playlist is placed in the manager's slot before the service starts so it is there
        // when SAVE is handled.
        Radio177061_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's folder, modes and id, then
     * passes the resource array ids to expand from; the result arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void startPlaylistExpand() {

        // The Radio177061_PlaylistManager will notify the activity when
        // done expanding by sending a broadcast intent
        Intent intent = new Intent("com.elnovan.melbourne.Radio177061.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio177061_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Radio177061/radio_playlist_629043_504518_177061";

        // Expand the partial playlist
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The seed holds no items; the manager fills it from the resource ids in the intent
        // extras.
        Radio177061_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177061_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177061_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177061_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177061_track_types);

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177061_playlist.json");
        // Tells the manager to save after expanding, so the EXPANDED handler does not save again.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

}
