/*
 * Shows one radio station's playlist in a RecyclerView, plays it through a bound AudioService and
 * keeps AudioCacheService's download state for each track in step with the files on disk. onCreate
 * either builds the playlist directly from resource arrays or asks Radio177055_PlaylistManager to
 * load or expand it; that result arrives later through PlaylistManagerReceiver. onStart binds both
 * services and registers three local-broadcast receivers, and onStop saves the playlist when it is
 * expandable, unbinds and unregisters them. When the player binding completes, the UI and service
 * playlists are reconciled with matches() and any requested auto play starts. The fields playlist,
 * audioService and cacheService are shared by these callbacks and by CacheSyncTask, which reads
 * them on a background thread.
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
 * Radio Station 177055
 */
public class Radio177055 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Station shown in the share text when no track text can be built; -1 means unset, and
     * onCreate then replaces it with StationNames.getDefaultId.
     */
    int stationId = -1;
    // Request codes
    private int pendingRequestCode = -1;
    /**
     * Works with pendingRequestCode to carry a sound-setting request across the storage permission
     * prompt or the system write-settings screen. The code is 1, 2 or 3 (ringtone, notification,
     * alarm) and the type holds the playlist position of the chosen track. -1 in either field
     * means nothing is pending, and each dismissal or result path resets both.
     */
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the visible one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time labels; applyToolbarTheme
     * replaces it with the toolbar theme's text color or with the color passed from the swatch
     * callback.
     */
    private int themeColor = -536870913;
    /**
     * Starts from themeColor in applyToolbarTheme and is replaced by ThemeUtils.getAccentColor
     * only when the toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers and onStop uses it to
     * unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; playTrack binds only
     * while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart does not bind a second time while a connection
     * is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Gates the ringtone entry of the track context menu and its handler. Because the sound flags
     * start false and share starts true, and no code here assigns them, only Track info and Share
     * are offered by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and shown as an icon or
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * The visibility the next blinker tick gives the time label; each tick flips it.
     */
    private boolean blinkState = false;
    private CacheLoader cacheTracker;
    /**
     * Created with the activity on the main thread, so runnables posted to it from metadata-task
     * callbacks swap the dialogs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * URI of the last stream whose remote metadata lookup came back empty; hasNewHtml compares
     * against it so the same stream is not queried again. It is written from a task callback,
     * hence volatile, and survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
     * whichever of refreshList or onServiceConnected first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded; the
     * playlist then arrives via Radio177055_PlaylistManager, onStop saves it and onRestart may
     * reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of the first track once. onCreate sets it only for a fresh launch that did
     * not come from a notification; an explicit autoPlayTrack overrides and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Started by the cache connection; onStop cancels it before unbinding the cache service that
     * it reads.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, or null before the menu exists or when no refresh action
     * is wanted; showRefreshItem and hideRefreshItem put a progress view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can show it; kept in saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The UI's playlist. It may be swapped for the service's own instance when the two match, so
     * both then share the current index and modes.
     */
    private Playlist playlist;
    /**
     * True while the track-info dialog should be shown with the stored fields; the dialog's OK and
     * cancel handlers clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * This and the following track fields are filled just before showDialog(2) and read by
     * onPrepareDialog; they are saved in instance state so a recreated activity can redraw the
     * same dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose details are being fetched; non-null while progress dialog 3 is up. It is saved
     * as a Parcelable, and its presence after recreation makes onCreate force a fresh playlist
     * load.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by each result path.
     */
    TrackInfoTask metadataTask;
    /**
     * Last text given to setTrackTitle; saved and put back on the title label in onCreate.
     */
    private String statusText;
    /**
     * Layout inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; restored by a posted scrollTo and reset to 0 for
     * each new track.
     */
    int trackInfoScrollY;
    /**
     * Swatch color last applied to the music_controls background.
     */
    private int toolbarColor;
    /**
     * Connection to AudioService, bound from onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceReference; the connection only works when
            // the bound service hands back a ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder wraps the service in serviceReference; its get() result is checked
            // against null before the playlist logic below uses it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Update the UI if the service is already playing
            updatePlaybackUi();
            // A paused service on this playlist stops the time label blinking, which the broadcast
            // handlers start for the other states.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinker();
            }
            // If playlist is not loaded yet, we'll let PlaylistManagerReceiver
            // take care of the details. If it is loaded, then either the
            // service has a playlist or it doesn't. If it doesn't, we'll load
            // it here. If it does, and it is the same playlist, we'll switch
            // to the service's copy.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives the UI playlist, so the play
                // buttons control this station.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Assign UI playlist to service
                    audioService.setPlaylist(playlist);
                    // 3 is the player type this activity hands to the service everywhere,
                    // including the PLAYER_TYPE extra sent when binding.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Switch to service's playlist in UI
                    playlist = servicePlaylist;
                    // Set player mode to 'radio'
                    audioService.playerType = 3;
                    // Auto play is turned off on the service so that only the explicit playTrack
                    // calls below start playback.
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's instance so list rows show the
                    // service's current track and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Computed after the assignments above, so it is true whenever the service just
                // received or shared the UI playlist.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Is a track specified to play in activity intent?
                if (autoPlayTrack >= 0) {
                    // Yes, play it and don't worry about autoPlayPending.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not a track started, so a later reconnection does not
                    // replay it.
                    autoPlayTrack = -1;
                    autoPlayPending = false; // Override
                } else if (autoPlayPending) {
                    // Start fresh at 1st track
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        // Fresh launch without an explicit track: start from index 0 under the
                        // same stopped-or-foreign-pause rule.
                        playTrack(0);
                    }
                    autoPlayPending = false; // Done
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, bound from onStart whenever it is not yet bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared file is selected first, then the activity-specific file is handed to
            // mergeAndDelete, before any cache state is read.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio177055_cache.dat");
            // A new CacheSyncTask runs on each connection to reconcile cache entries with this
            // playlist.
            cacheSyncTask = new CacheSyncTask();
            // Set before execute because doInBackground dereferences activity immediately.
            cacheSyncTask.activity = Radio177055.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService itself is kept; cacheBound false makes the next onStart bind again.
            cacheTracker = null;
        }
    };
    /**
     * Each BlinkTimer tick flips the time label between visible and invisible; startBlinker and
     * stopBlinker control the timer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service for the position once a second while it plays and stops rescheduling
     * itself as soon as isPlaying is false; track and state changes come from broadcasts instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Don't reload playlist or track info; rely on broadcasts
                // from the service. However, do update the SeekBar position.
                if (seekBar != null) {
                    // getPosition reports -1 until the player is prepared, and the label then
                    // shows "0:00".
                    int seekPosition = audioService.getPosition();
                    // The player does not provide a position
                    // unless it is prepared.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // Schedule the runnable to run again, if playing.
                    if (audioService.isPlaying()) {
                        // Posted on the view so the loop runs on the UI thread; updatePlaybackUi
                        // starts it again on the next play.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a SeekBar only the time label is updated, with the same -1 rule.
                    int seekPosition = audioService.getPosition();
                    // The player does not provide a position
                    // unless it is prepared.
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // Schedule the runnable to run again, if playing.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Activity title from resources, reported as the analytics title.
        return getString(R.string.Radio177055_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activities, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper =
            new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // "Radio".toLowerCase() gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses,
     * then the URI for remote items; without a title only the URI is used. For title "News", no
     * artist, album "Live" and year "2001" the text is "News (Live, 2001)"; a null item leaves the
     * argument empty. The result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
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
                // Remote items add their URI after a space so the shared text carries the stream
                // address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                // Untitled item: the URI stands in for the title, or the argument stays empty when
                // the URI is also empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch was produced, so the controls keep their background and only the text
        // color is applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    private void applyToolbarTheme(int textColor) {
        // -1 asks for the toolbar theme's text color; if the theme attribute does not resolve to a
        // style, themeColor keeps its previous value.
        if (textColor == -1) {
            int styleResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleResourceId != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, styleResourceId));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }
        // accentColor falls back to themeColor and is replaced only when the theme attribute
        // resolves.
        accentColor = themeColor;
        int styleResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleResourceId != 0) {
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, styleResourceId), themeColor);
        }
        // Each control is tinted only if the inflated radio_controls layout contains it, so a
        // layout without one of these ids is tolerated.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets a ringtone, notification or alarm sound once external storage may be written. 0 is
     * PackageManager.PERMISSION_GRANTED, so any other result starts the permission flow: with a
     * rationale a confirm dialog comes first, otherwise the request goes out directly, and the
     * answer returns to onRequestPermissionsResult under the same request code. When already
     * granted, code 1, 2 or 3 picks the RingtoneManager type and requestType is passed as the
     * playlist position.
     */
    private void setSoundWithPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // We don't have permission to write to file storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK requests the permission using the stored
                                    // pendingRequestCode, which the result handler maps back to
                                    // the sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(
                                                Radio177055.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio177055.this.pendingRequestCode);
                                        break;
                                    // Cancel leaves nothing pending, so a later result cannot act
                                    // on a stale track.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        };
                showConfirmDialog(message, listener, cancelListener);
                // Returns with the pending values kept, because the dialog and the permission
                // result still need them.
                return;
            }
            // No rationale needed: request directly; the pending values stay set for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // Permission is granted
            switch (requestCode) {
                case 1:
                    setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was handled synchronously, so the pending state is cleared.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks Radio177055_PlaylistManager to load the saved JSON playlist; a copy older than maxAge
     * milliseconds is presumably rejected by the manager, and the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver. Callers pass
     * 86,400,000 ms (one day), or 0 when a track-info dialog is being restored.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.elnovan.melbourne.Radio177055.PlaylistManager.action.LOAD", null, this,
                Radio177055_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177055_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a stream metadata lookup: clears the lookup state now, then on the main thread
     * replaces progress dialog 3 with track-info dialog 2 filled from item and info.
     */
    private void showTrackInfoAsync(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String extraInfo = "";
                    // info is compared by reference with StreamInfo.empty(), so only that exact
                    // object counts as having no data.
                    if (info != null && info != StreamInfo.empty()) {
                        String cr = System.getProperty("line.separator");
                        trackTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            // A song title is appended after two line separators, e.g. "Station"
                            // then a blank line then "Song".
                            trackTitle += cr + cr + info.getSongTitle();
                        }
                        // Listener data
                        extraInfo = getString(
                                (info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)) +
                                cr +
                                getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                cr +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                cr +
                                getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                cr +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    // The stream text goes in trackShoutcast; artist, album and year are cleared
                    // so values from an earlier track do not show.
                    trackShoutcast = extraInfo;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Applies the shuffle mode to the UI playlist and to the service's playlist, then stores its
     * name under PLAYLIST_MODE in the shared prefs file with a synchronous commit. A toast appears
     * only when message is non-empty; menu selections pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Applies the repeat mode through the service and to the UI playlist, then stores its name
     * under REPEAT_MODE in the same prefs file; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is returned; a device without a phone radio yields false, which hides and
     * refuses the ringtone choice.
     */
    private boolean hasPhone() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one listener, so the listener tells OK from Cancel by the which argument;
     * the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows pause only when showPause is true and the service's playlist matches this one;
     * otherwise play is shown. If another station is playing, this screen therefore offers play.
     * The buttons are looked up lazily because onStop does not clear them.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean buttonsAreForThisPlaylist = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonsAreForThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonsAreForThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service derives from it.
     */
    private boolean isCached(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than the one whose last lookup failed; with lastBadHtml null
     * every non-null URI qualifies.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Saves the request, then offers the system write-settings screen for this package with
     * request code 50; onActivityResult checks canWriteSettings again and continues through
     * setSoundWithPermission. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        String message =
                getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
        showConfirmDialog(message, listener, cancelListener);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the UI playlist, no index is carried over and
                // only the playback state is copied.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // A service playlist that does not match the new one belongs to another
                    // station; the service keeps it and nothing is assigned.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item there is the service's
                    // current item; otherwise the current item is searched for in the new
                    // playlist, first as an item and then by URI. For example, if the playing
                    // track moved from position 5 to 2 after the reload, indexOf finds 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's current index as
                    // loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets rows show whether the current track is
                // playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist or the checks above passed; the new
            // playlist replaces the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, position is valid, the
     * item is not a live stream, and that a ringtone is only set on a device with a phone; each
     * failure shows a long toast. The work itself is done by SetRingtoneService, which receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        String format = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast t = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        t.show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast t = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                Toast t = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                t.show();
            }
        } else {
            String format = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The label is looked up lazily so calls before or after view changes still find it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays one track: marks it current in the UI playlist, gives that playlist to the service and
     * sends the service's play action with the index. If not bound yet, the same intent is used to
     * bind, and onServiceConnected refreshes the UI; otherwise the UI refreshes at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item, only the current index
        // changes and nothing is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Assign our playlist to the audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Start the player service
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(
                    "com.elnovan.melbourne.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached label makes updatePlaybackUi write the new track's title, since
            // it only sets the title when this reference is null.
            trackTitleView = null;
            // Bind to the service, if not already bound
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText records the text so onSaveInstanceState can keep it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Asks Radio177055_PlaylistManager to build the playlist from the four resource arrays, then
     * save it as the JSON file. The playlist settings are published through the manager's static
     * current playlist before the EXPAND intent is sent. The refresh spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.elnovan.melbourne.Radio177055.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio177055_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177055/radio_playlist_629043_504518_177055";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The shuffle mode carries over from the current playlist or service; repeat starts at
        // OFF.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio177055_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177055_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177055_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177055_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177055_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177055_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // If we have not retained the list, the adapter will be null.
        if (recyclerView.getAdapter() == null) {
            // A new adapter receives this activity as click and context-menu listener and uses the
            // station's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio177055));
        } else {
            // Retained list is intact. Update it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position saved by savePlaybackState is restored on every refresh, not only at
        // creation.
        restoreListPosition();
        // Without a playlist or a bound service, pending auto play waits for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        // Auto play here starts only while the service is stopped, or paused on some other
        // playlist. The explicit track is then cleared whether or not it started.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.matches(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when nothing started, matching the rule in onServiceConnected.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.matches(servicePlaylist);
            // && binds tighter than ||, so this reads as stopped || (paused && not the same
            // playlist), as in the branch above.
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only after one of the two auto-play branches, so a pending start is consumed
        // even if the service was busy.
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs() {
        // A prefs file shared by name for modes, separate from getPreferences, which holds this
        // activity's list index and player state.
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            // List position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Picks the shuffle mode from the UI playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Saves the first fully visible row, or 0 when none is fully visible, and with a playlist also
     * its playback state and current index. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // List position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    // Player state
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playbackState.name());
                        // Current track
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // Save it
                    prefsEditor.commit();
                }
            }
        }
    }

    private void startBlinker() {
        // Needs the time label to have been found; it is shown first so the blink starts from
        // visible.
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service's playlist matches the UI playlist, whether or not anything is
     * playing; broadcasts and buttons act on this screen only when it holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean hasPermission;
        // Settings.System.canWrite exists from API 23; earlier versions grant writing settings at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    private void resetProgress() {
        // Clears the SeekBar if the layout has one, and the time label in every case.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * With the menu built, the refresh item shows a progress view at once; otherwise the request
     * is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean startProgress = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Removes the progress view and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void stopBlinker() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Only refreshes when the service's playlist is this one: sets the title, shows elapsed time,
     * starts the one-second progress loop while playing and picks play or pause.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Display current track
            if (audioService.hasTrack()) {
                // Track title
                if (trackTitleView == null) {
                    // The service's title is used only when no label reference is cached, so text
                    // already set by broadcasts is not overwritten.
                    setTrackTitle(audioService.getCurrentTitle());
                }
                // Time elapsed
                int position = audioService.getPosition();
                setTimeText(position != -1 ?
                        TimeFormatter.format(position) : "0:00");
                // Schedule a progress update, if playing
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the UI playlist as the manager's current playlist and asks it to write the JSON
     * file; PLAYLIST_SAVED needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.elnovan.melbourne.Radio177055.PlaylistManager.action.SAVE",
                null, this,
                Radio177055_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177055_playlist.json");
        Radio177055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
        Listener interface implementations
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // Let the AudioService launch/restart a
        // specific track in the current playlist
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are only built for a valid index; each uses the track index as its item id and
        // the group id to choose the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // Without an item there is no track-info entry and a generic header is used.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Set as Ringtone
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            // Set as Notification Sound
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            // Set as Alarm Sound
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Share
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Lifecycle method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set up UI
        setToolbarTitle(R.string.Radio177055_activity_title);
        // The control bar comes from radio_controls; View.NO_ID leaves the inflated root's own id
        // in place, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop route to onClick; prev, next and the indicators are handled there
        // too if a layout wires them.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Get the station ID
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        // Set defaults
        boolean rotated = false;
        boolean restoredDialog = false;
        // Restore the saved state
        if (savedInstanceState != null) {
            // On rotation, re-initialize track info, so it is ready as soon
            // as onCreateDialog is called to show it.
            // Restore the 'showing dialog' flag. It is cleared when the
            // dialog is dismissed.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // State saved by onSaveInstanceState is read back under the same keys.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A metadata lookup was in flight when the activity was destroyed; this later forces a
            // playlist load with no maximum age.
            restoredDialog = pendingTrackItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status text to the label right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent activityIntent = getIntent();
        // Was the activity restarted by tapping a notification?
        boolean fromNotification = false;
        if (activityIntent != null) {
            // -1 when the intent has no track to play.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch not started from a notification queues auto play; a recreated
        // activity gets rotated, which is false at this point.
        autoPlayPending = savedInstanceState == null && !fromNotification ? true : rotated;
        // When the manager is not already loading, this call decides how the playlist is obtained;
        // while it is loading, the broadcast will deliver the result.
        if (!Radio177055_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177055_track_types, R.array.Radio177055_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is one day; 0 is used when a track-info dialog is being restored.
                long playlistAge = 86400000L;
                if (showingTrackInfo || restoredDialog) {
                    playlistAge = 0;
                }
                startPlaylistLoad(playlistAge);
            } else {
                // A non-expandable playlist is built directly from the resource arrays and shown
                // without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177055/radio_playlist_629043_504518_177055";
                builder = builder.withResources(this,
                        R.array.Radio177055_track_files,
                        R.array.Radio177055_track_titles,
                        R.array.Radio177055_track_descriptions,
                        R.array.Radio177055_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these; a recreated activity keeps its restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio177055_track_types,
                        R.array.Radio177055_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, which PLAYLIST_EXPANDED later hides.
            if (Radio177055_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /*
        Track info dialog
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the stored track fields; dialog 3 starts the metadata lookup
        // whose result replaces it with dialog 2.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped when the info view was not inflated or the dialog was dismissed.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text instead.
                        tv.setText(
                                trackTitle != null && trackTitle.length() > 0 ?
                                        trackTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    // Artist, album, year, stream info and description each show heading, rule and
                    // text only when their string is non-empty, so a stream shows no artist rows.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Restore the scroll position
                            final ScrollView scroller =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it applies after the dialog is laid out; the
                            // offset is the one saved on rotation, or 0 for a new track.
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Streams are looked up remotely unless the same URI last returned nothing;
                    // such a repeat goes straight to an info-less dialog.
                    if (item.type.isStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
                                @Override
                                public final void onResult(StreamInfo info) {
                                    // An empty result records the URI in lastBadHtml; a real one
                                    // clears it so a later failure on another stream is tracked.
                                    if (info == null || info == StreamInfo.empty()) {
                                        // Remember the stream that had no info
                                        lastBadHtml = item.uri;
                                        showTrackInfoAsync(item, StreamInfo.empty());
                                    } else {
                                        lastBadHtml = null;
                                        showTrackInfoAsync(item, info);
                                    }
                                }

                                // The empty result that follows an error is remembered in onResult.
                                @Override
                                public final void onError(String uri, int code) {
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoAsync(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Non-stream items read tags through a TrackInfoCallback; a null result
                        // leaves artist, album and year empty.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackTitle = item.title;
                                trackArtist = info != null ? info.artist : "";
                                trackAlbum = info != null ? info.album : "";
                                trackYear = info != null ? info.year : "";
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Bundled assets are opened by path: folder plus "/" plus URI, or the URI
                        // alone with no folder. With folder "F" and URI "t.mp3" the asset path is
                        // "F/t.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            metadataTask = task;
                            try {
                                String audioFolder = playlist != null ? playlist.folder : null;
                                String audioFile;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioFile = audioFolder + "/" + item.uri;
                                } else {
                                    audioFile = item.uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFile)});
                            } catch (IOException xIo) {
                                xIo.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-stream items are read by StreamTrackInfoTask from their
                            // URI.
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        AlertDialog.Builder builder;
        switch (id) {
            case 3:
                // Indeterminate progress for a lookup; cancelling it cancels the task and removes
                // the dialog so the next lookup builds a fresh one.
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated once per dialog creation and kept in trackInfoView for onPrepareDialog
                // and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Prevent onPrepareDialog for track info from showing an old dialog layout (from restore)
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Prevent onPrepareDialog for track info from showing an old dialog layout (from restore)
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same layout when the base class signals a delayed
        // load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
        Lifecycle methods
     */
    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callback cannot show dialogs on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and player state are saved each time the activity leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists a restart re-expands when the manager reports EXPANDED, or
        // reloads the saved file with a one-day maximum age when it reports SAVED.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177055_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Task to show new info after page load
        if (pendingTrackItem != null) {
            // Saved only while a lookup is running; onCreate uses its presence to force a fresh
            // load.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Bad HTML
        outState.putString("LastBad7Html", lastBadHtml);
        // Track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog so a rotation keeps the reader's place.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // Refresh progress
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Refresh action
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Playlist expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);
        // Binds with the START action and player type 3; the connection callback then reconciles
        // playlists and auto play.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while unbound, which also starts a new
        // CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register audio completion receiver
        if (audioReceiver == null) {
            // Receives player state, now-playing text, position, track-change and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.elnovan.melbourne.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Register SetRingtoneService receiver
        if (setRingtoneReceiver == null) {
            // Receives the ringtone service's success and error broadcasts.
            IntentFilter intentFilter = new IntentFilter(
                    "com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Register PlaylistManager receiver
        if (playlistReceiver == null) {
            // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.Radio177055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177055.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Before the service connects this does nothing; onServiceConnected repeats it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the current playlist, if we should
        if (playlistExpandable && !Radio177055_PlaylistManager.isSaving(this)) {
            // The expandable playlist is saved unless the manager is already saving one.
            savePlaylist();
        }
        // The sync loop checks isCancelled before each track, so cancelling first stops it from
        // using cacheService after the unbind.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister audio completion receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister ringtone receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister PlaylistManager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes the next start look the views up again and rewrite the
        // title.
        trackTitleView = null;
        seekBar = null;
        // The spinner is hidden because its menu item may not survive until the next start.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share item requires custom insertion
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
        // With a refresh action, the item is kept and any deferred spinner is shown; otherwise the
        // entry is removed and the reference dropped.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            // Remove the Refresh item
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
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // Menu choices change shuffle mode without a toast; the indicator button passes a
            // message.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share: {
                // Share text comes first from the service's current title, ignoring the no_track
                // placeholder, with a remote item's URI appended; else from the UI playlist's
                // current item; else from the station name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getCurrentTitle();
                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(
                            R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // This entry only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                // Repeat changes require a playlist; without one the menu event goes to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service through its stop action; the event counts as handled
                // even without a service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen; with permission granted, the saved
        // request continues to the storage check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to the three sound types; an empty grantResults array counts as
        // denied, and 0 is PERMISSION_GRANTED.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 means the item came from elsewhere and goes to
        // the base class.
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // Track info: the item is stored and progress dialog 3 is shown, whose preparation
                // starts the lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                // Each sound type runs only while its flag allows it, and first needs permission
                // to write system settings.
                if (ringtoneAllowed) {
                    boolean hasWriteRights = canWriteSettings();
                    if (hasWriteRights) {
                        setSoundWithPermission(1, menuItemId);
                    } else {
                        requestWriteSettingsPermission(1, menuItemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    boolean hasWriteRights = canWriteSettings();
                    if (hasWriteRights) {
                        setSoundWithPermission(2, menuItemId);
                    } else {
                        requestWriteSettingsPermission(2, menuItemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    boolean hasWriteRights = canWriteSettings();
                    if (hasWriteRights) {
                        setSoundWithPermission(3, menuItemId);
                    } else {
                        requestWriteSettingsPermission(3, menuItemId);
                    }
                }
                break;
            }
            case 4: {
                // Shares the selected track's text, falling back to the station name when the text
                // is empty.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem sharedItem =
                                playlist.getItem(menuItemId);
                        if (sharedItem != null) {
                            String nowPlaying = buildNowPlayingText(sharedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(
                                        R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download-then-play: a PLAY intent for this track and playlist is wrapped in a
            // PendingIntent that the cache service fires after the download. IdGenerator supplies
            // a new request code so it does not replace an earlier PendingIntent for the same
            // service, and a second PendingIntent lets the service reload the playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isStream())) {
                        int requestCode = IdGenerator.next();
                        // Explicit intent for current activity
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", menuItemId);
                        // Audio player service to use
                        intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177055_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio177055_PlaylistManager.createLoadIntent(this, "Radio177055_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        // Add the parceled load intent
                        intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        // Wrap the intent for use after the download
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action is sent with auto play on.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio177055.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Downloads without playing; streams and non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isStream())) {
                        if (cacheService != null) {
                            cacheService.downloadDefault(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs a bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached copy, directly or through the DELETE action.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    // Only the playing playlist's current item resets the service before its
                    // progress is cleared; for others only the cache progress goes back to 0.
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemId)) {
                        // Reset the service before clearing the entry
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(menuItemId), 0);
                        }
                        removed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(menuItemId), 0);
                        removed = true;
                    }
                    // The list is redrawn only if progress was reset.
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both ids start the track the same way as a row tap.
                playTrack(menuItemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 17: {
                // Stop applies only when the chosen row is the current track of the service's
                // matching playlist.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 16: {
                // Pause uses the same check as stop.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /*
        Listener interface implementations
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts at its current index, or 0
                // without a playlist.
                if (audioService != null) {
                    // Assign our playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Start the player service
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause the player service
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop the player service
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the proper track is playing, then initiate a playlist track change.
                // Otherwise, just move the playlist pointer.
                if (isPlayingThisPlaylist()) {
                    // With the service on this playlist, the service changes track; otherwise only
                    // the UI pointer moves and the list is redrawn.
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    // Make the service go back to the previous track
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // If the proper track is playing, then initiate a playlist track change.
                // Otherwise, just move the playlist pointer.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    // Make the service advance to the next track
                    startService(intent);
                } else if (playlist != null) {
                    // Advances the UI pointer only, marked as a manual move.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist-manager results: installs a loaded or expanded playlist, starts an
     * expansion when nothing could be loaded and hides the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.Radio177055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the UI playlist is replaced: the service receives the new list
                // only if it has none or its list matches the old UI list.
                boolean assignToService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Get a copy of the loaded playlist
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat and shuffle are read from the outgoing playlist so a reload keeps the
                // user's choices.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio177055_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Assign playlist-specific preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the list is refreshed, which may start
                    // auto play on the new playlist.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if (assignToService) {
                        // Assign the new playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist stops the blinker, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinker();
                    }
                }
            } else if ("com.elnovan.melbourne.Radio177055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Display the audio file resources
                expandPlaylist();
            } else if ("com.elnovan.melbourne.Radio177055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as a load, without saving, since the expand request asked the
                // manager to save afterwards.
                boolean assignToService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Get a copy of the loaded playlist
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio177055_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Assign playlist-specific preferences
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (assignToService) {
                        // Assign the new playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion finished, so the refresh spinner goes away even if no playlist was
                // delivered.
                hideRefreshItem();
            } else if (!"com.elnovan.melbourne.Radio177055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elnovan.melbourne.Radio177055.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus value because valueOf rejects other
                // strings; only ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects player broadcasts on this screen, ignoring all of them unless the service's
     * playlist matches this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState value, since valueOf
                // rejects any other string.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the new title, the pause button, a blinking time and a
                    // zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        startBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinker();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        // Playing refreshes the UI, which also restarts the one-second progress
                        // loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinker();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current track's indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position comes from the broadcast, 0 when the extra is absent.
                    int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; when the service is stopped and the label shows
                // something else, the text is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                // Error text replaces the title so the failure is visible on the control bar.
                String errorMsg = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles AudioCacheService entries with this playlist and with the
     * service's current track, returning a Boolean that says whether anything changed;
     * onPostExecute then redraws the list. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177055 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skipped when cancelled or when nothing changed, so the list is not redrawn
            // needlessly.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; the cache flags decide whether
            // files on disk count as cached.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheAll = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, the loop also updates playing states; otherwise only
                // download flags are checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another station's playlist the current item is AudioItem.empty(), so no
                    // row of this list is treated as current.
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(current);
                            // If the cache has an entry for the track, then
                            // verify the file exists.
                            if (activity.cacheService.hasItem(trackUri)) {
                                CacheItem trackEntry = activity.cacheService.getItem(trackUri);
                                // An entry marked downloaded is cleared when caching is off or its
                                // file is gone; for example a deleted file makes the row show as
                                // not downloaded.
                                if (trackEntry.downloaded) {
                                    if (!(cacheAll && activity.isCached(trackEntry.fileName))) {
                                        activity.cacheService.setItemDownloaded(trackUri, false);
                                        changed = true;
                                    }
                                } else if (trackEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAll && activity.isCached(trackEntry.fileName)) {
                                        activity.cacheService.setItemDownloaded(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState trackState = trackEntry.state;
                                // Queued entries start downloading when auto download is on, for
                                // downloadable non-stream items only.
                                if (autoDownload && trackState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !(audioItem.type.isStream())) {
                                        activity.cacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((trackState == CacheItem.CacheState.PLAYING ||
                                        trackState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Not the track being played: mark it stopped.
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    changed = true;
                                }
                            }
                            // Update the current track's cache state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; in any other player state its entry is left
                                // unchanged.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(trackUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only download flags are checked, with the same rules as
                    // above.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            if (activity.cacheService.hasItem(trackUri)) {
                                CacheItem trackEntry = activity.cacheService.getItem(trackUri);
                                if (trackEntry.downloaded) {
                                    if (cacheAll && activity.isCached(trackEntry.fileName)) {
                                        // A downloaded entry whose file is present with caching on
                                        // is already consistent.
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(trackUri, false);
                                } else {
                                    // Entries neither flagged nor in the DOWNLOADED state need no
                                    // change.
                                    if (trackEntry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAll && activity.isCached(trackEntry.fileName)) {
                                        activity.cacheService.setItemDownloaded(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed into a Boolean, which onPostExecute casts back.
            return changed;
        }
    }
}
