/*
 * Shows one station's track list and drives playback through a bound AudioService, mostly by
 * sending it start intents, while a bound AudioCacheService and a background CacheSyncTask keep
 * each row's cache state in step with the files and the player. The list comes from
 * Radio177054_PlaylistManager: onCreate asks it to load a saved copy, or builds the list straight
 * from resource arrays, and PlaylistManagerReceiver adopts whatever the manager reports and passes
 * it to the audio service. onStart binds both services and registers three local receivers, and
 * onStop undoes that in order. The receivers, both service connections, the menus and the
 * track-info dialogs all share the playlist, audioService and cacheService fields.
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

public class Radio177054 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
    {

    //
    // Constants
    //
    private static final String STATE_SHOWING_INFO_DIALOG = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Renaming one on only
     * one side makes the restore quietly fall back to false, 0 or null.
     */
    private static final String STATE_GETTING_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML7 = "LastBad7Html";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    // Dialog IDs
    private static final int R_DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog and onPrepareDialog fills it.
     * Showing the progress dialog is also what starts a track-info fetch.
     */
    private static final int R_DIALOG_PROGRESS = 3;

    // Context Menu Groups
    private static final int CM_GROUP_BASE = 0;
    /**
     * Context menu group ids. onContextItemSelected picks the action by group, while the item id
     * carries the playlist index of the row.
     */
    private static final int CM_GROUP_RINGTONE = CM_GROUP_BASE + 1;
    private static final int CM_GROUP_NOTIFICATION = CM_GROUP_BASE + 2;
    private static final int CM_GROUP_ALARM = CM_GROUP_BASE + 3;
    private static final int CM_GROUP_SHARE = CM_GROUP_BASE + 4;
    private static final int CM_GROUP_TRACK_INFO = CM_GROUP_BASE + 6;
    // Cache menu entries
    private static final int CM_GROUP_STREAM = CM_GROUP_BASE + 11;
    /**
     * Cache groups. The row index is resolved against the displayed playlist, and the download
     * work is done by AudioCacheService.
     */
    private static final int CM_GROUP_DOWNLOAD = CM_GROUP_BASE + 12;
    private static final int CM_GROUP_CANCEL_DOWNLOAD = CM_GROUP_BASE + 13;
    // Play menu entries
    private static final int CM_GROUP_PLAY =  CM_GROUP_BASE + 14;
    /**
     * Both play groups go through playTrack with the row index.
     */
    private static final int CM_GROUP_LISTEN =  CM_GROUP_BASE + 15;
    // Playback commands for a track
    private static final int CM_GROUP_A_PAUSE =  CM_GROUP_BASE + 16;
    /**
     * Pause and stop act only when the row is the current item of the playlist the service is
     * playing; restart also resets cached progress for other rows.
     */
    private static final int CM_GROUP_A_STOP =  CM_GROUP_BASE + 17;
    private static final int CM_GROUP_A_RESTART =  CM_GROUP_BASE + 18;
    private static final int CM_GROUP_DELETE =  CM_GROUP_BASE + 19;

    // Permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each value is both the requestCode given to requestPermissions and the
     * pendingPermissionType, so onRequestPermissionsResult can map the reply back to the sound
     * kind. RESULT_WRITE_SETTINGS is the startActivityForResult code for the system write-settings
     * screen.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int RESULT_WRITE_SETTINGS = 50;

    // Sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * Values sent as the RINGTONE_TYPE extra and accepted by getSoundTypeName. They differ from
     * the REQUEST_SET_ codes: REQUEST_SET_ALARM is 3 but SOUND_TYPE_ALARM is 4, and passing 3 here
     * would throw in getSoundTypeName.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Stamped on audioService.playerType and on intent extras each time this screen hands the
     * service a playlist or a command.
     */
    private static final int PLAYER_TYPE = 3;

    private static boolean sharedEnabled = true;
    /**
     * Static, so every instance of the activity shares it; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * Receives the audio service's local broadcasts (registered in onStart, removed in onStop) and
     * mirrors playback state, position, now-playing text and errors into the controls and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Events are dropped unless the service is playing the displayed playlist, so
                // another screen's playback can't move this seek bar or rewrite this title.
                if (!isPlayingThisPlaylist()) {
                    return;
                }
                if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                    intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException if the STATE extra is missing, so the sender must
                    // always include a valid state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // A new track is loading: show its title, switch to the pause button, and
                        // reset the seek bar and the time text to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            // The blinker toggles the time view between visible and invisible, so
                            // stopping it must be followed by forcing VISIBLE, or the time could
                            // stay hidden.
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so this branch looks the view up again before
                            // resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is cleared unless it already shows the no_track text, so
                            // that message survives a stop.
                            if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlaybackState refreshes the time and schedules
                            // progressUpdater, which then keeps the position moving once a second.
                            updatePlaybackState();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                // While paused the time text blinks to show that playback is held.
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows draw their own playback indicators, so every state change rebinds them
                    // all.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                    // With no seek bar the time text is still updated; a missing extra reads as
                    // position 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows the no_track string. Otherwise, while the service
                    // is stopped, the title is blanked unless it already reads no_track. For
                    // example, if the service is stopped, the title is "Song A" and "Song B"
                    // arrives, the title becomes "".
                    if ((text == null)  ||  (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)
                        && "com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        } //End AudioServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    } //End SetRingtoneReceiver

    /**
     * Takes the playlist manager's results. A load or an expansion swaps in the manager's current
     * playlist, a failed load starts an expansion, and a failed expansion stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the list that was on screen. A service with no playlist counts as a
                // match, so it is handed the new list.
                boolean isPlayingDisplayedPlaylist = (audioService != null)  &&
                                                     ((audioService.getPlaylist() == null)  ||
                                                      (audioService.getPlaylist().matches(playlist)));
                // The manager's copy has its own modes, so the repeat and shuffle modes in force
                // on screen are carried over. getPlaylistMode reads the old playlist first, then
                // the service, then falls back to SEQUENTIAL.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode_OFF();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio177054_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Passes the list to the service too, keeping the current track, unless the
                    // service holds a playlist that does not match it; see
                    // inlineSetCurrentPlaylist.
                    inlineSetCurrentPlaylist(playlist);
                    refreshList();
                    // A loaded list is saved straight back. The expanded branch below skips this,
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (isPlayingDisplayedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    // Re-syncs the controls, then resumes blinking if the service is paused on
                    // this list, since the new playlist object may have arrived after the pause
                    // broadcast.
                    updatePlaybackState();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist wasn't loaded, e.g. there's no previously saved version yet, so expand it.
                expandPlaylist();
            } else if ("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingDisplayedPlaylist = (audioService != null)  &&
                                                     ((audioService.getPlaylist() == null)  ||
                                                      (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode_OFF();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio177054_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineSetCurrentPlaylist(playlist);
                    refreshList();
                    if (isPlayingDisplayedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                // Runs even when the manager has no current playlist, so the spinner started by
                // expandPlaylist always stops on this broadcast.
                stopRefreshProgress();
            } else if (!"com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches here, because PLAYLIST_SAVED is excluded. ERROR_EXPANDING
                    // stops the spinner; other statuses change nothing, and an unknown status name
                    // makes valueOf throw.
                    String statusString = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
            }
        }
    } //End PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } //End AudioCacheServiceReceiver

    /**
     * Null until playbackConnection connects and nulled again in onDestroy. Almost every caller
     * checks it first.
     */
    private AudioService audioService;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its reference; the
            // null checks below cover the case where that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Brings the controls up to date first, then restarts blinking if the service is
            // already paused on this list.
            updatePlaybackState();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciles the two copies. A service with no or an empty playlist receives ours with
            // autoplay off. A service already holding a matching list wins: its copy becomes the
            // displayed one and the adapter is rebound, so the current index and state are shared.
            if (playlist != null  &&  audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null  ||  servicePlaylist.size() == 0) {
                    // Playlist isn't ready in the Audio Service. Pass it the playlist we got from the Playlist Manager.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                } else {
                    // Playlist is ready. If it's the same playlist, use the service's copy.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // One-shot autoplay. A track index from the launching intent takes precedence over
                // the fresh-start default of track 0. Either plays only when the service is
                // stopped, or paused on some other list, so a list already playing is not
                // interrupted. Both flags are cleared whether or not anything played. refreshList
                // runs the same logic, and whichever of the two first sees both the playlist and
                // the service acts on it.
                boolean isPlayingDisplayedPlaylist = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isPlayingDisplayedPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isPlayingDisplayedPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    /**
     * Binding to the cache service selects the cache file, hands the per-activity file to
     * mergeAndDelete, then starts a CacheSyncTask so the rows match the cache as soon as the
     * service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio177054_cache.dat");
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads every field it uses
            // through it.
            cacheTask.owner = Radio177054.this;
            cacheTask.execute();
         }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Reconciles the cache service's entries with the files on disk and the current playback, off
     * the main thread, reading the owner's playlist, audioService and cacheService fields
     * directly. It returns whether anything changed, so rows are redrawn only then; onStop cancels
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177054 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((ownerPlaylist != null)  &&  (owner.cacheService != null)) {
                boolean storage = CacheSettings.isCacheEnabled();
                boolean downloads = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service is on another playlist, isCurrentItem below has no effect,
                    // because each use of it is combined with isPlayingThisPlaylist.
                    boolean isPlayingThisPlaylist =  owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // it at the next item.
                    for (int index = 0; index < count  &&  !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Cache downloading and expired cache file check
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Track is being downloaded: if caching is disabled or the file is missing, clear it
                                    if (!(storage  &&  owner.isCacheFilePresent(cacheItem.fileName))) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Track finished downloading: mark it cached if the file is there, otherwise none
                                    if (storage  &&  owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued items start downloading only when auto-download is on and
                                // the item is a downloadable non-stream file. A PLAYING or
                                // STREAMING entry that is not the current item of the list being
                                // played is reset to STOPPED; for instance, after switching from
                                // track 2 to track 5, track 2 drops back to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloads  &&  (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Start downloading this queued file
                                    if (item.isDownloadable()  &&  !item.type.isStream()) {
                                        owner.cacheService.downloadDefault(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)  ||
                                            (cacheState == CacheItem.CacheState.STREAMING))  &&
                                           (!isPlayingThisPlaylist  ||  !isCurrentItem)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set the current item's state to streaming, playing, or paused depending on the audio service
                            if (isPlayingThisPlaylist  &&  isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                 } else {
                    // audioService is null -- just check the cache files against the storage setting
                    int count = owner.playlist.size();
                    for (int index = 0; index < count  &&  !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storage  &&  owner.isCacheFilePresent(cacheItem.fileName)) {
                                        // A downloaded item whose file is present and caching is
                                        // on needs nothing, so changed stays false for it.
                                        continue;
                                    }
                                    owner.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Items that are neither downloaded nor in the DOWNLOADED
                                        // state are left alone.
                                        continue;
                                    }
                                    if (storage  &&  owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object changedObj) {
            Boolean changed = (Boolean)changedObj;
            // Rows are redrawn only when the task finished, something changed and the list view
            // still exists.
            if (!isCancelled()  &&  changed  &&  owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } //End Async CacheSyncTask

    private CacheSyncTask cacheTask;
    /**
     * The inflated track-info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are filled by showTrackInfo or by the local tag
     * callback, saved across recreation and shown by onPrepareDialog, which hides each section
     * whose value is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value saved across recreation makes
     * onCreate treat the progress dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled in onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info page failed. It is written from the fetch error callback,
     * and volatile makes the write visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list can be expanded by the playlist manager. It makes onStop
     * save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; cleared once the one-shot
     * autoplay has run in onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /*
    MAIN WINDOW UI ITEM DECLARATIONS
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu then
     * starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item stays in the menu; restored across recreation.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    private int foregroundColor;
    private int accentColor;
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    private int rotation;
    /**
     * The displayed playlist. It is replaced by the manager's copy in PlaylistManagerReceiver or
     * by the service's matching copy in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * View caches are looked up lazily. onStop nulls seekBar and trackTitleView, and playTrack
     * nulls trackTitleView, so they are found again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean blinkVisible;
    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; cleared after its
     * one autoplay attempt.
     */
    private int autoPlayTrack;
    boolean showingTrackInfo;
    /**
     * String id for the station name used in share text when no title is available; set in
     * onCreate if still -1.
     */
    int fallbackTitleId = -1;
    /**
     * Sound request waiting on a permission or on the settings screen, as a REQUEST_SET_ code and
     * a playlist index, with -1 meaning none. Each ending of a request resets both.
     */
    private int pendingPermissionType;
    private int pendingPermissionItem;
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    private PlaybackMode preferredPlayerType;
    /**
     * One Toast is created lazily and reused, so repeated mode toggles update the same toast
     * instead of stacking new ones.
     */
    private Toast toast = null;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the progress-dialog cleanup use it.
     */
    private final Handler handler;
    // Static RepeatMode
    private static Playlist.RepeatMode RepeatMode_OFF()  {
        return  Playlist.RepeatMode.OFF;}

    /**
     * Index and request fields start at -1, meaning none; sharing is allowed and preferred
     * playback starts as STREAM until onStart reads the preference.
     */
    public Radio177054() {
        broadcastManager = null;
        foregroundColor = -536870913;
        accentColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
        preferredPlayerType = PlaybackMode.STREAM;
    }


    // Private helpers
    private void refreshList() {
        // Called before onCreate has set up the list, there is nothing to fill.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177054));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by saveListState, so a rebuilt list reopens where it was left.
        restoreListScroll();

        // The same one-shot autoplay as onServiceConnected: an explicit track index first,
        // otherwise track 0 when a fresh start is pending, and only if the service is stopped or
        // paused on another list.
        if ((playlist != null)  &&  (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingDisplayedPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isPlayingDisplayedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No explicit track and no pending autoplay: return without touching the flags.
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingDisplayedPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isPlayingDisplayedPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it's the same playlist
    private void inlineSetCurrentPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service with no playlist simply
        // receives the new one.
        if (audioService != null  &&  newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before equals and matches are evaluated.
                Playlist.prepare();
                // Callers have already stored the new list in playlist, so this tests whether the
                // service holds some other object. If that copy matches the new list, the current
                // index is carried over: the service's own index is kept if it still points at the
                // service's current item, otherwise the item is searched for in the new list,
                // first as an item and then by URI. For example, if the service is on index 3 and
                // the refreshed list gained an entry in front, indexOf finds it at 4.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service playing an unrelated playlist is left untouched and is not
                        // given the new list.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the rows show the playing, paused or stopped
                // indicator at once.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the list to save must be placed in the
        // manager's static slot first; the order of these two steps matters.
        Intent intent = new Intent("com.elnovan.melbourne.Radio177054.PlaylistManager.action.SAVE", null, this, Radio177054_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177054_playlist.json");
        Radio177054_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // The manager fills a skeleton list (folder, modes, id) from the four resource arrays and
        // saves it afterwards. The spinner started here is stopped by PLAYLIST_EXPANDED or by an
        // ERROR with ERROR_EXPANDING status.
        Intent intent = new Intent("com.elnovan.melbourne.Radio177054.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177054_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177054/radio_playlist_629043_504518_177054";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio177054_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177054_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177054_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177054_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177054_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177054_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }


    // Helper methods
    private void loadPlaylist(long maxAgeMillis) {
        // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the
        // list in the second case. onCreate passes 86400000 ms (24 hours) on a fresh start and 0
        // otherwise, and onRestart passes 24 hours.
        Intent intent = new Intent("com.elnovan.melbourne.Radio177054.PlaylistManager.action.LOAD", null, this, Radio177054_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177054_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service exists and its playlist matches the displayed one; most
        // playback UI updates depend on it.
        return (audioService != null)  &&  (playlist != null)  &&  (playlist.matches(audioService.getPlaylist()));
    }

    private boolean isCacheFilePresent(String fileName) {
        // False for a null or empty name or with no cache service; otherwise it asks the file
        // system whether the path from the cache service exists.
        return (cacheService != null)  &&  (fileName != null)  &&  (fileName.length() > 0)
                &&  new File(cacheService.getFilePath(fileName)).exists();
    }

    private void playTrack(int playlistIndex) {
        // The current index is set even if the method returns early below, so the row highlight
        // moves regardless.
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that index, nothing is
        // sent to the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // The service is given the list before the play intent, so the index in TRACK_INDEX refers
        // to this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", playlistIndex);
        startService(intent);
        // Nulling the cached title view makes the next updatePlaybackState set the title, because
        // it only does so when this field is null.
        trackTitleView = null;

        // If the service is not bound yet, bind with the same intent so onServiceConnected runs
        // and syncs the controls; otherwise refresh them now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackState();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can restore the
        // title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlaybackState() {
        // Only acts for the displayed list. The title is rewritten only when trackTitleView is
        // null, a position of -1 shows as 0:00, and while playing progressUpdater is scheduled one
        // second ahead.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int seekPos = audioService.getPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is shown: pause only while playing this list, play in
        // every other case, including when another list is playing.
        boolean visible = playing  &&  isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service plays and stops by simply not
        // reposting. It posts through the seek bar when there is one and through the time view
        // otherwise; a position of -1 shows as 0:00.
        public void run() {
            if (audioService != null) {
                int currPos;
                if (seekBar != null) {
                    currPos = audioService.getPosition();
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        setTimeText(TimeFormatter.format(currPos));
                    } else {
                        seekBar.setProgress(currPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    currPos = audioService.getPosition();
                    if (currPos != -1) {
                        setTimeText(TimeFormatter.format(currPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing the task and item first marks the fetch as finished, so onSaveInstanceState no
        // longer reopens the progress dialog.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work runs on the handler's thread, which closes the progress dialog and
            // then shows the info dialog.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(R_DIALOG_PROGRESS);
                    String title;
                    String shoutcast;
                    // With real stream info the title gets the current song after a blank line;
                    // for example "Station" with song "Song X" becomes "Station", an empty line,
                    // then "Song X". The Shoutcast section lists status, current and unique
                    // listeners, peak, maximum and bitrate, one per line, and status 0 reads as
                    // offline.
                    if (info != null  &&  info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        String infoText = info.getSongTitle();
                        if (infoText.length() <= 0) {
                            title = item.title;
                        } else {
                            title = item.title + nl + nl + info.getSongTitle();
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    // Artist, album and year are blanked so no leftovers from an earlier
                    // local-file lookup show in this dialog.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(R_DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String currenthtml) {
        // Check whether the given html differs from the last failing one
        return ((currenthtml != null)  &&
                !currenthtml.equals(lastBadHtml));
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString) {
        // The mode goes to both the displayed playlist and the service's playlist, which may be
        // different objects, and is stored by name under PLAYLIST_MODE. A toast appears only for a
        // non-empty string.
        Playlist currentPL = playlist;
        if (currentPL != null) {
            currentPL.shuffleMode = mode;
        }
        currentPL = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPL != null) {
            currentPL.shuffleMode = mode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor prefsEditor = pref.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((toastString != null)  &&  (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // The service applies the mode through setRepeatMode, the displayed list gets its field
        // set, and the name is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor prefsEditor = pref.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((toastString != null)  &&  (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, so any screen opening it under the same name sees the same
        // audio settings.
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // Precedence is the displayed playlist, then the service, then SEQUENTIAL when neither
            // exists.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void restoreListScroll() {
        // Reads the row saved by saveListState from this activity's own preferences, defaulting to
        // 0.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is saved as 0. The playback state name and
            // current index are stored alongside when a list exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor prefsEditor = pref.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }


    private void startRefreshProgress() {
        // Before the options menu exists the request is only remembered, and onCreateOptionsMenu
        // starts the spinner later.
        boolean queue = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            queue = true;
        }
        startProgressWhenReady = queue;
    }

    private void stopRefreshProgress() {
        // Also drops any queued request, so a spinner asked for before the menu existed does not
        // start afterwards.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }


    // Radio-related methods
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void setAsSound(int index, int soundType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and a phone for ringtones. Each failure shows its own toast, and only a
        // request that passes them all starts SetRingtoneService with the item, the folder and the
        // sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        // This is a live stream. Don't allow setting it as ringtone/notification.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A device whose phone type is NONE cannot take a ringtone, but
                        // notification and alarm sounds still go through.
                        if (!hasPhoneService()  &&  (soundType == SOUND_TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three SOUND_TYPE_ values are accepted; anything else throws
        // IllegalArgumentException.
        int resId;
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Request storage permission, then set the ringtone, notification sound, or alarm sound
    private void requestSoundPermissionAndSet(int type, int item) {
        // The request is stored first so both the rationale dialog and onRequestPermissionsResult
        // can finish it. With the permission already granted, the REQUEST_SET_ code is mapped to
        // its SOUND_TYPE_ value and the sound is set at once.
        pendingPermissionType = type;
        pendingPermissionItem = item;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is used as the request code so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Radio177054.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:  //fall-through
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // Without a rationale to show, the request goes straight to the system with the
                // type as request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission granted. Set the ringtone, notification sound, or alarm sound
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(item, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(item, SOUND_TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(item, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    // Asks the user to allow modifying system settings
    private void requestSettingsPermission(int type, int item) {
        // Opens the system screen for letting this package modify settings; onActivityResult then
        // checks canWriteSettings and carries on with the pending request. Declining or cancelling
        // clears it.
        pendingPermissionType = type;
        pendingPermissionItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                        startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:  //fall-through
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private void showConfirmDialog(String msgString, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by the which argument; a
        // dismissal without a button goes to onCancel.
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msgString)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create();
        dialog.show();
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for this permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
        return ((tm == null)  ||  (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    // Methods from AndromoActivity that we override.
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177054_activity_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids carry the playlist index, as added in onCreateItemContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only the item is recorded here; showing the progress dialog makes onPrepareDialog
            // start the fetch.
            case CM_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(R_DIALOG_PROGRESS);
                    }
                }
                break;
            case CM_GROUP_RINGTONE:
                // When settings can't be written, the system settings screen comes first and
                // onActivityResult resumes with the storage permission step; the same holds for
                // notification and alarm below.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case CM_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            case CM_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(REQUEST_SET_ALARM, position);
                    } else {
                        requestSettingsPermission(REQUEST_SET_ALARM, position);
                    }
                }
                break;
            case CM_GROUP_SHARE :
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // A message built from title, album, year and artist is shared; an
                            // empty result falls back to the station name.
                            String message = formatNowPlaying(item2);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
            case CM_GROUP_STREAM :
                // Only downloadable non-stream items are handled. A PendingIntent is built that
                // later starts AudioService playing this row, carrying the playlist id, the
                // manager prefix, the title and a nested PendingIntent that reloads the saved
                // playlist. It is handed to the cache download, through the bound service or
                // through a start intent when unbound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.type.isStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct: getService returns the same PendingIntent for an equal intent
                        // with the same code, since extras are not part of that comparison.
                        int requestCode = IdGenerator.next();

                        Playlist current = playlist;
                        String itemTitle = audioItem.title;

                        Intent autoplay = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
                        autoplay.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
                        autoplay.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (current != null) {
                            autoplay.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", current.id);
                        }
                        autoplay.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177054_PlaylistManager.getActionPrefix());
                        if (itemTitle != null  &&  !itemTitle.isEmpty()) {
                            autoplay.putExtra("com.elnovan.melbourne.extra.TITLE", itemTitle);
                        }
                        Intent load = Radio177054_PlaylistManager.createLoadIntent(this, "Radio177054_playlist.json");
                        autoplay.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, autoplay, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                // Start the cache service and queue the audio item for download
                                Intent playCache = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playCache.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                                playCache.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                playCache.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(playCache);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CM_GROUP_DOWNLOAD :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.type.isStream()) {
                        // Without a bound cache service the download is started by intent with
                        // AUTOPLAY false; otherwise the service's default download is used.
                        if (cacheService == null) {
                            Intent down = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            down.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                            down.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            startService(down);
                        } else {
                            cacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            case CM_GROUP_CANCEL_DOWNLOAD :
                // Cancelling needs the bound service; when unbound, nothing happens.
                if (playlist != null  &&  cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CM_GROUP_PLAY :
            case CM_GROUP_LISTEN :
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CM_GROUP_A_PAUSE :
                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing; otherwise the selection does nothing.
                if ((audioService != null)  &&  (playlist != null)  &&  (playlist.matches(audioService.getPlaylist()))  &&  (playlist.isCurrentIndex(position))) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CM_GROUP_A_STOP :
                if ((audioService != null)  &&  (playlist != null)  &&  (playlist.matches(audioService.getPlaylist()))  &&  (playlist.isCurrentIndex(position))) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CM_GROUP_A_RESTART:
                // On the current row of the playing list the player is reset and the saved
                // progress set to 0. On any other row only the saved progress is cleared, which
                // needs the cache service. Rows are redrawn only when one of these happened.
                if ((audioService != null)  &&  (playlist != null)) {
                    boolean modified = false;
                    if ((playlist.matches(audioService.getPlaylist()))  &&  (playlist.isCurrentIndex(position))) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CM_GROUP_DELETE :
                // Deletion goes to the bound cache service, or to a DELETE start intent when it is
                // not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent delete = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    } //End onContextItemSelected

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon; when sharing is hidden it is
        // removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a spinner queued by
        // startRefreshProgress is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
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
        // Shuffle changes leave handled false, so the superclass also sees those items.
        boolean handled = false;
        int itemIndex  = item.getItemId();
        switch (itemIndex) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a displayed playlist, which is null until the manager
                // reports back.
                if (playlist != null) {  // may be null if playlist manager hasn't called back
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {  // may be null if playlist manager hasn't called back
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {  // may be null if playlist manager hasn't called back
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it afterwards.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // The service's current title, unless empty or the no_track text, becomes the
                // message, and a remote item's URI is appended after a space. With no service
                // track, the displayed list's current item is formatted instead; if that still
                // gives nothing, the station name is used.
                if ((audioService != null)  &&  (audioService.hasTrack())) {
                    String title = audioService.getCurrentTitle();
                    if ((title != null)  &&  (title.length() > 0)  &&  (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if ((playlist != null)  &&  playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        } //End switch
        return handled  ||  super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Content view.
    // UI item initialization and other initial setup.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in order: controls stub, button listeners, list, restored state, autoplay
        // flag, choice of playlist source, volume stream, ad, rotation, then colors.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177054_activity_title);

        // The layout has a stub for the music controls, which we can inflate here.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking the stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up our button click handlers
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTitleId == -1) {
            fallbackTitleId = StationNames.getDefaultId(this);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        boolean showingDialog = false;
        if (savedInstanceState != null) {
            // A restored trackInfoItem means a fetch was running, so the progress dialog counts as
            // showing; this turns the playlist load below into a 0 max-age load. The restored
            // title is shown at once.
            showingDialog = savedInstanceState.getBoolean(STATE_SHOWING_INFO_DIALOG);
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML7);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_INFO_ITEM);
            if (trackInfoItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        if (intent != null) {
            // A missing AutoPlayTrack extra gives -1, which means no explicit track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification",false);
        }

        // On a fresh start that didn't come from a notification, autoplay the first item
        // once the AudioService connects.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        // If the Playlist Manager is already loading or expanding a playlist, don't start it again;
        // the PlaylistManagerReceiver handles the result.
        if (!Radio177054_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list goes through the manager with a 24-hour max age on a fresh start
            // and 0 otherwise. A fixed list is built here from the four resource arrays and shown
            // at once, without a manager round trip.
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Radio177054_track_types,
                                            R.array.Radio177054_track_files);
            if (playlistExpandable) {
                // If playlist has a remote item in it then the menu needs to show the refresh button.
                needRefreshAction = true;
                boolean freshStart = !showingTrackInfo && !showingDialog;
                loadPlaylist(freshStart ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177054/radio_playlist_629043_504518_177054";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                        R.array.Radio177054_track_files,
                        R.array.Radio177054_track_titles,
                        R.array.Radio177054_track_descriptions,
                        R.array.Radio177054_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // Set initial expandable state in this case, since it gets checked in onRestart().
            if (savedInstanceState == null) {
                // Both flags are set together; a restored instance keeps its saved values instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177054_track_types,
                        R.array.Radio177054_track_files);
            }
            // An expansion already running from an earlier instance gets its spinner back.
            if (Radio177054_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Make sure we get the right stream type for volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    // Shutdown methods
    @Override
    public void onDestroy() {
        // The fetch is cancelled and the item cleared so no callback can show a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and playback state are saved on each pause, so they are current whenever
        // the list is rebuilt.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (! Radio177054_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache task is cancelled before the cache service is unbound, since its loop reads
        // owner.cacheService.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinding resets both binding flags so onStart binds afresh.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped and the spinner and blinker stopped, leaving the time text
        // visible for the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
        if (blinker != null  &&  currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    // Start method
    @Override
    public void onStart() {
        super.onStart();
        // Binding with BIND_AUTO_CREATE creates the service if needed; serviceBinding prevents a
        // second bind while one is in flight.
        preferredPlayerType = PodcastPreferences.getPlaybackMode(this);
        // Bind to the AudioService, which also makes sure it is started.
        if (!serviceBound  &&  !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered only when absent, so repeated starts do not register twice;
        // onStop removes each one and nulls it.
        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.melbourne.Radio177054.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the controls right away in case the service was already bound and playing.
        updatePlaybackState();
    }


    // Utility methods
    private void applyThemeColors(int seedColor) {
        // -1 means derive the foreground color from the toolbar theme's text color, and any other
        // value is used as given. The accent defaults to the foreground and is replaced by the
        // theme's accent when the toolbar theme resolves.
        if (seedColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            foregroundColor = seedColor;
        }
        accentColor = foregroundColor;
        int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), foregroundColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN and the title and time text recolored,
        // so the controls match the toolbar background set in onToolbarSwatchReady.
        ImageView playImg = (ImageView)findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(foregroundColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(foregroundColor);
        }

        ImageView stopImg = (ImageView) findViewById(R.id.stop);
        if (stopImg != null) {
            stopImg.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index plays through playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // No entries are added for an invalid row. Each item's id is the row index, which
        // onContextItemSelected reads back, and the ringtone entry also needs a phone.
        if (playlist == null  ||  !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CM_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed  &&  hasPhoneService()) {
            menu.add(CM_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CM_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CM_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status re-expands, SAVED reloads with a 24-hour
        // max age, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177054_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_INFO_ITEM, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML7, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_INFO_DIALOG, showingTrackInfo);
        if (showingTrackInfo  &&  (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case R_DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState; OK and cancel both clear showingTrackInfo.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case R_DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog creates it afresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(R_DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case R_DIALOG_TRACK_INFO:
                // Every section below follows one rule: its heading, divider and text show only
                // when the value is non-empty, and all three are GONE otherwise. A missing title
                // falls back to the no-title string.
                if (showingTrackInfo  &&  (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = ((trackInfoTitle != null)  &&  (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)  &&  (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)  &&  (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)  &&  (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)  &&  (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)  &&  (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied by posting to the ScrollView,
                            // after layout has run; the break then skips the hiding code below.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(runnable);
                            }
                        }
                        break;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case R_DIALOG_PROGRESS:
                final AudioItem currentItem = trackInfoItem;
                // With no item there is nothing to fetch, and the progress dialog is removed
                // through the handler rather than inside this prepare call.
                if (currentItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(R_DIALOG_PROGRESS);
                            }
                        });
                    }
                    break;
                }
                if (currentItem.type.isStream()) {
                    // Remote item, so use the Shoutcast reader to get the data.
                    if (hasNewHtml(currentItem.uri)) {
                        trackInfoItem = currentItem;
                        RemoteTrackInfoTask.ResultListener callbacks = new RemoteTrackInfoTask.ResultListener() {
                            public void onResult(StreamInfo info) {
                                showTrackInfo(currentItem, info);
                            }
                            // A page that came but can't be read is remembered, so it is not fetched again.
                            public void onError(String uri, int code) {
                                // Any code except -2 records the URI, so the next request for it
                                // skips the fetch.
                                if (code != -2) {
                                    lastBadHtml = uri;
                                }
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callbacks);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { currentItem.uri });
                    } else {
                        showTrackInfo(currentItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = currentItem;
                    // The callback fills artist, album and year from the tag info, or empty
                    // strings when none came back, closes the progress dialog and shows the info
                    // dialog.
                    TrackInfoCallback callbacks = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(R_DIALOG_PROGRESS);
                            trackInfoTitle = currentItem.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = currentItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(R_DIALOG_TRACK_INFO);
                        }
                    };
                    if (currentItem.isAsset()) {
                        // Local item, so use the asset tag reader to get the data.
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = currentItem.uri;
                            // Asset paths are prefixed with the playlist folder when it is set;
                            // for example uri "track.mp3" becomes folder + "/track.mp3".
                            if (playlist != null  &&  playlist.folder != null  &&  !playlist.folder.equals("")) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(R_DIALOG_PROGRESS);
                                        showTrackInfo(currentItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Some other kind of file, so use the stream reader.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callbacks);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { currentItem.uri });
                    }
                }
                break;
            default:
                break;
        }
    }

    private String formatNowPlaying(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            // A title is followed by the non-empty parts in parentheses, in the order album, year,
            // artist (the artist is held in track); for example "Song" with album "Live" and
            // artist "Band" gives "Song (Live, Band)". A remote item then gets its URI after a
            // space. Without a title the URI alone is used, and the result is always wrapped in
            // the listening_to string.
            if ((title != null)  &&  (title.length() > 0)) {
                // Display Title, Album, Year, and Track (if available).
                String album = item.album;
                boolean hasAlbum = album != null  &&  album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null  &&  year.length() > 0;
                String track = item.artist;
                boolean hasTrack = track != null  &&  track.length() > 0;
                if (hasAlbum  ||  hasYear  ||  hasTrack) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasTrack) {
                            title += ", " + track;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasTrack) {
                            title += ", " + track;
                        }
                    } else if (hasTrack) {
                        title += track;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else if ((item.uri != null)  &&  (item.uri.length() > 0)) {
                message = item.uri;
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    private void showToast(String toastString) {
        // Null or empty text shows nothing.
        if ((toastString != null)  &&  (toastString.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int titleTextColor) {
        // -1 means no toolbar color, so the controls' background is left alone; the title color is
        // passed on as the seed for applyThemeColors.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Returning from the system Settings window: if the user granted permission to modify
        // settings, continue setting the pending sound.
        switch (request) {
            case RESULT_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // The pending request resumes only when both values are set; if settings still
                    // can't be written it is dropped.
                    if ((pendingPermissionType != -1)  &&  (pendingPermissionItem != -1)) {
                        requestSoundPermissionAndSet(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // A denial or an empty result, as when the request is interrupted, sets nothing.
                // Both pending values are reset on every path, including codes passed to the
                // superclass.
                if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, SOUND_TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();

        // Play gives the service the displayed list and starts the current index, or index 0 when
        // there is no list.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int track = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", track);
            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", PLAYER_TYPE);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // When the service is on another list, previous and next only move the displayed
            // list's current index and redraw the rows, without touching playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; any other current mode
            // turns on SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing list as
            // OFF; for example OFF moves to ONE_TRACK with the "repeating current song" toast.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode_OFF();
            switch (repeatMode) {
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
    } //End onClick


} //End Andromo Activity
