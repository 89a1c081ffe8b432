/*
 * Runs one radio station screen: a RecyclerView of tracks above a control bar that drives the
 * bound AudioService by intents. The list is built straight from resource arrays. When those
 * arrays are expandable, the list comes from Radio177046_PlaylistManager instead, which loads a
 * saved JSON file or expands the arrays and answers by local broadcast. Service broadcasts and
 * most UI updates take effect only while isPlaylistActive finds the service on a matching list. A
 * per-row context menu shows track info, sets ringtones after a two-step permission chain, shares
 * and manages downloads. Services bind and receivers register in onStart, and onStop releases
 * them.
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
 * The activity is its own View.OnClickListener for the control buttons and implements the
 * item-click and context-menu listeners of PlaylistAdapter. It hands itself to the adapter built
 * in setupPlaylistView.
 */
public class Radio177046 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Keys in this activity's own preference file from getPreferences. saveListState writes all
     * three together on every pause, and restoreListScroll reads KEY_LIST_INDEX back when the list
     * view is set up.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Set in onCreate for a fresh launch that was not opened from the notification. Whichever of
     * setupPlaylistView and onServiceConnected first sees both a playlist and a bound service
     * consumes it. Unless a requested row takes precedence, track 0 plays only if the service is
     * stopped or paused on another list. After that the flag stays false for this instance.
     */
    private boolean initialAutoPlay;
    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and the row that are waiting on a
     * permission step. The two are always set together and reset together to -1, and -1 means no
     * request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Both are created in onCreate. The layout manager also supplies the first fully visible row
     * that saveListState stores and the scroll target that restoreListScroll uses.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Keeps the refresh item in the options menu. It is set only when the track arrays are
     * expandable and survives recreation under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Chooses how the playlist is obtained. When true, the list comes from
     * Radio177046_PlaylistManager by load or expansion; when false, onCreate builds it from the
     * resource arrays. It also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Filled once in onCreate from StationNames.getDefaultId. It is passed to StationNames.getName
     * when a share message has to fall back to the station name. -1 means it has not been filled
     * yet.
     */
    int accentColor = -1;
    /**
     * Read by onCreateOptionsMenu: true pins the share item to the toolbar with its icon, and
     * false removes the item.
     */
    private boolean shareMenuVisible = true;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * Created by the first showToast call and reused afterwards.
     */
    private Toast toast = null;
    /**
     * The last swatch color that onToolbarSwatchReady painted behind the control bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists. It is saved
     * as StatusText. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /* Playlist */
    private Playlist playlist;

    /* Audio-related */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. Binding completes
     * asynchronously, so code that runs from onCreate, menus or broadcasts checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true from connection until onStop or a disconnect. bindRequested is raised
     * as soon as onStart calls bindService, so a second onStart does not bind again while the
     * first connection is still pending. onStop lowers both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /* Caching-related */
    private CacheSyncTask cacheTask;
    /**
     * Set when the cache service connects. The download, delete and reset actions call it directly
     * when it is set. When it is not set, download and delete fall back to DOWNLOAD or DELETE
     * intents on the application context.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheSession;
    /**
     * Which context-menu actions are offered and honoured. Each group checks its flag both when
     * the menu is built and when the item is chosen. With these initial values, only sharing
     * starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private SetRingtoneReceiver ringtoneReceiver;

    // Local broadcasts from the audio, ringtone and playlist services.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Views of the control bar, looked up by id on first use and cached. onStop sets
     * trackTitleView and seekBar back to null, and playTrackAt also clears trackTitleView, so the
     * next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Default tints for the control icons and labels, used until applyThemeColors picks colors
     * from the toolbar theme or a swatch.
     */
    private int controlColor = 0xDFFFFFFF;
    private int secondaryControlColor = 0xDFFFFFFF;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * The refresh menu item that carries the spinner. It is re-read on every menu build, and is
     * null before the menu exists or when refresh was removed.
     */
    private MenuItem refreshItem;

    // main looper handler
    private final Handler handler = new Handler();

    // rotation state
    private int displayRotation = -1;
    /**
     * The visibility that the next blink tick applies to the time label.
     */
    private boolean blinkVisible = false;
    /**
     * The row named by the AutoPlayTrack launch extra, or -1 when absent. setupPlaylistView or
     * onServiceConnected consumes it once. The track plays only when the service is stopped or
     * paused on a different list.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connection the activity stores the service, refreshes
     * its controls, resumes blinking for a paused session, reconciles its playlist with the
     * service's and then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder must be a ServiceBinder; any other IBinder makes this cast throw
            // ClassCastException. The service it yields is still checked for null below.
            AudioService audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio177046.this.audioService = audioService;
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so this first update
            // reflects the list the service held when the bind completed.
            updatePlaybackUi();

            // Only a paused session restarts the blink that onStop halted. Playing and stopped
            // sessions keep a steady label.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkScheduler != null) {
                        blinkScheduler.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's list
                // without auto-play. A service playing a different list is left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                else if (playlist.matches(servicePlaylist)) {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's object. Both then share one current index and playback state, and
                    // the adapter is repointed at that object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track asked for by the launching intent is played first. It takes precedence
                // over the initial auto-play of track 0. Both are one-shot and are reset here.
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                // Example: a service paused on this same list gives newTrack false and keeps its
                // paused position. A service paused on another list, or a stopped one, gives true
                // and starts the requested row.
                boolean newTrack = audioService.isStopped() || (audioService.isPaused() && playlistChanged);
                if (autoPlayTrack >= 0) {
                    if (newTrack) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                }

                else if (initialAutoPlay) {
                    if (newTrack) {
                        playTrackAt(0);
                    }
                    initialAutoPlay = false;
                }
            }
        }

        // Only the flag drops here. audioService keeps its last reference until onDestroy, and
        // bindRequested stays raised until onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. Each connection starts a fresh CacheSyncTask, which
     * onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is selected before the per-activity cache is merged in, so merged
            // entries land in the shared file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177046_cache.dat");
            // A new task is built on every connection, because an AsyncTask instance can be
            // executed only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio177046.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session is dropped when the service goes away, so later code does not use
            // a disconnected session.
            cacheSession = null;
        }
    };

    /**
     * This toggles the time label's visibility on each tick to make it blink while paused. It is
     * started and stopped by the state broadcasts.
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so two ticks make one off-on cycle. A
        // tick with no time view does nothing and keeps the phase.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This reschedules itself every 1000 ms only while the service reports playing. A pause or
     * stop ends the loop after one more update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;

                // With a seek bar, both the bar and the label are updated and the next tick is
                // posted on the bar. Without one, only the label is updated and the tick is posted
                // on the time view.
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means no position is known. The label then shows "0:00" and
                    // the seek bar receives -1 as it is.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The result looks like: title (album, artist, year) uri. The parts in brackets are left out
     * when empty. For example, "Song", "", "Bob", "1999" with no URI gives "Song (Bob, 1999)".
     * With no title, the URI alone is used. A null item gives the empty title. The result is
     * always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                title = itemTitle;
                // Example with every part: "Song" with album "LP", artist "Bob" and year "1999"
                // gives "Song (LP, Bob, 1999)". With only album and year it gives "Song (LP,
                // 1999)". The brackets appear only when at least one part is non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // A URI follows only for remote items, after one space, so a local track that has
                // a title never shows its path.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }

            else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // The built text becomes the format argument of the listening_to string. The share code
        // falls back to the station name only when the returned text is empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of the ringtone flow, after the write-settings grant. With
     * WRITE_EXTERNAL_STORAGE held, it calls setRingtone at once. Otherwise it asks for the
     * permission with the ringtone type as the request code, and onRequestPermissionsResult
     * finishes the job with the stored track.
     */
    private void ensureStoragePermission(int type, int trackIndex) {
        // The type and track are stored before any dialog or permission request. The asynchronous
        // callbacks later in the flow have only these fields to go on.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // This is the second permission stage. Callers reach it only after canWriteSettings()
        // passed, or after returning from the system settings screen with request code 50.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog appears when the system reports an earlier refusal. Only
                // its OK button goes on to the system prompt; every other way out clears the
                // pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code is read from the field when OK is tapped.
                                    // It still holds the type stored at the top of this method
                                    // unless another request replaced it in between.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User agreed to request permission.
                                        ActivityCompat.requestPermissions(Radio177046.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User does not want to grant permission.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        // User cancelled request for permission.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // User does not want to grant permission.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }

            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // The permission is already held, so the ringtone is set right away. Types other than
            // 1 to 3 do nothing here, and the pending state is still cleared.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The load runs in the playlist manager service. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The intent is addressed to Radio177046_PlaylistManager explicitly and names the shared
        // JSON file. The manager answers with a local broadcast that PlaylistManagerReceiver
        // catches.
        Intent loadIntent = new Intent("com.elnovan.melbourne.Radio177046.PlaylistManager.action.LOAD",
                null, this, Radio177046_PlaylistManager.class);
        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177046_playlist.json");
        // The maximum age, in milliseconds, of a saved file the manager will accept. Callers here
        // pass 86400000, or 0 from onCreate when track info is being restored.
        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The running lookup behind progress dialog 3. Cancelling that dialog or destroying the
     * activity cancels it. showTrackInfo and the asset-open failure path set it back to null.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be up. It is set when info is shown, cleared by the dialog's
     * OK button or cancel, and saved as ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * The texts shown in dialog 2, filled by showTrackInfo and saved and restored with the
     * instance state. onPrepareDialog hides each section whose text is null or empty, except the
     * title, which falls back to track_has_no_title.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState reads it from the live
     * view, showTrackInfo resets it to 0, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. The context menu sets it just before showDialog(3),
     * and onPrepareDialog reads it to start the lookup. It is saved as GettingTrackInfo, so a
     * recreated activity runs the lookup again.
     */
    AudioItem pendingItem;

    /**
     * The dialog work is posted to the main handler, because the caller may be a background task.
     * The progress dialog (id 3) is removed before the info dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Both fields are cleared first, so a save after this point no longer records a lookup in
        // progress, and a recreated activity does not start the lookup again.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // With no stream info, the item's own title and description are shown and the
                    // remaining fields are empty.
                    if (info == null || info == StreamInfo.empty()) {
                        final String NO_TITLE = "";

                        trackTitle = item.title;
                        trackShoutcast = NO_TITLE;
                        trackArtist = NO_TITLE;
                        trackAlbum = NO_TITLE;
                        trackYear = NO_TITLE;
                        trackDescription = item.description;
                    }
                    else {
                        // The platform line separator, "\n" on Android, splits the multi-line
                        // texts.
                        String separator = System.getProperty("line.separator");

                        String description = info.getSongTitle();
                        // A non-empty stream description is appended below the title after one
                        // blank line.
                        trackTitle = description.length() > 0 ? item.title + separator + separator + description : item.title;
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                        // The Shoutcast section has five lines: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each formatted by its metadata string. A status of 0 counts as offline
                        // and any other value as online.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // A freshly shown dialog starts at the top; the saved scroll is used only when
                    // restoring.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 on first use and runs onPrepareDialog every time,
                    // which fills the views from the fields set above.
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /** The lookup has ended, so nothing is pending or restored for it any more. */
    void clearCrucialFields() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** The newly set fields are shown from the top of the dialog. */
    void setTrackFields() {
        trackInfoScrollY = 0;
    }

    /** The controls under the dialog show the current playback state. */
    void updateDisplay() {
        updatePlayPauseButtons(audioService != null && audioService.isPlaying());
    }

    /**
     * The mode goes on both the activity and the service list, so they stay in step, and it is
     * stored by enum name. commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes onto both lists because they may be different objects. When the service
        // holds the activity's own list, both writes reach the same object.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Written under PLAYLIST_MODE in getAppPreferences. Within this class, getPlaylistMode
        // reads the live mode back from the lists, not from this preference.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and stay silent. The shuffle button passes a message, which
        // appears as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated first, then the local list, then the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service sets its mode through setRepeatMode, while the activity's list gets its
            // field written directly. When the two share one list object, both writes land on it.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so renaming a RepeatMode constant orphans saved values.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back presses and outside taps go to cancelListener
     * instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service plays this activity's list. Otherwise play is
        // shown, even if another list is playing.
        boolean showPause = (playing && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // GONE rather than INVISIBLE lets the visible button take the freed space, so exactly
            // one of play and pause is shown.
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Written by the remote track-info error callback and read before a stream lookup starts.
     * volatile makes a write from any thread visible to the next read. The value survives
     * recreation under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the value is non-null and differs from lastBadHtml. Callers pass an item URI, so a
     * stream whose URI equals the stored value skips the network lookup and gets empty info.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Setting a ringtone needs the write-settings grant as well as storage access. This asks for
     * the first, and the rest continues in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // The type and track are stored before the dialog, because onActivityResult receives only
        // request code 50 and must find them here to continue.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app only. It
                                // has to equal the manifest package for the screen to show the
                                // right entry.
                                permissionIntent.setData(Uri.parse("package:com.elnovan.melbourne"));
                                // Request code 50 must match the check in onActivityResult.
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User does not want to grant permission.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                // User cancelled request for permission.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User does not want to grant permission.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Moves the service over to the given playlist, keeping the selected track if it is the same list.
    private void applyServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service had no list, the
        // new one is handed over without copying an index or state.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();

                // When the service already holds the activity's own playlist object, no index
                // remapping is needed and only the playback state is copied.
                if (!oldPlaylist.equals((Object) playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        // If the service plays an unrelated playlist, it is left untouched and
                        // does not receive the new list.
                        return;
                    }
                    // Example: the service plays the item at index 4 of its old list, but the
                    // reload moved that item to 6. The item at 4 no longer matches, indexOf finds
                    // the track at 6, and the new list resumes there. If indexOf fails, indexOfUri
                    // matches by URI alone.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The stored index is trusted only if the item at that index is the track the
                    // service is actually playing. A reordered or reloaded list can shift indexes.
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = newPlaylist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            oldIndex = -1;
                        }
                    }

                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes over the service's playback state, so the UI and the
                // play/pause buttons stay consistent after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // Player type 3 is the value that every request from this activity sets.
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queuing.
     * Empty or null messages are skipped.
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
     * Tints the play, pause and stop icons with SRC_IN and colors the title and time labels with
     * controlColor. color is a swatch text color, or -1 when none exists yet.
     */
    private void applyThemeColors(int color) {

        // -1 means no swatch color, so the color comes from the toolbar theme. If the theme has no
        // toolbar style either, the previous control color is kept.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.controlColor = color;
            }
        }

        else {
            this.controlColor = color;
        }

        // The secondary color defaults to the primary one. It is replaced only when a toolbar
        // theme is found.
        secondaryControlColor = this.controlColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryControlColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
        }

        // Views are looked up by id here rather than through the cached fields, so the colors
        // apply even before those fields are set.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of the ringtone flow. It checks storage, the row, the item type and telephony,
     * then hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
     * Any check that fails ends in a long toast instead.
     */
    private void setRingtone(int trackIndex, int type) {
        // Without mounted external storage, no sound is set and the user is told which kind
        // failed.
        boolean isMounted = isExternalStorageMounted();
        if (isMounted) {
            AudioItem item = null;
            if (playlist != null) {
                // A row for which isValidIndex is false leaves item null and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no file to copy, so they cannot become a ringtone,
                    // notification or alarm sound.
                    if (item.type.isStream()) {
                        // Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, so
                        // getRingtoneTypeName does not throw here.
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream,
                                typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    else {
                        // A ringtone requires telephony; notification and alarm sounds do not.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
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
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up once and cached; if the layout has no time_current view, this does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The index is set on the playlist before the play intent is sent, so the service starts at
     * this track. Without a bound service nothing is played.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            // The index is set before the adapter lookup, so the row becomes current even when the
            // adapter yields no item and nothing plays.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter, so an index outside the shown list yields no item
        // and no playback.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem nextItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (nextItem != null) {
            if (audioService != null) {
                // The service receives this activity's list on every play, replacing whatever it
                // held, and auto-play is turned off before the play intent goes out.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The action comes from the bound instance and the target is its runtime class, so
                // the intent reaches the same service that is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
                // TRACK_INDEX tells the service which row to start, and the list's current index
                // was already set to that same row above.
                startService(intent);

                // The title view is cleared, so updatePlaybackUi loads the new track's title.
                trackTitleView = null;

                // The service is bound with the play intent when there is no connection yet.
                // onServiceConnected then finishes the UI update.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }

            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // compared.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Turns a RingtoneManager type into the name used in the live-stream and no-storage toasts.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                // Only the three RingtoneManager types are valid. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Routes the control bar. Play, pause and stop need a bound service and stay silent without
     * one. Prev and next go through the service only when it plays this list. The shuffle and
     * repeat indicators change the modes and store them.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int menuId = view.getId();

            if (menuId == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this list and starts the list's current track, with
                    // player type 3 in the intent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // With no playlist, track index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (menuId == R.id.pause) {
                // Pause goes to the service without checking which list it plays.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (menuId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (menuId == R.id.prev) {
                // When the service plays this list, prev and next go through it. Otherwise only
                // the local current index moves and the list is redrawn.
                if (isPlaylistActive()) {
                    // isPlaylistActive ensures audioService is non-null here.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Without an active service, previous and advance only move the local
                        // current index, and the next play starts from there.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (menuId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (menuId == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (menuId == R.id.indicator_repeat) {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle
                // starts from OFF, so ONE_TRACK is stored and given to any bound service even
                // though no local list receives it.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * A tap plays the row through playTrackAt, the same path as the context menu's play groups.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows without an adapter position and are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The track index is stored as the menu item id and the action as the group id.
        // onContextItemSelected relies on both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header uses
                // the generic audio_context_menu_title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only on devices with telephony, matching the check in
            // setRingtone.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
    }

    /**
     * Acts on a long-press choice. Ringtone, notification and alarm start the permission flow, and
     * track info opens the progress dialog. Share sends text. The remaining groups download,
     * delete, cancel, play, pause, stop or reset through the audio and cache services.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items without an ID are left to the superclass.
        int trackIndex = menuItem.getItemId();
        // An item id of -1 means the item does not belong to a track row.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        else {
            switch (menuItem.getGroupId()) {

                case 6: // track info
                    // getItem is called without isValidIndex here, so the playlist must handle an
                    // index out of range.
                    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (item != null) {
                        // The item goes into pendingItem because showDialog(3) leads to
                        // onPrepareDialog, which reads it from there to start the lookup.
                        pendingItem = item;
                        showDialog(3);
                    }
                    break;

                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // The write-settings grant comes first. When it is already held,
                        // ensureStoragePermission handles storage now. Otherwise
                        // requestWriteSettingsPermission opens the settings screen, and
                        // onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4: // share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        String message;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                // The message is the listening_to text built from the row's title,
                                // album, artist, year and, for remote items, URI.
                                message = buildNowPlayingText(trackItem);
                                if (message.length() == 0) {
                                    String stationName = StationNames.getName(this, accentColor);
                                    message = getString(R.string.listening_to, stationName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Downloads a downloadable, non-stream item and plays it when done. The cache
                // service receives a PendingIntent that starts AudioService with PLAY, the row,
                // player type 3, the playlist id and the manager's action prefix, plus the title
                // when there is one.
                case 11: // download and play when ready
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isDownloadable()
                                && !cacheItem.type.isStream()) {

                            // Each PendingIntent gets its own request code, so one download's
                            // callback does not replace another's extras.
                            int requestCode = IdGenerator.next();
                            String title = cacheItem.title;
                            Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio177046_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Radio177046_PlaylistManager.newLoadIntent(this,
                                    "Radio177046_playlist.json");
                            // The load intent lets the play callback rebuild the playlist if the
                            // activity is gone when the download finishes.
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // FLAG_IMMUTABLE stops whoever fires the PendingIntent from changing
                            // its extras.
                            PendingIntent callbackIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (callbackIntent != null) {
                                // A bound cache service is called directly. Otherwise the download
                                // is started by intent on the application context, so it outlives
                                // the activity.
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri,
                                            false, true, callbackIntent);
                                }

                                else {
                                    Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                    intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", callbackIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }

                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // A plain download with no play callback: a bound service gets downloadDefault,
                // and the intent fallback sends AUTOPLAY false.
                case 12: // download
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);

                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(cacheItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Deleting accepts any item, streams included, unlike the download groups, which
                // skip streams and items that are not downloadable.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            }

                            else {
                                Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // play
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop are sent only when the service plays this list and the row
                    // can play.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18: // reset playback position
                    if (audioService != null && playlist != null) {
                        boolean statusUpdated;
                        // Resetting playback also sets the saved cache progress to 0. Without the
                        // service on this list, only the cache progress is reset. The list is
                        // redrawn only if something changed.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayer();

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                            }
                            statusUpdated = true;
                        }
                        else if (audioCacheService != null) {
                            statusUpdated = true;
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        else {
                            statusUpdated = false;
                        }

                        if (statusUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass, and its result is returned as it is.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Every handled group returns true, even when no action was possible.
            return true;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177046_activity_title);
    }

    /**
     * Always "radio_event": the literal is lower-cased with the default locale and then suffixed.
     */
    private static String getAnalyticsEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The builder is handed to the manager through a static holder before the intent starts. The
     * manager fills it from the resource arrays and saves it to the same JSON file that
     * loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.elnovan.melbourne.Radio177046.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177046_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177046/radio_playlist_629043_504518_177046";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Shuffle comes from getPlaylistMode, while repeat starts OFF. PlaylistManagerReceiver
        // puts the previous repeat mode back when the expanded list arrives.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id onCreate gives the list it builds directly.
        builder.id = this.getClass().getName();
        Playlist pendingPlaylist = builder.build();

        Radio177046_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177046_track_files);
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177046_track_titles);
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177046_track_descriptions);
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177046_track_types);
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177046_playlist.json");
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only given the new list. The scroll is restored before
     * any auto-play.
     */
    private void setupPlaylistView() {

        // Before onCreate creates the recycler, nothing happens here, and the auto-play flags stay
        // unconsumed for onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio177046));
        }

        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A requested row beats the initial auto-play of track 0. Both need a bound service;
            // while it is still connecting, onServiceConnected runs the same check later.
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                // The requested track is played only when the service is stopped, or when it is
                // paused on a different playlist. A paused track on this same list is not
                // restarted.
                boolean newTrack = audioService.isStopped() || (audioService.isPaused() && playlistChanged);
                if (newTrack) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (initialAutoPlay) {
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                boolean newTrack = audioService.isStopped() || (audioService.isPaused() && playlistChanged);
                if (newTrack) {
                    playTrackAt(0);
                }
            }
            // The initial auto-play is consumed once a service and playlist are both present,
            // whether or not it played. This stops rotations from restarting playback.
            initialAutoPlay = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // This preference file name is shared beyond this class. Changing it loses stored shuffle
        // and repeat modes.
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Prefers the activity's list, then the service, then SEQUENTIAL. The stored PLAYLIST_MODE
     * preference is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Jumps without animation to the row that saveListState stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // A missing saved index gives row 0, the top of the list.
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0 /* defaultValue */);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // The first fully visible row is saved. When no row is fully visible (NO_POSITION), row 0
        // is saved instead.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // The playback state is stored by enum name. Readers must parse it with
                        // valueOf on the same enum.
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean retainingInstance;

    /**
     * This marks a configuration change, and onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean isPlaylistActive() {
        // This is true only when the service exists and holds a playlist matching this activity's
        // list. Most UI updates and the prev/next routing depend on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a phone type of NONE blocks
        // setting a ringtone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * MEDIA_MOUNTED only, so a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the control bar and list, restores the track-info and menu state, and reads the
     * launch extras. It then gets the playlist in one of three ways: wait for a busy manager, ask
     * it to load, or build the list from the resource arrays. Only the last calls
     * setupPlaylistView here; the other two get their list in PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything else, because onStart registers all three receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177046_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 keeps the inflated view's own id from the layout, so the controls can still be
            // found by their ids.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are wired to onClick here.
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

        // The recycler must exist in the audio_main layout; it is dereferenced without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the recycler's own size, so the recycler can
        // skip a full layout when items change.
        recyclerView.setHasFixedSize(true);
        // Kept in a field because saveListState and restoreListScroll need it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is read only once; -1 marks it as not yet set.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean hasTrackInfo = false;

        // hasTrackInfo ends up true when the dialog was showing or a lookup was running, and then
        // the playlist load uses a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match onSaveInstanceState, or restoring will lose the
            // value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Null unless a lookup was running, since onSaveInstanceState writes GettingTrackInfo
            // only then.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                hasTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum =  savedInstanceState.getString("TrackInfoAlbum");
            trackArtist =  savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These restore the refresh-menu flags, because onCreateOptionsMenu runs after
            // onCreate and needs them to show or hide the refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack names a row to play on arrival; it is -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch that was not opened from the playback
        // notification. Restored instances keep what the service is doing.
        initialAutoPlay = (savedInstanceState == null && !fromNotification);

        // While the playlist manager is still loading or expanding, no playlist is built here. The
        // manager's broadcast delivers it later.
        if (Radio177046_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start the expandable flags are computed now; after recreation they came
            // from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio177046_track_types,
                        R.array.Radio177046_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Only an expansion shows the spinner; a pending load does not.
            if (Radio177046_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177046_track_types,
                    R.array.Radio177046_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh start accepts a saved playlist up to 86400000 ms (24 h) old. When a
                // track-info dialog is being restored, the age is 0.
                long maxAgeMillis = !showingTrackInfo && !hasTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }

            else {
                // Direct path: the list is built from the four resource arrays with the same
                // folder, load mode, repeat mode and id as expandPlaylist, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177046/radio_playlist_629043_504518_177046";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .withResources(this, R.array.Radio177046_track_files,
                                R.array.Radio177046_track_titles,
                                R.array.Radio177046_track_descriptions,
                                R.array.Radio177046_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2 for track info and dialog 3 for the fetch in progress. onPrepareDialog fills
     * their content each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                // The info view is kept in a field, so onPrepareDialog and onSaveInstanceState can
                // reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK clears the flag, so a later save no longer records the dialog as
                            // showing.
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

                dialog = infoDialog;
                break;

            case 3: // getting track info
                // Indeterminate, so it shows a spinner with no progress value; cancelling it runs
                // the listener below.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and drops the pending item, so a late
                        // result is not shown.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;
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

    /**
     * Nothing is updated unless the service plays this list. An unloaded track shows "0:00" and
     * skips the progress loop.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlaylistActive()) {
            // hasTrack separates a loaded track from an idle service. Only a loaded track gets a
            // title, a position and the progress loop.
            if (audioService.hasTrack()) {
                // The title is looked up only when the cached view is null, which playTrackAt and
                // onStop force.
                if (trackTitleView == null) {
                    String title = audioService.getCurrentTitle();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                else {
                    time = "0:00";
                }
                setCurrentTimeText(time);

                // This starts the one-second progress loop; progressUpdater keeps it going only
                // while playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Each section is hidden together with its heading and divider when its text is null
            // or empty, so no empty labels appear.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title is never hidden; it shows the track_has_no_title string
                    // instead.
                    String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Only the description branch restores the scroll, so a dialog without a
                        // description opens at the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted to run after layout. Done earlier, the restored
                            // scroll would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live items are queried over the network. Local assets are opened from the audio
            // folder, when one is set. Other items are read as streams. A failed asset open clears
            // the pending state and posts a refresher.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // StreamInfo.empty() sends showTrackInfo down its no-info branch, so only the
                    // item's title and description appear.
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Radio177046_TrackInfoResultListener callback = new Radio177046_TrackInfoResultListener(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        // The task is kept so that cancelling the progress dialog, or destroying
                        // the activity, can cancel the lookup.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio177046_TrackInfoCallback callback = new Radio177046_TrackInfoCallback(this, item);
                    // Assets are opened by a path under the playlist folder. Example: folder "f"
                    // and uri "a.mp3" open the asset "f/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An empty or null folder means the asset path is the bare URI.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd works only for assets stored uncompressed; a missing or
                            // compressed asset throws and ends in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                Radio177046_TrackInfoFallbackRunnable refresher = new Radio177046_TrackInfoFallbackRunnable(this, item);
                                handler.post(refresher);
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a restore without one, a failure
                // runnable is posted instead of starting a task.
                if (handler != null) {
                    Radio177046_TrackInfoFailureRunnable failure = new Radio177046_TrackInfoFailureRunnable(this);
                    handler.post(failure);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio menu, then pins or removes share and keeps or removes refresh according
     * to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action appears only for expandable playlists. The pending animation is
        // started now that the item exists.
        if (refreshNeeded) {
            // refreshItem is re-read on every build, so the spinner targets the item of the
            // current menu.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This passes the inflater on to the superclass with false as the last flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Anything not handled here goes on to the superclass. That includes the shuffle items, and
     * the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int menuId = item.getItemId();

        switch (menuId) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so the reloaded list can scroll
                // back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items return false and fall through to the superclass handler after the
                // mode is saved.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.stop:
                // The menu stop acts on whatever the service plays, unlike the stop row group,
                // which requires this list and its current row.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Only hasTrack is checked, not isPlaylistActive, so the service's current title is
            // shared whatever list it plays. The playlist's current item and then the station name
            // are the fallbacks.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // The now-playing title is used only when it is a real title, not the "no
                    // track" placeholder. When nothing usable is found, the station name is shared
                    // instead.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }

                if (message.length() == 0) {
                    String stationName = StationNames.getName(this, accentColor);
                    message = getString(R.string.listening_to, stationName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }
        // A false result lets the superclass try the item as well.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the ringtone type passed to requestPermissions: 1 is ringtone, 2 is
        // notification and 3 is alarm. Any other code belongs to the superclass.
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the field saved before the request, because the
                    // permission result carries only the request code and grant array. An empty
                    // grant array, which a cancelled request produces, skips the call.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending type and track are cleared after every permission result, including denials
        // and unrelated request codes. A second result therefore never reuses an old track index.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system "modify system settings" screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // A settings screen can come back without a grant, so the write-settings check is
                // repeated here. Only when a pending type and track both survive does it continue
                // to the storage-permission step. Otherwise both pending values are cleared, so a
                // later result cannot act on a stale track.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        // A toolbar color of -1 keeps the existing control bar background, but the text color is
        // still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * Fills the same ad container as onCreate once the superclass reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and the current track are saved on every pause, so they survive the
        // process being killed.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, only expandable lists are refreshed. An expanded list is expanded again, and
        // a saved one is reloaded if it is at most 24 h old.
        if (playlistExpandable) {
            AdManager.refresh();

            // readStatus returns the manager's stored status. A status other than EXPANDED or
            // SAVED, such as a load in progress, starts nothing.
            PlaylistStatus playlistStatus = Radio177046_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Writes every key that onCreate reads back, and each key string must match its read exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while track info is loading, so onCreate can tell whether
        // to restore a load.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Raised when a spinner was asked for before the refresh item existed; saved as
     * StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;

    /**
     * The menu item may not exist yet when expansion starts. In that case the flag is set, and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean keepTrying = false;
        if (refreshItem != null) {
            // The refresh icon is replaced by the refresh_progress layout until
            // stopRefreshAnimation clears the action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        else {
            keepTrying = true;
        }
        startProgressWhenReady = keepTrying;
    }

    /**
     * Called on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status and from onStop.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // Clearing the flag keeps a menu that is rebuilt later from restarting a finished
        // animation.
        startProgressWhenReady = false;
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlaybackMode(this);

        // bindRequested stops a second bind while the first connection is still pending. The START
        // action carries player type 3 like the other requests.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service when it is not running, so binding alone brings
            // it up.
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection switches the service to the shared file, merges this activity's
        // cache into it and starts the sync task.
        if (!cacheBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null only before the first start or after onStop, so each
        // receiver is registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Receivers are registered on the local broadcast manager and unregistered in
                // onStop, so updates arrive only while the activity is visible.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }

        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist manager receiver is registered only once per start; it is set to null in
        // onStop.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elnovan.melbourne.Radio177046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177046.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls now in case the service is already bound; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when it is expandable and the manager is not already
        // saving or expanding. This avoids a second write racing the first.
        if (playlistExpandable && !Radio177046_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled first, so its loop stops at the next isCancelled check and
        // onPostExecute skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService does not call onServiceDisconnected, so the flags are cleared here by
        // hand.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinding resets both flags, so onStart binds again on the next start.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped on stop, so the next lookup finds views from the current
        // layout.
        trackTitleView = null;
        seekBar = null;
        // The blink timer is stopped here; onServiceConnected starts it again after the next bind
        // if playback is still paused.
        if (blinkScheduler != null) {
            blinkScheduler.stop();
        }
        // The label is made visible, so a stop in the middle of a blink does not leave it hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled on destroy, so it does not post into a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // The binding was already released in onStop; only the reference is dropped here.
        audioService = null;

        super.onDestroy();
    }
    /**
     * Asks the manager to write the current list to the shared JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.elnovan.melbourne.Radio177046.PlaylistManager.action.SAVE", null, this,
                Radio177046_PlaylistManager.class);
        saveIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177046_playlist.json");
        // The list to save goes through the manager's static holder, because the intent carries
        // only the file name.
        Radio177046_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * This runs off the main thread and reconciles cache records with the files on disk and with
     * the service's current track. It returns whether anything changed, so the list is redrawn
     * only then. It stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and both
         * services through it from the background thread.
         */
        Radio177046 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {

            boolean dataSetChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both settings are read once per run, so a change made during a run applies on
                // the next sync.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service plays another list, an empty item is used, so no row here
                    // counts as current.
                    final AudioItem currentItem =
                            playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = activity.playlist.size();

                    // Each row is handled in order. A stale downloaded flag is cleared, a
                    // DOWNLOADED state is promoted or reset, and a queued download is started. A
                    // leftover playing or streaming state is stopped, and finally the current
                    // track's live state is written.
                    for (int index = 0; index < playlistCount; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // A downloaded record stays downloaded only if auto-cache is
                                    // on and its file exists. Otherwise the flag is cleared.
                                    boolean cached = autoCache &&
                                            activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (!cached) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state is promoted to downloaded
                                    // when its file exists. Otherwise it drops back to NONE.
                                    boolean cached = autoCache &&
                                            activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (cached) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED record starts its download only when auto-download is
                                // on and the item is downloadable and not a stream.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }

                                else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming becomes STOPPED
                                    // unless it is the service's current track on this list.
                                    if (!playlistMatches || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // The current track's state is written from the service each time:
                            // streaming, playing or paused.
                            if (playlistMatches && isCurrentItem) {
                                // A stopped service writes nothing for the current row; streaming
                                // picks STREAMING and local playback picks PLAYING.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState status;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, status);
                                    dataSetChanged = true;
                                }

                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }

                else {
                    // Without a bound audio service, only the download flags are reconciled and
                    // playback states are left untouched.
                    int playlistCount = activity.playlist.size();

                    for (int index = 0; index < playlistCount; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cached = autoCache &&
                                            activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (!cached) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        dataSetChanged = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = autoCache &&
                                            activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName))
                                            .exists();

                                    if (cached) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataSetChanged;
        }

        @Override
        protected final void onPostExecute(Boolean dataSetChanged) {
            // A cancelled task does not touch the list, since the activity may be stopping.
            if (!isCancelled() && dataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Nothing extra happens on cancel; AsyncTask does not call onPostExecute for a cancelled
         * task.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the control bar: state changes, position ticks,
     * now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts from the audio service are ignored unless the service is playing this
            // activity's playlist. This keeps another station's state off these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // valueOf throws on an unknown or missing state name, so the service must send one
                // of the PlaybackState constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the incoming title and the pause button early, stops any
                    // blink and resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkScheduler != null && currentTimeView != null) {
                            blinkScheduler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the whole control bar, which also restarts the one-second
                    // progress loop while the service plays.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkScheduler != null && currentTimeView != null) {
                            blinkScheduler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkScheduler != null && currentTimeView != null) {
                            blinkScheduler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // When playback stops, the title is cleared unless it already shows the
                        // "no track" text, which stays visible.
                        if (statusText != null
                                && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }

                        break;

                    // Paused starts the blink but leaves the time and progress as they were.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                        break;
                }

                // After every state change the list is redrawn, so per-row play, pause and stop
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as position 0.
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
                else {
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
                return;
            }

            else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the "no track" string instead. Text that arrives
                // after a stop is blanked, so a late update cannot bring back a stale title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && statusText.equals(getString(R.string.no_track)) == false) {
                    title = "";
                }
                setTrackTitle(title);

                return;
            }

            else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                // The error replaces the title. statusText then holds the error text, so a later
                // Stopped state blanks it.
                String error = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, keeps the old repeat and shuffle modes, and goes to the service if the service was on
     * the old list. A failed load starts expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.elnovan.melbourne.Radio177046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service is still on the playlist shown before the reload.
                boolean playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The list travels through the manager's static holder, not the broadcast; a null
                // holder leaves the current list in place.
                Playlist pendingPlaylist = Radio177046_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyServicePlaylist hands the list to the service only when the service had
                    // no list or a matching one, and remaps the current index.
                    applyServicePlaylist(playlist);

                    setupPlaylistView();
                    // The loaded list is written back at once, so a later start reads the same
                    // data within its maximum age.
                    savePlaylist();

                    // The service is pointed at the new list only when it was on the old one (or
                    // none). Playback of another activity's playlist is left alone.
                    if (playlistMatches) {
                        // playlistMatches was computed before the field changed, so it compares
                        // the service's list with the list shown before this reload.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused service on the new list resumes the blink, as it does in
                    // onServiceConnected.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkScheduler != null) {
                                blinkScheduler.start();
                            }
                        }
                    }
                }
            }

            else if ("com.elnovan.melbourne.Radio177046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }

            else if ("com.elnovan.melbourne.Radio177046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Whether the service is still on the playlist shown before the expansion.
                boolean playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pendingPlaylist = Radio177046_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);

                    setupPlaylistView();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops even when the manager had no playlist to hand over, so
                // it cannot spin forever.
                stopRefreshAnimation();
            }

            else if ("com.elnovan.melbourne.Radio177046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.elnovan.melbourne.Radio177046.PlaylistManager.broadcast.ERROR".equals(action)) {

                // STATUS carries a PlaylistStatus name, and valueOf throws on an unknown name.
                // Only ERROR_EXPANDING gets a reaction.
                String statusName = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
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
}
