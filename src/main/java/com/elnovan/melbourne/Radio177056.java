/*
 * Presents a list of radio channels and tracks, plays them through a bound AudioService and
 * manages downloads through a bound AudioCacheService. In onCreate the playlist is either built at
 * once from resource arrays or, when expandable, loaded or expanded by the
 * Radio177056_PlaylistManager service. That service answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist, a synced service playlist and a refreshed
 * RecyclerView. onStart binds both services and registers the receivers, and onStop undoes each of
 * those steps, so every bind and registration is paired across the start/stop cycle.
 * AudioServiceReceiver keeps the play/pause bar, title and time text in step with the player, but
 * only while the service is playing this activity's playlist. Ringtone setting, sharing, cache
 * actions and the two-step track info dialogs are driven from a per-row context menu.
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
 * Activity to present a screen from which users can listen to streaming channels
 * and tracks on demand.
 *
 */
public class Radio177056 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //region Members
    //region static members
    private static boolean enabled;

    static {
        enabled = true;
    }

    /**
     * Shared by every instance of the activity; isParentReachable asks it, with the "material"
     * key, whether the declared parent activity can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    //endregion

    //region instance members
    private int toolbarColor;       // The color from the play/pause bar
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string when the
     * player stops.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
     * connection arrives, which is why every use below is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Non-null only between onStart, which creates and registers it, and onStop, which unregisters
     * it and clears it. The null check in onStart keeps the receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's onServiceConnected until onStop unbinds or the service
     * disconnects. onStart only binds again while this is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. While it is null, the download and delete context actions fall back to
     * starting AudioCacheService with an intent, and the remove action does nothing.
     */
    private AudioCacheService audioCacheService;
    // Constants
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy managed dialogs. Showing DIALOG_GETTING_TRACK_INFO leads onPrepareDialog
     * to start the background fetch, and the fetch result then opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Request codes for runtime permissions
    private static final int SET_SOUND_RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * The same three values serve as pendingType, as the request code given to
     * ActivityCompat.requestPermissions, and as the case labels in onRequestPermissionsResult and
     * setSoundWithPermission. That is how a permission answer is mapped back to the kind of sound
     * to set.
     */
    private static final int SET_SOUND_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_SOUND_ALARM_PERMISSION_REQUEST = 3;
    // Context menu group ids
    private static final int RINGTONE_CONTEXT_MENU_ID = 1;
    /**
     * Group ids of context menu entries. onCreateItemContextMenu adds entries under the
     * track-info, ringtone, notification, alarm and share ids, and onContextItemSelected matches
     * every id listed here.
     */
    private static final int NOTIFICATION_CONTEXT_MENU_ID = 2;
    private static final int ALARM_CONTEXT_MENU_ID = 3;
    private static final int SHARE_CONTEXT_MENU_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_ID = 6;
    private static final int ADD_TO_CACHE_CONTEXT_MENU_ID = 11;
    private static final int DOWNLOAD_AND_SAVE_CONTEXT_MENU_ID = 12;
    private static final int REMOVE_FROM_CACHE_CONTEXT_MENU_ID = 13;
    private static final int PLAY_FROM_CACHE_CONTEXT_MENU_ID = 14;
    private static final int PLAY_CONTEXT_MENU_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_ID = 16;
    private static final int STOP_CONTEXT_MENU_ID = 17;
    private static final int CLEAR_PROGRESS_CONTEXT_MENU_ID = 18;
    private static final int DELETE_CONTEXT_MENU_ID = 19;
    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts, and unregistered
     * in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager. Like the other
     * receivers, it lives only between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained once in onCreate. All three receivers are registered and unregistered through this
     * in-process broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects. onStop cancels it and clears the field, so a
     * sync never outlives one start/stop cycle.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated when the track-info dialog is first created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * Scroll offset of the track-info description. It is saved and restored across recreation and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields are filled by showTrackInfo or by the local track callback, then read
     * by onPrepareDialog. A null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the progress dialog is pending. It is saved
     * as a parcelable under "GettingTrackInfo", so a recreated activity fetches again, and it is
     * cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running track-info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once its result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * URI of a stream whose info page failed, set from the remote task's error callback and saved
     * under "LastBad7Html". volatile makes that write visible to later reads in isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable on the track type and file arrays. It decides whether
     * onRestart reloads or expands, whether onStop saves, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Starts true only for a fresh creation that did not come from a notification. It is cleared
     * after the first auto-play attempt, so at most one attempt is made.
     */
    private boolean autoPlayOnStart;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept so showRefreshAction can swap in the progress action view. It is
     * null while the options menu does not exist yet or when refresh was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu honours it once
     * refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true whenever the playlist
     * is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is on screen; its OK button and cancel listener clear it.
     * When restored as true, onCreate passes maxAge 0 instead of one day to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It is built from resources or replaced by the manager's loaded
     * playlist, and compared with the service's playlist through matches to decide whether
     * broadcasts and buttons concern this screen.
     */
    private Playlist playlist;
    private CacheLoader cacheBinding;

    /**
     * -1 means not yet set. onCreate fills it from StationNames.getDefaultId, and it is passed to
     * StationNames.getName for the generic share text.
     */
    int defaultColor = -1;

    //region private fields used by onRequestPermissionsResult
    // This data is needed to set the output of an intent with the proper sound file after
    // onRequestPermissionsResult has been called.
    private int pendingType = -1;
    /**
     * -1 means nothing pending. Every cancel, denial and completion path below resets both fields
     * to -1, so a stale request cannot be replayed later.
     */
    private int pendingPosition = -1;
    //endregion

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    //region Private UI controls
    // For the play / pause / stop button bar
    private SeekBar seekBar;
    private TextView timeCurrentView;           // Current position in time text view
    private TextView trackTitleView;            // Track info text view
    private ImageButton playButton;             // Play button
    private ImageButton pauseButton;            // Pause button
    private ImageButton stopButton;             // Stop button
    //endregion

    //region feature enable toggle flags
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate both the context menu entries and their handling. With ringtone,
     * notification and alarm sound all false here, those entries are never added and their cases
     * do nothing, while share entries and the share action are kept.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    //endregion
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors, either from the toolbar theme or from the swatch's body text
     * color, and used to tint the play, pause and stop icons and the title and time text.
     */
    private int themeColor = 0xdfffffff;    // Default theme color
    private int accentColor = 0xdfffffff;   // Default accent color
    /**
     * True between onServiceConnected and onStop or a disconnect. playTrack binds only when this
     * is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart does not issue a second bind before the first
     * connection arrives. onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    //endregion

    //region Blinking UI
    private boolean textBlinkVisible = false;
    /**
     * While paused, each tick of the timer flips the time text between visible and invisible, so a
     * paused position visibly blinks. The Playing, Preparing and Stopped broadcasts stop it and
     * leave the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // The time view is looked up lazily, so a tick can arrive before it exists;
                    // nothing is toggled then.
                    if (Radio177056.this.timeCurrentView != null) {
                        Radio177056.this.timeCurrentView.setVisibility(
                            Radio177056.this.textBlinkVisible ? View.VISIBLE : View.INVISIBLE
                        );
                        Radio177056.this.textBlinkVisible = !Radio177056.this.textBlinkVisible;
                    }
                }
            });
    //endregion

    private final Handler handler = new Handler();
    private int rotation = -1;

    //endregion

    //region State Restored At Config Changes
    // Index of track that this activity should start playing if not playing already.  This will be
    // set from an intent extra.
    private int autoPlayTrack = -1;         // -1 --> not set
    //endregion

    //region Service connection / disconnection
    private ServiceConnection audioServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, and the null checks that follow cover
            // a reference that yields no service. The UI is refreshed first, so the buttons and
            // time reflect the service before any playlist handoff.
            AudioService service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio177056.this.audioService = service;
            Radio177056.this.serviceBound = true;
            Radio177056.this.updatePlaybackUi();
            if (Radio177056.this.audioService != null) {
                // A service already paused on this playlist starts the blinker right away, so the
                // paused state shows without waiting for a state broadcast.
                if (Radio177056.this.isPlayingCurrentPlaylist()) {
                    if (Radio177056.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio177056.this.blinker != null) {
                            Radio177056.this.blinker.start();
                        }
                    }
                }
            }

            // If the service has no playlist or an empty one, it is given this activity's playlist
            // without auto-play. If the service already holds a matching playlist, the activity
            // adopts the service's object so index and state follow the player. Any other playlist
            // is left alone so playback of another list is not disturbed.
            if (playlist != null && Radio177056.this.audioService != null) {
                Playlist audioPlaylist = Radio177056.this.audioService.getPlaylist();

                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    Radio177056.this.audioService.setPlaylist(playlist);
                    Radio177056.this.audioService.playerType = 3;
                    Radio177056.this.audioService.setAutoPlay(false);
                } else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    Radio177056.this.audioService.playerType = 3;
                    Radio177056.this.audioService.setAutoPlay(false);

                    // Update the adapter
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)Radio177056.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }

                // Computed after any handoff above. Auto-play fires only when the service is
                // stopped, or paused on a different playlist. For example, a service paused on
                // this same playlist gives playing true, so it is not restarted.
                boolean playing = playlist.matches(Radio177056.this.audioService.getPlaylist());
                // Did the launch intent specify a track index that we should start playing?
                if (autoPlayTrack >= 0) {
                    if (Radio177056.this.audioService.isStopped() || (Radio177056.this.audioService.isPaused() && !playing)) {
                        Radio177056.this.playTrack(autoPlayTrack);
                    }
                    // Both requests are consumed whether or not a track was started, so a later
                    // reconnect does not auto-play again.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (Radio177056.this.audioService.isStopped() || (Radio177056.this.audioService.isPaused() && !playing)) {
                        Radio177056.this.playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value and bindRequested is
            // untouched.
            Radio177056.this.serviceBound = false;
        }
    };
    // Connection to the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Order on connect: select the shared "audio_cache.dat" file, pass the
            // activity-specific "Radio177056_cache.dat" to mergeAndDelete, then start a fresh
            // CacheSyncTask that reads the cache state.
            Radio177056.this.audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio177056.this.cacheBound = true;
            String audioPrefix =  "audio" + "_";
            Radio177056.this.audioCacheService.selectFile(audioPrefix + "cache.dat");
            Radio177056.this.audioCacheService.mergeAndDelete("Radio177056_cache.dat");
            // activity must be set before execute, because doInBackground reads every field
            // through it.
            Radio177056.this.cacheSyncTask = new CacheSyncTask();
            Radio177056.this.cacheSyncTask.activity = Radio177056.this;
            Radio177056.this.cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            Radio177056.this.cacheBound = false;
            cacheBinding = null;
        }
    };
    //endregion

    //region Runnable to update radio progress bar.
    private Runnable progressUpdater = new Runnable() {
        // Shows the service position in milliseconds on the seek bar and time text, then reposts
        // itself every 1000 ms, but only while the service is playing. Once playback stops the
        // chain ends, and updatePlaybackUi restarts it. A position of -1 means none and shows
        // "0:00".
        @Override
        public void run() {
            if (Radio177056.this.audioService != null) {
                if (Radio177056.this.seekBar != null) {
                    // The positions are all in milliseconds
                    int pos = Radio177056.this.audioService.getPosition();
                    if (pos != -1) {
                        Radio177056.this.seekBar.setProgress(pos);
                        Radio177056.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio177056.this.seekBar.setProgress(pos);
                        Radio177056.this.setTimeText("0:00");
                    }
                    if (Radio177056.this.audioService.isPlaying()) {
                        Radio177056.this.seekBar.postDelayed(Radio177056.this.progressUpdater, 1000 /* 1 second */ );
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through the time view instead.
                    int pos = Radio177056.this.audioService.getPosition();
                    if (pos != -1) {
                        Radio177056.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio177056.this.setTimeText("0:00");
                    }
                    if (Radio177056.this.audioService.isPlaying()) {
                        Radio177056.this.timeCurrentView.postDelayed(Radio177056.this.progressUpdater, 1000 /* 1 second */ );
                    }
                }
            }
        }
    };
    //endregion

    /**
     * Build the "listening to" text for an item, including its details and its URL
     * for remote items.
     *
     * @param item The item.
     * @return The text.
     */
    private String buildListeningText(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Album
        // and year join with ", " in artist, album, year order. With no title the item's URI is
        // used instead, and a null item gives an empty text. In every case the text ends up inside
        // the listening_to string.
        String text = "";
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
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a remote item always gets a space and
                // then its URI, e.g. "Song (A) <uri>". A local item keeps the bare title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped even when it is empty, so the result is the listening_to format with
        // an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Start a service to load the saved playlist.
     *
     * @param maxAge The maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the manager service to read "Radio177056_playlist.json" if it is no older than
        // maxAge. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and not-loaded leads to expandPlaylist.
        Intent intent = new Intent(
                "com.elnovan.melbourne.Radio177056.PlaylistManager.action.LOAD",
                null,
                this,
                Radio177056_PlaylistManager.class);
        intent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
                "Radio177056_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Get the friendly name of the ringer type (alarm sound, etc.)
     *
     * @param type One of RingtoneManager.TYPE_ALARM, etc.
     * @return The friendly name.
     */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException. startSetSound passes only those three.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Get the event name for an analytics log
     *
     */
    private static String getAnalyticsEventName() {
        // Lower-casing "Radio" gives "radio_event".
        String eventPrefix = "Radio";
        return eventPrefix.toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means the swatch gave no color, so the controls keep their background. The theme
        // colors are applied either way, and a bodyTextColor of -1 makes applyThemeColors resolve
        // the color from the toolbar theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyTextColor);
    }
    /**
     * Start a service to expand the playlist.
     */
    private void expandPlaylist() {
        // Puts a builder-made playlist with folder, modes and id into the manager's static slot
        // before starting it. It then passes the resource arrays and the file name, and asks for a
        // save after expanding. The spinner shown here is hidden by the PLAYLIST_EXPANDED or
        // ERROR_EXPANDING broadcast.
        Intent intent = new Intent(
                "com.elnovan.melbourne.Radio177056.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio177056_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177056/radio_playlist_629043_504518_177056";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The shuffle mode comes from getPlaylistMode, so the user's current choice carries over
        // into the expanded list, while repeat starts OFF until the receiver copies the old mode
        // back.
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio177056_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177056_track_files);
        intent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177056_track_titles);
        intent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177056_track_descriptions);
        intent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177056_track_types);
        intent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
                "Radio177056_playlist.json");

        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist, unlike the PLAYLIST_LOADED handler.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);   // Start it

        this.showRefreshAction();
    }
    
    //region Private Methods

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared at once so onSaveInstanceState no longer records a pending fetch. The dialog
        // work is posted to the handler so it runs on the handler's thread.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    Radio177056.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String scText = "";
                    // StreamInfo.empty() is compared by identity and marks "no info". In that case
                    // only the item title and description are shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String NEWLINE = System.getProperty("line.separator");
                        String title = info.getSongTitle();

                        // Example: item title "Station" and song title "Tune" give "Station", a
                        // blank line, then "Tune". An empty song title leaves just the item title.
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + NEWLINE + NEWLINE +
                                    title;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds one line each for status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, in that order.
                        StringBuilder stringBuilder = new StringBuilder();

                        // A non-zero status counts as online.
                        stringBuilder.append(getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        stringBuilder.append(NEWLINE);
                        stringBuilder.append(getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners));
                        stringBuilder.append(NEWLINE);
                        stringBuilder.append(getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners));
                        stringBuilder.append(NEWLINE);
                        stringBuilder.append(getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners));
                        stringBuilder.append(NEWLINE);
                        stringBuilder.append(getString(
                                R.string.metadata_bitrate,
                                info.bitrate));
                        scText = stringBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those sections and shows only title, stream stats and description.
                    trackInfoShoutcast = scText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens the description scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio177056.this.showDialog(DIALOG_TRACK_INFO);
                    Radio177056.this.isNewBadHtml(item.uri);

                }
            });
        }
    }

    /**
     * Set the shuffle mode.
     *
     * @param mode The mode to set.
     * @param message A message to show.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is applied to the activity's playlist, to the service's playlist (which may be
        // the same object), and to the "PLAYLIST_MODE" preference. commit writes synchronously.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        SharedPreferences.Editor editor;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu items pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
     * preference key is "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        SharedPreferences.Editor editor;
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Show a message dialog.
     *
     * @param message The message to show.
     * @param posHandler A handler for the dialog buttons.
     * @param cancelHandler A handler for cancelling the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener posHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // OK and Cancel share posHandler, which tells them apart by the button id. The cancel
        // listener covers back-press and outside taps, which do not reach the click handler.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, posHandler)
                .setNegativeButton(android.R.string.cancel, posHandler)
                .setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Set whether the play / pause buttons are visible and others gone based on whether
     * the audio service is playing.
     *
     * @param isPlaying True if the service is playing, false otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service only counts as playing here if it is on this playlist, so while it
        // plays another list this screen offers Play. When both views exist, exactly one of play
        // and pause is visible.
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist();

        // Buttons are looked up lazily because the controls are inflated from a ViewStub in
        // onCreate.
        if (this.playButton == null)
            this.playButton = (ImageButton)this.findViewById(R.id.play);

        if (this.playButton != null) {
            if (isPlaying)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);

        if (this.pauseButton != null) {
            if (isPlaying)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null URI that differs from the last failed one. With lastBadHtml null,
        // any non-null URI counts as new; a null URI never does.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Request permission to call Settings.System.canWrite from the user. If they
     * approve this request, we will be able to make changes to the following
     * settings.System values:
     * <br/>1. RINGTONE
     * <br/>2. NOTIFICATION_SOUND
     * <br/>3. ALARM_ALERT
     *
     * @param type The type of ringtone to be set.
     * @param position The position in the list of the file to be set as ringtone of the
     *                 given type.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // The target is stored before the dialog because the system settings screen returns
        // through onActivityResult, which needs it to carry on.
        this.pendingType = type;
        this.pendingPosition = position;

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio177056.this.pendingType = -1;
                        Radio177056.this.pendingPosition = -1;
                    }
                };

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                                // Request code 50 is the value onActivityResult checks. The
                                // screen's result code is not used; canWriteSettings is asked
                                // again instead.
                                Radio177056.this.startActivityForResult(
                                        intent,
                                        50);
                                break;
                            default:
                                Radio177056.this.pendingType = -1;
                                Radio177056.this.pendingPosition = -1;
                                break;
                        }
                    }
                };

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    /**
     * Make the service's playlist follow the given playlist, keeping the position of the
     * item the service is playing.
     *
     * @param newPlaylist The playlist to give to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist is
        // simply given the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist startingPlaylist = this.audioService.getPlaylist();
            if (startingPlaylist != null) {
                Playlist.prepare();
                // Callers assign this.playlist to the new playlist first, so this compares the
                // service's list with the new one. When they are equal, the index search and the
                // early return are skipped.
                if (!startingPlaylist.equals((Object) this.playlist)) {
                    // A service on an unrelated playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!startingPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Try to get the item that was played.
                    int pos = startingPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item.
                    // For example, if index 2 and the current item are the same, pos stays 2.
                    // Otherwise the current item is looked up in the new list, first as an item
                    // and then by URI, and -1 means not found.
                    if (pos == -1 ||
                            !AudioItem.areSame(
                                    startingPlaylist.getItem(pos),
                                    this.audioService.getCurrentItem())) {
                        AudioItem checkItem = this.audioService.getCurrentItem();
                        if (checkItem != null) {
                            // See if the current item appears in the new playlist.
                            pos = newPlaylist.indexOf(checkItem);
                            if (pos == -1) {
                                // The item was not found. Try again based on the track path only.
                                pos = newPlaylist.indexOfUri(checkItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    // An invalid or -1 position leaves the new playlist's own current index
                    // unchanged. The service's playback state is then copied onto it before the
                    // handoff.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Set the current state
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Add a short message to the toast control.
     *
     * @param message The message.
     */
    private void showToast(String message) {
        // A single Toast is reused, so rapid messages replace its text instead of queueing one
        // after another. Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Apply the current theme color to the main UI.
     *
     */
    private void applyThemeColors(int bodyTextColor) {
        // -1 means no body color was given, so the text color comes from a context themed with the
        // toolbar_theme attribute; a resId of 0 keeps the previous color.
        if (bodyTextColor == -1) {
            int resId = ThemeUtils.resolveAttr(
                    this,
                    R.attr.toolbar_theme);
            if (resId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.themeColor = bodyTextColor;
        }

        // The accent color defaults to the theme color and is then resolved from the same themed
        // context.
        this.accentColor = this.themeColor;
        int resId = ThemeUtils.resolveAttr(
                this,
                R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, resId),
                    this.themeColor);
        }


        // SRC_IN keeps each icon's shape but replaces its pixels with themeColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.themeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.themeColor);
        imageView = (ImageView)this.findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    private void setSoundWithPermission(int type, int position) {
        // Storing the target first lets the rationale dialog and onRequestPermissionsResult finish
        // the job later. Flow: if storage write permission is missing, either explain and ask, or
        // ask directly with type as the request code. If it is granted, the sound is set now.
        this.pendingType = type;
        this.pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when Android says an explanation is due.
            // Otherwise the system prompt is requested directly below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener ocl =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    // The request code is pendingType, which was set to type
                                    // above, so the result maps back to the right kind of sound.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request a permission.
                                        ActivityCompat.requestPermissions(
                                                Radio177056.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio177056.this.pendingType);
                                        break;
                                    default:
                                        Radio177056.this.pendingType = -1;
                                        Radio177056.this.pendingPosition = -1;
                                }
                            }
                        };
                DialogInterface.OnCancelListener occl =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio177056.this.pendingType = -1;
                                Radio177056.this.pendingPosition = -1;
                            }
                        };
                // Both the negative button and cancel clear the pending target, so a declined
                // rationale leaves nothing behind.
                this.showConfirmDialog(message, ocl, occl);
            } else {
                // Request a permission. This is done to match the value of pendingType.
                // There are three possible values:
                // SET_SOUND_RINGTONE_PERMISSION_REQUEST
                // SET_SOUND_NOTIFICATION_PERMISSION_REQUEST
                // SET_SOUND_ALARM_PERMISSION_REQUEST
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // The return value of requestPermissions will be handled by
                // onRequestPermissionsResult.
            }
        } else {
            // Write permission has already been granted. Change the sound.
            switch (type) {
                // The type is one of the three request codes and is mapped to a RingtoneManager
                // type. Any other value sets nothing, but the pending target is still cleared
                // below.
                case Radio177056.SET_SOUND_RINGTONE_PERMISSION_REQUEST:
                    this.startSetSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Radio177056.SET_SOUND_NOTIFICATION_PERMISSION_REQUEST:
                    this.startSetSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Radio177056.SET_SOUND_ALARM_PERMISSION_REQUEST:
                    this.startSetSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Start a service to set the alarm sound to the indicated file.
     *
     * @param position Index of the file in the track list.
     * @param type Type of sound. Must be one of the following:
     *             RingtoneManager.TYPE_RINGTONE
     *             RingtoneManager.TYPE_NOTIFICATION
     *             RingtoneManager.TYPE_ALARM
     */
    private void startSetSound(int position, int type) {
        // Each check that fails shows its own long toast: storage not mounted, no playlist,
        // invalid index or null item, or a live stream. Only a non-stream item reaches
        // SetRingtoneService, together with the playlist folder and the sound type.
        if (Radio177056.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An index outside the playlist leaves item null and leads to the
                // could-not-get-item toast.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast toast = Toast.makeText(
                                this,
                                this.getString(
                                        R.string.unable_to_set_live_stream,
                                        this.getSoundTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Modification of Ringtone requires phone service.
                        // If the device has no phone service, let the user know.
                        if (this.hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Non-ringtone types do not need phone service. The service reports
                            // back through the ringtone-set or ringtone-error broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra(
                                    "com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(
                    this,
                    this.getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }
    /**
     * Write info to the time text view.
     *
     * @param text Text to write.
     */
    private void setTimeText(String text) {
        // The view is looked up lazily, and the text is dropped if the view does not exist yet.
        if (this.timeCurrentView == null)
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(text);
    }

    /**
     * Start playing the indicated track.
     *
     * @param position The zero-based index of the track.
     */
    private void playTrack(int position) {
        // The index is set on the playlist before the service gets it. The item itself is read
        // from the adapter, so a missing adapter or item means nothing is played.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(position);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            // startService with the PLAY action and TRACK_INDEX keeps the service running beyond
            // the binding and tells it which track to play.
            Intent intent = new Intent(
                    this.audioService.getPlayAction(),
                    null, this,
                    this.audioService.getClass());
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the new title, because it
            // only sets the title while that view is null.
            this.trackTitleView = null;
            // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes
            // the UI. Otherwise the UI is refreshed now.
            if (this.serviceBound == false) {
                this.bindRequested = true;
                this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even without a view, so it survives into onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Setup the list based on the current values in the playlist member.
     *
     */
    private void setupList() {
        // The first call creates the adapter with this activity as its item click and context menu
        // listener. Later calls only swap the playlist. The saved scroll position is restored in
        // both cases.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            int templateId = R.layout.audio_list_row_radio177056;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, templateId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Without a service nothing is auto-played here, and both requests stay set for
        // onServiceConnected to consume. The rule matches that handler: play only if the service
        // is stopped, or paused on another list.
        if (this.playlist != null && this.audioService != null) {
            boolean playing;

            // Is there a request to play a specific track?
            if (this.autoPlayTrack >= 0) {
                // A specific track requested by the launch intent wins over plain auto-play, and
                // the later clearing of autoPlayOnStart stops track 0 from being played next.
                playing = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayOnStart) {
                playing = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                    this.playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to clear.
                return;
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Get a private SharedPreferences object for this activity
     *
     * @return The SharedPreferences object for the activity.
     */
    private SharedPreferences getPrefs() {
        // A shared preferences file for the shuffle and repeat modes. This is separate from
        // getPreferences, the activity's own file used for the list position.
        return this.getSharedPreferences(
                "com.elnovan.melbourne.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Get the playlist mode to be used.
     *
     * @return The playlist mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence: the activity playlist's mode, then the service's mode, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return  result;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Restore the previous list position.
     *
     */
    private void restoreListPosition() {
        // Defaults to position 0, the top of the list, when nothing was saved.
        SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
        if (activityPrefs != null) {
            int listPosition = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
    }

    /**
     * Save the current list position.
     *
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when no row is fully visible or the list is empty, is
            // stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor;

                editor = activityPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // The playback state name and current index are stored beside the scroll
                        // position in the same activity preferences.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private boolean isPlayingCurrentPlaylist() {
        // The guard used before trusting service events and buttons: true only when both exist and
        // the service's playlist matches this one.
        return
                this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.matches(audioService.getPlaylist());
    }

    /**
     * If the access permission is needed for the given OS, ask Android OS if permission
     * has been given to the application to modify ringtone settings.
     * For Android OS prior to version 6.0 (API 23), this method always grants
     * permission.
     *
     * Modifying ringtone settings is needed in order to implement the features to set
     * the ringtone, the notification sound, and the alarm sound.
     *
     * @return True if permission is granted to modify ringtone settings. False otherwise.
     */
    private boolean canWriteSettings() {
        boolean result = true;   // Until proven otherwise

        // Before API 23 there is no write-settings check, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Determine whether this device has access to phone service
     *
     * @return true if the device has phone service
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
        // counts as none.
        boolean result = true;  // assume until proven otherwise
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks if external storage is available for read and write.
     *
     * @return true if the external storage is available or false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result;
        String extStorage;

        extStorage = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; for example, MEDIA_MOUNTED_READ_ONLY gives false.
        result = Environment.MEDIA_MOUNTED.equals(extStorage);
        return result;
    }

    /**
     * Display a refresh action item in the app bar.
     *
     */
    private void showRefreshAction() {
        // Swaps in the progress layout as the refresh item's action view. Before the menu exists
        // it only sets the flag that onCreateOptionsMenu checks.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Remove the refresh action item from the app bar.
     *
     */
    private void hideRefreshAction() {
        // Restores the plain refresh item and cancels any deferred spinner request.
        if (this.refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        this.startProgressWhenReady = false;
    }

    /**
     * Update the UI controls based on the current state of the audio service.
     *
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service is on this playlist, so another list's playback never
        // shows here.
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is set only while the view cache is empty; playTrack and onStop clear
                // it to force a refresh.
                if (this.trackTitleView == null)
                    this.setTrackTitle(this.audioService.getCurrentTitle());
                int pos = this.audioService.getPosition();
                // The positions are all in milliseconds
                if (pos != -1) {
                    this.setTimeText(TimeFormatter.format(pos));
                } else {
                    this.setTimeText("0:00");
                }
                // The updater is started only while playing. Repeated calls each post another run.
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null)
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000 /* 1 second */);
                }
            } else {
                this.setTimeText("0:00");
            }
            // Pause shows while playing, Play otherwise.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Start a service to save the playlist on a file.
     *
     */
    private void savePlaylist() {
        // The playlist is handed over through the manager's static slot before the SAVE intent is
        // sent, and the manager writes it to "Radio177056_playlist.json".
        Intent intent = new Intent(
                "com.elnovan.melbourne.Radio177056.PlaylistManager.action.SAVE",
                null,
                this,
                Radio177056_PlaylistManager.class);
        intent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
                "Radio177056_playlist.json");
        Radio177056_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }
    //endregion

    //region View.OnClickListener

    /**
     * Listen for click events
     *
     * @param view The view that's been clicked
     */
    @Override
    public void onClick(View view) {
        int viewId;

        if (view != null) {
            viewId = view.getId();
            // Play gives the service this playlist and asks it to play the current index, or 0
            // when there is no playlist, with player type 3.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(
                            this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra(
                            "com.elnovan.melbourne.extra.PLAYER_TYPE",
                            3);
                    startService(intent);

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();

                }
            } else if (viewId == R.id.pause) {
                // Pause and Stop go to the service whatever playlist it holds, unlike Prev and
                // Next.
                if (this.audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getPauseAction(), null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getStopAction(), null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this list, it moves to the previous track itself.
                // Otherwise only the local index moves, and the list is redrawn so its highlight
                // follows.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getPreviousAction(), null,
                            this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getNextAction(), null,
                            this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        // Same as Prev, but the local playlist advances with reason MANUAL.
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE; any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.playlist != null ?
                        this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
                // counts as OFF, so the first tap sets ONE_TRACK on the service and in the
                // preferences.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(
                                mode,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(
                                mode,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(
                                mode,
                                this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //endregion

    //region AndromoActivity implementation

    /**
     * Listen for context menu events.
     *
     * @param item The MenuItem for which an event was fired.
     * @return Boolean.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;

        // The item id carries the track position, as onCreateItemContextMenu adds every entry with the
        // position as its item id. The group id selects the action.
        final int position = item.getItemId();
        // An item id of -1 carries no track, so it goes to the superclass.
        if (position != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                case Radio177056.RINGTONE_CONTEXT_MENU_ID:
                    if (this.ringtoneEnabled) {
                        // If settings can already be written, go on to the storage permission
                        // step. Otherwise the system write-settings screen comes first, and
                        // onActivityResult resumes with the stored target.
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(
                                    Radio177056.SET_SOUND_RINGTONE_PERMISSION_REQUEST,
                                    position);
                        } else {
                            this.requestWriteSettingsPermission(
                                    Radio177056.SET_SOUND_RINGTONE_PERMISSION_REQUEST,
                                    position);
                        }
                    }
                    break;
                case Radio177056.NOTIFICATION_CONTEXT_MENU_ID:
                    if (this.notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(
                                    Radio177056.SET_SOUND_NOTIFICATION_PERMISSION_REQUEST,
                                    position);
                        } else {
                            this.requestWriteSettingsPermission(
                                    Radio177056.SET_SOUND_NOTIFICATION_PERMISSION_REQUEST,
                                    position);
                        }
                    }
                    break;
                case Radio177056.ALARM_CONTEXT_MENU_ID:
                    if (this.alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(
                                    Radio177056.SET_SOUND_ALARM_PERMISSION_REQUEST,
                                    position);
                        } else {
                            this.requestWriteSettingsPermission(
                                    Radio177056.SET_SOUND_ALARM_PERMISSION_REQUEST,
                                    position);
                        }
                    }
                    break;
                case Radio177056.SHARE_CONTEXT_MENU_ID:
                    if (this.shareEnabled) {
                        // Builds the share text for the chosen row. An empty result falls back to
                        // the generic listening text with the station name, and ACTION_SEND opens
                        // the system share sheet.
                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(position);
                            if (item1 != null) {
                                String text = buildListeningText(item1);

                                if (text.length() == 0) {
                                    text = this.getString(
                                            R.string.listening_to,
                                            StationNames.getName(this, this.defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Adds a downloadable, non-stream item to the cache and arranges for it to play
                // when the download finishes. Stream or non-downloadable items are skipped without
                // a message.
                case Radio177056.ADD_TO_CACHE_CONTEXT_MENU_ID:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isDownloadable()) {
                                if (!item1.type.isStream()) {
                                    Intent playIntent = null;
                                    // The play intent targets this row's index in this playlist
                                    // and is tagged with the playlist id, the manager's prefs name
                                    // and the title, so the service can find the track again.
                                    int podcastPosition = position;
                                    // Get a unique index for the items
                                    int index = IdGenerator.next();
                                    // A unique request code from IdGenerator keeps this
                                    // PendingIntent distinct from earlier ones, since
                                    // PendingIntent matching ignores extras.
                                    Playlist podcastPlaylist = this.playlist;
                                    String title = item1.title;
                                    // Create a pending intent to start the service to
                                    // play the downloaded file.

                                    playIntent = new Intent(
                                            "com.elnovan.melbourne.audio.action.PLAY",
                                            null, this,
                                            AudioService.class);
                                    playIntent.putExtra(
                                            "com.elnovan.melbourne.extra.TRACK_INDEX",
                                            podcastPosition);
                                    playIntent.putExtra(
                                            "com.elnovan.melbourne.extra.PLAYER_TYPE",
                                            3);
                                    if (podcastPlaylist != null) {
                                        playIntent.putExtra(
                                                "com.elnovan.melbourne.extra.PLAYLIST_ID",
                                                podcastPlaylist.id);
                                    }
                                    playIntent.putExtra(
                                            "com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio177056_PlaylistManager.getPrefsName());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra(
                                                "com.elnovan.melbourne.extra.TITLE",
                                                title);
                                    }

                                    // Add an extra to the intent to load the playlist
                                    // if the service is not running when it launches.
                                    Intent loadIntent = Radio177056_PlaylistManager
                                            .loadIntent(
                                                    this,
                                                    "Radio177056_playlist.json");
                                    // A nested PendingIntent lets the service load
                                    // "Radio177056_playlist.json" if it starts without the
                                    // playlist in memory. It gets its own unique request code.
                                    playIntent.putExtra(
                                            "com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(
                                                    this,
                                                    IdGenerator.next(),
                                                    loadIntent,
                                                    PendingIntent.FLAG_IMMUTABLE));

                                    // Create the pending intent.
                                    PendingIntent pendingIntent = PendingIntent.getService(
                                            this,
                                            index,
                                            playIntent,
                                            PendingIntent.FLAG_IMMUTABLE);
                                    // The download goes to the bound service directly. Without the
                                    // binding it is sent as a DOWNLOAD intent with AUTOPLAY true
                                    // and the play intent attached.
                                    if (pendingIntent != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(
                                                    item1.uri,
                                                    false,
                                                    true,
                                                    pendingIntent);
                                        } else {
                                            intent = new Intent(
                                                    "com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra(
                                                    "com.elnovan.melbourne.extra.FROM_URI",
                                                    item1.uri);
                                            intent.putExtra(
                                                    "com.elnovan.melbourne.extra.AUTOPLAY",
                                                    true);
                                            intent.putExtra(
                                                    "com.elnovan.melbourne.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            this.startService(intent);
                                        }
                                        getAnalyticsEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Like add-to-cache but with no play intent: AUTOPLAY false on the intent path and
                // downloadDefault on the bound path.
                case Radio177056.DOWNLOAD_AND_SAVE_CONTEXT_MENU_ID:
                    if (this.playlist != null) {
                        final AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isDownloadable()) {
                                if (!item1.type.isStream()) {
                                    if (this.audioCacheService == null) {
                                        // The service is not bound, but we can use an
                                        // intent to download anyway.
                                        intent = new Intent(
                                                "com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "com.elnovan.melbourne.extra.FROM_URI",
                                                item1.uri);
                                        intent.putExtra(
                                                "com.elnovan.melbourne.extra.AUTOPLAY",
                                                false);
                                        this.startService(intent);
                                    } else {
                                        this.audioCacheService.downloadDefault(item1.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Only with the cache service bound; there is no intent fallback for cancelling.
                case Radio177056.REMOVE_FROM_CACHE_CONTEXT_MENU_ID:
                    if (this.playlist != null) {
                        if (this.audioCacheService != null) {
                            AudioItem item1 = this.playlist.getItem(position);
                            if (item1 != null) {
                                this.audioCacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;
                // Both play entries start the row through playTrack, the same path as a plain row
                // tap.
                case Radio177056.PLAY_FROM_CACHE_CONTEXT_MENU_ID:
                case Radio177056.PLAY_CONTEXT_MENU_ID:
                    this.playTrack(position);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case Radio177056.PAUSE_CONTEXT_MENU_ID:
                    // Pause and Stop act only when the row is the current item of the playlist the
                    // service is on; any other row is ignored.
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(
                                    this.audioService.getPauseAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case Radio177056.STOP_CONTEXT_MENU_ID:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // For the current item, the player is reset and the stored progress set to 0. For
                // any other row, only the stored progress is reset, and only if the cache service
                // is bound. The list is redrawn only when something changed.
                case Radio177056.CLEAR_PROGRESS_CONTEXT_MENU_ID:
                    if (this.audioService != null && this.playlist != null) {
                        boolean redraw = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayer();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(
                                        this.playlist.getUri(position),
                                        0);
                            }
                            redraw = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.updateProgress(
                                        this.playlist.getUri(position),
                                        0);
                                redraw = true;
                            }
                        }
                        if (redraw) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case Radio177056.DELETE_CONTEXT_MENU_ID:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            // Deletes the cached file, by intent when the cache service is not
                            // bound.
                            if (this.audioCacheService == null) {
                                // The service is not bound, but we can use an
                                // intent to delete the file anyway.
                                intent = new Intent(
                                        "com.elnovan.melbourne.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.elnovan.melbourne.extra.FROM_URI",
                                        item1.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.deleteCachedFile(item1.uri);
                            }
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // fetch for it.
                case Radio177056.TRACK_INFO_CONTEXT_MENU_ID:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            this.trackInfoItem = item1;
                            this.showDialog(Radio177056.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Listen for track click events.
     *
     * @param position Position of the track.
     */
    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Create the context menu appropriate to the selected item.
     *
     * @param menu The menu to be populated.
     * @param position The position of the track for which to populate the menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index. Each uses the row position as its item id and
        // its action's group id. Track info needs a non-null item, and the ringtone entry also
        // needs phone service.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                int id;
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                            Radio177056.TRACK_INFO_CONTEXT_MENU_ID,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled) {
                    // Modification of Ringtone requires phone service.
                    if (this.hasPhoneService()) {
                        id = Radio177056.RINGTONE_CONTEXT_MENU_ID;
                        menu.add(id, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (this.notificationSoundEnabled) {
                    id = Radio177056.NOTIFICATION_CONTEXT_MENU_ID;
                    menu.add(id, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmSoundEnabled) {
                    id = Radio177056.ALARM_CONTEXT_MENU_ID;
                    menu.add(id, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    id = Radio177056.SHARE_CONTEXT_MENU_ID;
                    menu.add(id, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio177056_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Radio";

        return result;
    }

    /**
     * Get an indicator of whether the activity should set the color of the custom window
     * depending on the components of the title.
     *
     * @return Always false for this activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get a flag indicating whether a parent was declared and can be
     * reached from this activity.
     *
     * @return True if the parent exists and can be reached, false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker with the "material" key.
        return Radio177056.parentChecker.isReachable(this, "material");
    }

    /**
     *
     * Get an indicator whether this activity is a detail activity or not.
     *
     * @return Boolean result, default is false.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Get the parent class names.
     *
     * @return The class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from the activity_000_classes resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set the layout of the activity.
     *
     */
    @Override
    protected void setContentView() {
        // Sets the audio_main layout; its music_controls ViewStub is filled in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Indicates whether the toolbar should be visible.
     *
     * @return A boolean result.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Notify the activity when the user leaves the application.
     *
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    //endregion

    //region Event Handling
    //region Activity Methods
    /**
     * Handle the result of the write settings permission screen.
     *
     * @param requestCode Code identifying the request
     * @param resultCode Result code
     * @param data Result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 from the write-settings screen is handled here. If writing is now
        // allowed and a target is pending, the storage permission step runs. Otherwise the target
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingPosition != -1) {
                    this.setSoundWithPermission(this.pendingType, this.pendingPosition);
                }
            } else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Create the activity.
     *
     *
     * @param savedInstanceState Saved state information or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order: base setup and views, restore saved fields, read the launch intent, then load,
        // build or wait for the playlist, and finally apply volume stream, ad and theme.
        boolean autoPlay = false;
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio177056_activity_title);
        // The music_controls stub is replaced with radio_controls. setInflatedId(-1) leaves the
        // inflated root with the id from its own layout, and the stub is hidden if nothing is
        // inflated.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The inflated controls must exist before these lookups; all three buttons route clicks to
        // onClick.
        if (this.playButton == null)
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        if (this.stopButton == null)
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);
        // The recycler view must be in the layout, because it is used without a null check. It
        // gets a vertical LinearLayoutManager whose position is saved and restored through
        // preferences.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = StationNames.getDefaultId(this);
        }

        // Restore saved state
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track-info dialog that was open also counts as "getting info", which later chooses
            // maxAge 0.
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the progress dialog comes back and onPrepareDialog
            // fetches again.
            if (this.trackInfoItem != null)
                gettingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title shown before recreation is put back at once.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // "AutoPlayTrack" names a track to start, and -1 means none. A true "fromNotification"
        // suppresses plain auto-play, so autoPlayOnStart ends up true only for a fresh creation
        // that did not come from a notification.
        Intent intent = this.getIntent();
        if (intent != null) {
            // Start playing a specific track?
            this.autoPlayTrack= intent.getIntExtra("AutoPlayTrack",-1);

            // Start from a notification?
            autoPlay = intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }
        // Should we start playing on start?
        this.autoPlayOnStart = savedInstanceState == null && !autoPlay;

        // While the manager is not loading, an expandable list is loaded in the background (accepted if at
        // most one day old, 24*60*60000 = 86,400,000 ms). A fixed list is built at once from the
        // resource arrays.
        if (!Radio177056_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio177056_track_types, R.array.Radio177056_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;       // refresh action needed
                // The expandable list is loaded in the background and shown when PLAYLIST_LOADED
                // arrives; refreshNeeded keeps the refresh item in the menu.
                long maxAge = 0;
                if (!this.showingTrackInfo && !gettingTrackInfo)
                    maxAge = 24 * 60 * 60000;
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built right away from the four resource arrays and shown through
                // setupList, which can also auto-play if the service is already bound.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177056/radio_playlist_629043_504518_177056";
                builder = builder.withResources(
                        this,
                        R.array.Radio177056_track_files,
                        R.array.Radio177056_track_titles,
                        R.array.Radio177056_track_descriptions,
                        R.array.Radio177056_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.setupList();
            }
        } else {
            // The manager is still busy, so the playlist will arrive by broadcast. Expandability
            // is worked out only on a fresh creation; after recreation the restored value stands.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177056_track_types,
                        R.array.Radio177056_track_files);
                this.refreshNeeded = playlistExpandable;
            }
            // During expansion the spinner is shown, or deferred until the menu exists.
            if (Radio177056_PlaylistManager.isExpanding(this)) {
                // The manager is expanding the playlist, so
                // display the refresh action progress
                this.showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();
        // -1 resolves the text color from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Create the activity options menu.
     *
     * @param menu The menu to populate.
     * @return True if successful, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;  // until proven otherwise

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With share in the menu, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (this.shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int id = R.drawable.ic_share_black_24dp;
                    item.setIcon(id);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a spinner requested earlier is started
        // now that the item exists.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                this.showRefreshAction();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass finishes the menu with the same inflater and false as its third argument.
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Respond to the user selecting menu items in the options menu or the
     * action bar.
     *
     * @param item The MenuItem that was selected.
     * @return A boolean result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean result = true;  // assume until proven otherwise
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expansion, so setupList can restore it when
                // the expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Build the sharing text. Get the text for the currently playing item or
                // URL first.
                String text = "";
                // The service's current track is preferred, and a title equal to the no_track
                // string is skipped. Example: title "Tune" on a remote item gives the listening
                // text for "Tune", a space, then the item's URI. With no track, the playlist's
                // current item goes through buildListeningText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title;
                    title = this.audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    // Get the URL if there is one.
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    text = buildListeningText(audioItem);
                }
                // If there's no text, default to something generic.
                if (text.length() == 0) {
                    // An empty text falls back to the generic listening text with the station
                    // name.
                    text = this.getString(R.string.listening_to, StationNames.getName(this, this.defaultColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                result=true;
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            // The shuffle items apply the mode and then return false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                result = false;
                break;
            // The repeat items are handled only with a playlist; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        // Did we handle the selection ourselves?
        if (result == false)
            // No, let the parent handle it
            result = super.onOptionsItemSelected(item);
        // Unhandled items, and the shuffle items, reach super.onOptionsItemSelected.
        return result;
    }

    /**
     * Create the track info dialogs.
     *
     * @param  id The ID of the dialog.
     *
     * @return A new dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. Their contents are filled or their work started in
        // onPrepareDialog, which runs on every showDialog.
        final Dialog result;

        final Radio177056 activity = this;

        switch (id) {
            case Radio177056.DIALOG_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in infoView so onPrepareDialog and onSaveInstanceState
                // can reach its fields.
                this.infoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                result = dialogBuilder
                        .setView(this.infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        // Both dismiss paths clear showingTrackInfo, so a later
                                        // recreation does not think the dialog is still open.
                                        Radio177056.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Radio177056.this.showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case Radio177056.DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while the info task runs.
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                result = progressDialog;
                progressDialog.setMessage(activity.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running task and forgets the item.
                                // removeDialog drops the managed dialog so the next showDialog
                                // creates a fresh one. With no task running, the cancel does
                                // nothing extra.
                                if (activity.infoTask != null) {
                                    activity.infoTask.cancel(true);
                                    activity.infoTask = null;
                                    activity.trackInfoItem = null;
                                    activity.removeDialog(Radio177056.DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Release resources when activity is destroyed.
     *
     */
    @Override
    public void onDestroy() {
        // The info task is cancelled and the item and service reference dropped, so no late
        // callback acts on this activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { return super.onPrepareOptionsMenu(menu); }

    /**
     * Save the list position when the activity is paused.
     *
     */
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so returning to the screen scrolls back to
        // it.
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * Called prior to showing a dialog, to set its fields
     *
     * @param id     Id of dialog
     * @param dialog The dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while info is meant to be showing and the view exists. Each
                // section's heading, line and text are shown for a non-empty value and hidden
                // otherwise.
                if (this.showingTrackInfo && this.infoView != null) {
                    TextView textView;
                    View sectionDivider;

                    // An empty or missing title falls back to the track_has_no_title string.
                    textView = (TextView) this.infoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    sectionDivider = this.infoView.findViewById(R.id.artist_heading);
                    View sectionLine = this.infoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.infoView.findViewById(
                            R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (sectionDivider != null)
                            sectionDivider.setVisibility(View.VISIBLE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionDivider != null)
                            sectionDivider.setVisibility(View.GONE);

                        if (sectionLine != null)
                            sectionLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    sectionDivider = this.infoView.findViewById(
                            R.id.album_heading);
                    sectionLine = this.infoView.findViewById(R.id.album_line);
                    textView = (TextView) this.infoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (sectionDivider != null)
                            sectionDivider.setVisibility(View.VISIBLE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionDivider != null)
                            sectionDivider.setVisibility(View.GONE);

                        if (sectionLine != null)
                            sectionLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    sectionDivider = this.infoView.findViewById(R.id.year_heading);
                    sectionLine = this.infoView.findViewById(R.id.year_line);
                    textView = (TextView) this.infoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (sectionDivider != null)
                            sectionDivider.setVisibility(View.VISIBLE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionDivider != null)
                            sectionDivider.setVisibility(View.GONE);

                        if (sectionLine != null)
                            sectionLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    sectionDivider = this.infoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = this.infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (sectionDivider != null)
                            sectionDivider.setVisibility(View.VISIBLE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionDivider != null)
                            sectionDivider.setVisibility(View.GONE);

                        if (sectionLine != null)
                            sectionLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    sectionDivider = this.infoView.findViewById(R.id.description_heading);
                    sectionLine = this.infoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) this.infoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (sectionDivider != null)
                            sectionDivider.setVisibility(View.VISIBLE);
                        if (sectionLine != null)
                            sectionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll the text view to the proper position.
                            final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; the saved offset then puts the reader back where they
                                // were.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, Radio177056.this.trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (sectionDivider != null)
                            sectionDivider.setVisibility(View.GONE);

                        if (sectionLine != null)
                            sectionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Each time this dialog is prepared, a fetch starts for trackInfoItem, including after
            // recreation restored the item.
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {
                    final AudioItem item = this.trackInfoItem;
                    // Is this a live stream?
                    if (item.type.isStream()) {
                        // Has the URL changed since the error was recorded?
                        if (!this.isNewBadHtml(item.uri)) {
                            // No, give the error message again
                            this.showTrackInfo(item, StreamInfo.empty());
                        } else {
                            // Retrieve track info for remote stream.
                            this.trackInfoItem = item;
                            // A stream whose URI is not the last failed one is fetched remotely; a
                            // repeat of the failed URI skips the network and shows title and
                            // description only. The result is posted to the handler before it is
                            // shown.
                            RemoteTrackInfoTask.ResultListener callback = new RemoteTrackInfoTask.ResultListener() {
                                @Override
                                public void onResult(final StreamInfo info) {
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Radio177056.this.showTrackInfo(item, info);
                                                    }
                                                });
                                    }
                                }

                                // A page that came but can't be read is remembered, so it is not fetched again.
                                @Override
                                public void onError(final String uri, final int code) {
                                    // Any error code except -2 records the URI, so the next
                                    // request for it is not fetched again.
                                    if (code != -2) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            // The task is stored so cancelling the progress dialog or destroying
                            // the activity can cancel it.
                            this.infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    } else {
                        // Get the track info in a background task
                        // The callback will display the info and then dismiss this dialog.
                        this.trackInfoItem = item;
                        // For non-stream items, artist, album and year come from the file's tags
                        // and the stream stats section stays empty.
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    infoTask = null;
                                                    trackInfoItem = null;
                                                    Radio177056.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    trackInfoTitle = item.title;
                                                    // A null result yields empty artist, album and year,
                                                    // so only the title and description sections appear.
                                                    trackInfoArtist = info != null ? info.artist : "";
                                                    trackInfoAlbum = info != null ? info.album : "";
                                                    trackInfoYear = info != null ? info.year : "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    Radio177056.this.showDialog(DIALOG_TRACK_INFO);
                                                }
                                            });
                                }
                            }
                        };
                        // Asset tracks are read from the app's assets, and other items by URI
                        // through StreamTrackInfoTask.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            this.infoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                // Example: folder "F" and URI "a.mp3" give "F/a.mp3". A null or
                                // empty folder leaves the URI as it is.
                                String trackFolder = this.playlist != null ? this.playlist.folder : null;
                                if (trackFolder != null && !"".equals(trackFolder)) {
                                    filePath = trackFolder + "/" + filePath;
                                }
                                assetTask.execute(this.getAssets().openFd(filePath));
                            } catch (IOException ioEx) {
                                // An unreadable asset clears the pending fetch, then the posted
                                // runnable closes the progress dialog and shows title and
                                // description only.
                                ioEx.printStackTrace();
                                this.infoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    Radio177056.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    Radio177056.this.showTrackInfo(item, StreamInfo.empty());
                                                }
                                            });
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            this.infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the dialog is closed and an
                    // error toast shown.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio177056.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast toast = Toast.makeText(
                                                Radio177056.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                    }
                }
        }
    }

    /**
     * Respond to the result of an attempt to request one or more permissions
     * from the user.
     *
     * @param requestCode Code identifying the request
     * @param permissions String array of permissions requested
     * @param grantResults Grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // Each request code is a pendingType value. On a grant, the sound is set at
        // pendingPosition; a denial just drops the request. The pending target is cleared
        // afterwards in every case.
        switch (requestCode) {
            case Radio177056.SET_SOUND_RINGTONE_PERMISSION_REQUEST:
                // Write permission for ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Radio177056.SET_SOUND_NOTIFICATION_PERMISSION_REQUEST:
                // Write permission for notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Radio177056.SET_SOUND_ALARM_PERMISSION_REQUEST:
                // Write permission for alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Refresh the playlist when the user returns to the activity.
     *
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. EXPANDED expands again and SAVED reloads with a
        // one-day limit (86,400,000 ms); any other status leaves the list as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177056_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60000;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Restore the saved instance state.
     *
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Resume the activity.
     *
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called prior to the activity being destroyed on a configuration change
     * (such as rotation of the device).
     *
     * @return The saved state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the state in case the activity is backgrounded or otherwise
     * terminated.
     *
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the pending item, the last bad URI, the dialog flags and
        // the text, the spinner and refresh flags, expandability and the title.
        super.onSaveInstanceState(outState);

        // Remember whether track info dialog is showing
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored offset is kept.
        if (this.showingTrackInfo && this.infoView != null) {
            // Save the scroll position
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Store track info title. This should survive a config change.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        // The info window also retains some other info.
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Store refresh flag
        outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        // These let a recreated activity rebuild the menu and spinner without recomputing
        // expandability.
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Start the activity. This occurs when the user navigates to the activity
     * and also immediately after the activity is created.
     *
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is read again on each start, so a changed preference takes effect when
        // the user returns.
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to the player service if not already bound
        if (!this.serviceBound && !this.bindRequested) {
            // Binds with the START action and player type 3, marking the bind as requested so
            // later starts do not bind twice.
            this.bindRequested = true;
            Intent intent = new Intent(
                    "com.elnovan.melbourne.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The cache service is bound on each start while unbound, and its connection starts
            // the cache sync.
            this.bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }


        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, keeping registrations paired.
        if (this.audioServiceReceiver == null) {
            // Register a receiver to get notified when track is up etc.
            IntentFilter serviceIntentFilter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        serviceIntentFilter);
            }
        }
        // Listens for the ringtone-set and ringtone-error results of startSetSound.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.setRingtoneReceiver,
                        filter);
            }
        }
        // Listens for every manager outcome: loaded, not loaded, saved, expanded and error.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.Radio177056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.melbourne.Radio177056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.melbourne.Radio177056.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        this.playlistManagerReceiver,
                        filter);
            }
        }

        // Refresh the UI
        this.updatePlaybackUi();
    }

    /**
     * Stop the activity. The user has navigated away from the activity or it is
     * finishing.
     *
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is still loading or
        // expanding.
        if (this.playlistExpandable && !Radio177056_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding clears the flags so the next onStart binds again. bindRequested must be reset
        // too, or onStart would skip the audio bind.
        if (this.cacheBound) {
            this.unbindService(cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.serviceBound) {
            this.unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the title is set again and the seek bar looked up again
        // next time; the spinner is hidden because the menu may be rebuilt.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    //endregion
    //endregion
    //region Background Loader classes
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every field is read through it from the background thread.
         */
        Radio177056 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Brings cache records in line with the files on disk and the player's state, item by
         * item. It returns whether anything changed, and onPostExecute redraws the list only then.
         * The loop checks isCancelled each step, so onStop can stop it partway.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            AudioItem currentPlayerItem;
            boolean isCurrentPlaylist;

            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service is on another playlist, the empty item stands in for the
                    // current item, so no row counts as current.
                    isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentPlayerItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() matches no list item when the service is on another
                        // playlist.
                        currentPlayerItem = AudioItem.empty();
                    }
                    int n = this.activity.playlist.size();
                    for (int index = 0; !this.isCancelled() && index < n; index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.matches(currentPlayerItem);
                            if (this.activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                // A record marked downloaded whose file is missing is marked not
                                // downloaded. Because fileExists needs keepDownloads, turning the
                                // cache setting off marks every downloaded record as not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepDownloads &&
                                            this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File not saved. Check whether it needs to be deleted.
                                    boolean fileExists = keepDownloads &&
                                            this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // A DOWNLOADED state without the flag gets the flag if the
                                    // file is there, and is reset to NONE if not; either way this
                                    // counts as a change.
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(
                                                path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued, downloadable, non-stream item starts its download only
                                // when auto-download is enabled in the cache settings.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start the download (app preference)
                                    if (item.isDownloadable()) {
                                        if (!item.type.isStream()) {
                                            this.activity.audioCacheService.downloadDefault(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked playing or streaming for an item that
                                    // is no longer current is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        this.activity.audioCacheService.setItemStatus(
                                                path,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                // If the player is playing or paused on the item, confirm its status.
                                // This ensures that the UI correctly shows what action will
                                // happen when the user clicks the button.
                                if (this.activity.audioService.isPlaying()) {
                                    // The current item is marked STREAMING or PLAYING while
                                    // playing, PAUSED while paused, and counted as a change even
                                    // if the state was already right.
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(
                                                path,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(
                                                path,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(
                                            path,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. continue skips the
                    // change flag for records that needed no fix.
                    int n = this.activity.playlist.size();
                    for (int index = 0; !this.isCancelled() && index < n; index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            if (this.activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepDownloads &&
                                            this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists)
                                        this.activity.audioCacheService.setItemDownloaded(path, false);
                                    else
                                        continue;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File not saved. Check whether it needs to be deleted.
                                    boolean fileExists = keepDownloads &&
                                            this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(
                                                path,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else
                                    continue;

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                // Cache service not bound
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {

            // The result is the Boolean from doInBackground. A cancelled task does not touch the
            // list.
            Boolean changed = (Boolean) o;
            if (!this.isCancelled()) {
                // Update the list
                if (changed && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region Broadcast receiver
    /**
     * Receiver to handle notifications from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts from the audio service and update the UI accordingly.
         *
         * @param context Context.
         * @param intent Contains the intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is on another playlist, so this screen only
            // reflects its own list.
            if (!isPlayingCurrentPlaylist()) {
                // Not interested in events from a different playlist.
                return;
            }
            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                int playerType = intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // The state string must name a PlaybackState constant; valueOf throws for null or
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Paused shows Play and starts the blinking time text.
                    case Paused:
                        Radio177056.this.updatePlayPauseButtons(false);
                        if (Radio177056.this.blinker != null)
                            Radio177056.this.blinker.start();
                        break;
                    case Playing:
                        // Start the progress timer
                        Radio177056.this.updatePlaybackUi();
                        // Playing restarts the progress updater through updatePlaybackUi, shows
                        // Pause and stops any blinking.
                        Radio177056.this.updatePlayPauseButtons(true);
                        if (Radio177056.this.blinker != null && Radio177056.this.timeCurrentView != null) {
                            Radio177056.this.blinker.stop();
                            Radio177056.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the new title and resets the seek bar and time to zero.
                    case Preparing:
                        if (Radio177056.this.audioService != null)
                            Radio177056.this.setTrackTitle(Radio177056.this.audioService.getCurrentTitle());
                        Radio177056.this.updatePlayPauseButtons(true);
                        if (Radio177056.this.blinker != null && Radio177056.this.timeCurrentView != null) {
                            Radio177056.this.blinker.stop();
                            Radio177056.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio177056.this.seekBar != null) {
                            Radio177056.this.seekBar.setProgress(0);
                        }
                        Radio177056.this.setTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title, unless the title is the
                    // no_track text, which stays.
                    case Stopped:
                        if (Radio177056.this.seekBar == null)
                            Radio177056.this.seekBar = (SeekBar) Radio177056.this.findViewById(R.id.seekbar);
                        if (Radio177056.this.seekBar != null)
                            Radio177056.this.seekBar.setProgress(0);
                        Radio177056.this.setTimeText("0:00");
                        Radio177056.this.updatePlayPauseButtons(false);
                        if (Radio177056.this.blinker != null && Radio177056.this.timeCurrentView != null) {
                            Radio177056.this.blinker.stop();
                            Radio177056.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio177056.this.statusText != null &&
                                !Radio177056.this.statusText.equals(
                                            Radio177056.this.getString(
                                                            R.string.no_track))) {
                        Radio177056.this.setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows, so their play state marks stay current.
                RecyclerView.Adapter adapter = Radio177056.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in milliseconds and is formatted by TimeFormatter; the seek bar
                // is updated only when it exists.
                if (Radio177056.this.seekBar != null) {
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    Radio177056.this.seekBar.setProgress(position);
                    Radio177056.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    Radio177056.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the current title is not no_track; for example, a late
                // title after stop leaves the title empty.
                if (status == null || status.length() == 0) {
                        status = Radio177056.this.getString(
                                    R.string.no_track);
                    } else {
                        if (Radio177056.this.audioService != null &&
                                Radio177056.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                Radio177056.this.statusText != null &&
                                !Radio177056.this.statusText.equals(
                                            Radio177056.this.getString(
                                                            R.string.no_track))) {
                            status = "";
                        }
                    }
                    Radio177056.this.setTrackTitle(status);

            } else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message is ignored.
                String error = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio177056.this.setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Receiver to handle broadcasts the Set Ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts from the set ringtone service.
         *
         * @param context Context.
         * @param intent Contains the intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Receiver to handle notifications from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts from the playlist manager and update the UI accordingly.
         *
         * @param context Context.
         * @param intent Contains the intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.melbourne.Radio177056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service follows the new list only
                // if it has none or holds a list that matches the old one.
                boolean syncAudioServicePlaylist =
                        Radio177056.this.audioService != null &&
                        (Radio177056.this.audioService.getPlaylist() == null ||
                                 Radio177056.this.audioService.getPlaylist().matches(
                                         Radio177056.this.playlist));
                // Repeat and shuffle are taken from the old list and copied onto the loaded one,
                // so the user's choices survive a reload.
                Playlist.RepeatMode repeatMode = Radio177056.this.playlist != null ?
                        Radio177056.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio177056.this.getPlaylistMode();
                Playlist pl = Radio177056_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    Radio177056.this.playlist = pl;
                    Radio177056.this.playlist.repeatMode = repeatMode;
                    Radio177056.this.playlist.shuffleMode = shuffleMode;
                    // The service's list is synced first (keeping the item it plays), then the
                    // list view is set up, and the loaded list is saved back to its file.
                    Radio177056.this.syncServicePlaylist(Radio177056.this.playlist);
                    Radio177056.this.setupList();
                    Radio177056.this.savePlaylist();
                    if (syncAudioServicePlaylist) {
                        Radio177056.this.audioService.setPlaylist(Radio177056.this.playlist);
                        Radio177056.this.audioService.playerType = 3;
                    }
                    // The UI is refreshed, and a service paused on this list starts the blinker.
                    Radio177056.this.updatePlaybackUi();
                    if (Radio177056.this.audioService != null) {
                        if (Radio177056.this.isPlayingCurrentPlaylist()) {
                            if (Radio177056.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (Radio177056.this.blinker != null) {
                                    Radio177056.this.blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.elnovan.melbourne.Radio177056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.elnovan.melbourne.Radio177056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, minus the save because the manager already
                // saved after expanding. The spinner is hidden even when no playlist came back.
                boolean syncAudioServicePlaylist =
                        Radio177056.this.audioService != null &&
                                (Radio177056.this.audioService.getPlaylist() == null ||
                                        Radio177056.this.audioService.getPlaylist().matches(
                                                Radio177056.this.playlist));
                Playlist.RepeatMode repeatMode = Radio177056.this.playlist != null ?
                        Radio177056.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio177056.this.getPlaylistMode();
                Playlist pl = Radio177056_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    Radio177056.this.playlist = pl;
                    Radio177056.this.playlist.repeatMode = repeatMode;
                    Radio177056.this.playlist.shuffleMode = shuffleMode;
                    Radio177056.this.syncServicePlaylist(Radio177056.this.playlist);
                    Radio177056.this.setupList();
                    if (syncAudioServicePlaylist) {
                        Radio177056.this.audioService.setPlaylist(Radio177056.this.playlist);
                        Radio177056.this.audioService.playerType = 3;
                    }
                }
                Radio177056.this.hideRefreshAction();
            } else if ("com.elnovan.melbourne.Radio177056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.melbourne.Radio177056.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING is
                // acted on, by hiding the spinner.
                String statusText = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio177056.this.hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
    //endregion

}
