/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, while
 * playback runs in a bound AudioService and download bookkeeping in a bound AudioCacheService.
 * onCreate either builds the playlist from resource arrays or asks Radio177050_PlaylistManager to
 * load or expand it. In the second case the result arrives as a local broadcast to
 * PlaylistManagerReceiver and is read from the manager's static current-playlist slot. onStart
 * binds the services and registers three local receivers, and onStop reverses each step. The
 * playlist, audioService, the autoplay flags and the trackInfo fields are shared by the
 * connections, receivers, menu handlers and managed dialogs 2 and 3.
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
import android.graphics.Color;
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

@SuppressWarnings("WeakerAccess")
public class Radio177050 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // region Fields
    private static boolean enabled = true;
    /**
     * A single checker shared by all instances; isParentReachable asks it, with the "material"
     * argument, whether the parent activity can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", re-applied in onCreate, and compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onStop has unbound; a non-null value does not by itself mean the service is
     * bound.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack and
     * onStart consult it, together with bindRequested, before calling bindService again.
     */
    private boolean serviceBound = false;
    /**
     * Null until cacheConnection connects. While it is null, the download, delete and
     * download-and-play menu actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Background pass started each time the cache service connects; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Each receiver field is created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text for the next track info dialog. They are filled before
     * showDialog(2), written to the saved state, and read back in onCreate so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind the progress dialog (id 3). It is parcelled into
     * the saved state, and a non-null value after restore makes onCreate treat the track info as
     * still showing.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch currently running for dialog 3; cancelling that dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info page came back unreadable; isNewTrackHtml uses it to skip
     * fetching that uri again. It is volatile so a write made on another thread is visible to the
     * UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is loaded, expanded and saved through Radio177050_PlaylistManager
     * instead of being built directly from resource arrays. onRestart and onStop only talk to the
     * manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that was not started from a notification. The first of
     * onServiceConnected or refreshList to run with both a playlist and a service clears it,
     * starting track 0 if the service is idle.
     */
    private boolean autoPlayPending;
    /**
     * True while the track info dialog is meant to be open; its buttons clear it, and the saved
     * state carries it across recreation.
     */
    boolean showingTrackInfo;
    private boolean retaining;

    /**
     * The refresh menu item, or null before the menu exists or when the refresh action was
     * removed. startRefreshAnimation uses startProgressWhenReady to defer the spinner until
     * onCreateOptionsMenu sets this.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set in onCreate when the playlist is
     * expandable and kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * -1 until onCreate picks the default station; the share actions fall back to this station's
     * name when there is no track text.
     */
    int stationIndex = -1;

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and list index that wait across the
     * write-settings screen and the storage permission prompt; -1 in both means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up only when a Stopped broadcast arrives and nulled in onStop, so until then progress
     * updates take the paths that only set the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;

    private CacheLoader serviceState;

    /**
     * Background colour last applied to the music controls; white swatches are not stored.
     */
    private int swatchColor;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the old text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * ARGB translucent white used for tinting the controls until applyToolbarColors replaces it
     * with a colour from the theme or the swatch.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * Set when a bind to AudioService has been requested but may not have connected yet, so
     * onStart does not bind twice; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * These flags gate the context-menu entries: ringtone, notification and alarm entries are only
     * added when their flag is true, and share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareVisible = true;

    /**
     * Visibility the blinker will apply on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted by the track info
     * callbacks run on that thread's looper.
     */
    private final Handler handler = new Handler();
    // endregion

    // region Methods
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flip so the next tick applies the opposite visibility.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection to AudioService; on connect it reconciles this screen's playlist with the
     * service's one and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get the service instance from the binder
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refresh the title, time and buttons from the service before touching the playlists.
            updateNowPlaying();

            if (audioService != null) {
                // When the service holds this playlist but is paused, stop the blinker so the time
                // text no longer flashes.
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState playbackState =
                            audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }

            // An empty service gets this playlist. If the service already plays an equivalent
            // playlist, its instance is adopted here and in the adapter, so both sides share one
            // current index and playback state. A different playlist is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Computed after the possible adoption above, so it reflects the playlist this
                // screen now shows.
                boolean matches = playlist.matches(servicePlaylist);
                // Since && binds tighter than ||, autoplay runs when the service is stopped, or
                // when it is paused on a different playlist; a service paused on this playlist
                // keeps its paused track. Both flags are cleared so refreshList does not start
                // playback a second time.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !matches) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !matches) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it points the service at its cache file and
     * starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get the service instance from the binder
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, and the older per-screen file is then
            // merged into it and deleted, all before the sync task reads item states.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177050_cache.dat");
            // The task reads everything through its activity field, so that field must be set
            // before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio177050.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnection clears the flag and serviceState, but audioCacheService keeps its
            // reference.
            cacheBound = false;
            serviceState = null;
        }
    };

    /**
     * True only when the service is known, a playlist exists and the service's playlist matches
     * it. UI updates and broadcasts are gated on this so playback of another playlist does not
     * drive this screen.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.matches(servicePlaylist);
        }

        return false;
    }

    /**
     * Builds the "listening to" text from the title, any non-empty album, artist and year in
     * parentheses in that order, then the uri for remote items. For title "Song", an empty album,
     * artist "Band" and no year, the inner text is "Song (Band)". With an empty title only the uri
     * is used. The result always goes through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String trackTitle = "";
        String albumTitle = "";
        String artistName = "";
        String trackYear = "";

        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                albumTitle = item.album;
                artistName = item.artist;
                trackYear = item.year;

                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;

                if (albumTitle != null && albumTitle.length() > 0) {
                    haveAlbum = true;
                }

                if (artistName != null && artistName.length() > 0) {
                    haveArtist = true;
                }

                if (trackYear != null && trackYear.length() > 0) {
                    haveYear = true;
                }

                // add album, artist or year in parenthesis
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += albumTitle;
                        if (haveArtist) {
                            trackTitle += ", " + artistName;
                        }
                        if (haveYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (haveArtist) {
                        trackTitle += artistName;
                        if (haveYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }

                // Remote items append their uri after a space, e.g. "Song (Band) " followed by the
                // stream uri.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }

                nowPlayingText = trackTitle;
            } else {
                // A title-less item is described by its uri alone, or by nothing when the uri is
                // empty too.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        final String listeningToText =
                getString(R.string.listening_to, nowPlayingText);
        return listeningToText;
    }

    /**
     * The same click listener receives both buttons and tells them apart by the button constant;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier releases grant it
     * with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }

    /**
     * Only a present TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing
     * manager is treated as a phone. The result hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;

        return true;
    }

    /**
     * Before the options menu exists the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner once refreshItem is known.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177050_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Scrolls to the position saved by saveListState in this activity's private preferences, or to
     * the top when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex =
                    prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index, into the activity's private preferences; commit writes synchronously before onPause
     * returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) comes back when no row is completely visible, for example on an
            // empty list, and is stored as 0 so restoreListScroll scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file, separate from the activity's private one used for the scroll
     * position, holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.elnovan.melbourne.AudioActivity", 0);
    }

    /**
     * Takes the shuffle mode from this screen's playlist, else from the service, else SEQUENTIAL;
     * since mode starts null the lookup always runs.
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

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different instance. It then persists the mode as PLAYLIST_MODE and shows the toast when text
     * is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                 String toastText) {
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
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // reuse a single toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // show the requested toast
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. The title is written only when
     * trackTitleView is null, which playTrack arranges by clearing it. The time shows the
     * formatted position, or "0:00" when the service reports -1, and a playing service starts the
     * one-second progressUpdater loop.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // have current track...show it
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                final int position = audioService.getPosition();
                if (position != -1) {
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            final boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Cached files and ringtones need shared storage in the mounted state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * saved state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * True for any non-null uri other than the last one whose page failed; null is never treated
     * as new.
     */
    private boolean isNewTrackHtml(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static and taking the activity so CacheSyncTask can call it from its background thread. It
     * is false when the cache service is not bound, the name is empty, or no file exists at the
     * service's path for that name.
     */
    private static boolean isCachedFile(Radio177050 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Every second while the service plays, it copies the position to the seek bar, if known, and
     * to the time text. Once playback stops it does not repost, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // The service reports -1 when it has no position, shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final int progressInterval = 1000;
                        seekBar.postDelayed(progressUpdater, progressInterval);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is made visible: pause only when the service is playing and
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = true;
        if (isPlaying && isPlayingPlaylist()) {
            showPlay = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, a non-stream item and, for
     * ringtones, telephony; the first failing check shows a long toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and the
     * method returns.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    final PlaylistType playlistType = item.type;
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (playlistType.isStream()) {
                        final String type = getSoundTypeName(ringtoneType);
                        final String message = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {

                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type is refused there.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);

                            return;
                        }
                    }
                } else {
                    final String message = getString
                            (R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                final String message = getString
                        (R.string.error_no_playlist);
                Toast.makeText(this, message,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    /**
     * A white swatch text colour is taken to mean no usable swatch, so the toolbar theme's text
     * colour is used instead; otherwise the swatch text colour is used. toolbarTextColor starts
     * equal to it and becomes the theme's accent colour when a toolbar theme resolves. The play,
     * pause and stop icons and both text views are tinted with toolbarColor.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == Color.WHITE) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarColor = swatchTextColor;
        }

        toolbarTextColor = toolbarColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                    toolbarColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint.
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarColor);
        }

        final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarColor);
        }

        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A white swatch leaves the controls' background unchanged, but the text and icon colours are
     * still reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;
            final LinearLayout mediaLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (mediaLayout != null) {
                mediaLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum age
     * in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final String playlistFileName = "Radio177050_playlist.json";

        Intent intent = new Intent(
                "com.elnovan.melbourne.Radio177050.PlaylistManager.action.LOAD",
                null, this,
                Radio177050_PlaylistManager.class);

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Passes an empty template playlist (folder, modes, id) through the manager's static
     * current-playlist slot, together with the ids of the track resource arrays. The manager
     * answers with PLAYLIST_EXPANDED, whose handler reads the expanded list back from that slot.
     * The refresh spinner runs until that broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.elnovan.melbourne.Radio177050.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Radio177050_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177050/radio_playlist_629043_504518_177050";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id the directly built playlist gets
        // in onCreate.
        builder.id = this.getClass().getName();
        final Playlist tempPlaylist = builder.build();

        Radio177050_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177050_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177050_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177050_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177050_track_types);

        final String playlistFileName = "Radio177050_playlist.json";

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", playlistFileName);
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // that loadPlaylist reads.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static slot before sending the SAVE
     * intent, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        final String playlistFileName = "Radio177050_playlist.json";

        final Intent intent = new Intent("com.elnovan.melbourne.Radio177050.PlaylistManager.action.SAVE",
                null, this,
                Radio177050_PlaylistManager.class);

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", playlistFileName);

        Radio177050_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // keeps the service's playlist and current track in step with a newly loaded playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different instance from the one this screen had, the
                // current track must be carried over to the new list; when it holds the same
                // instance, the index is already shared.
                if (!servicePlaylist.equals(playlist)) {
                    // A service busy with an unrelated playlist is left untouched, because the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted when its item equals the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by item and then by uri. The result is -1 when there is no current item or
                    // no match.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the playback state lets the list rows show playing or paused right away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. With both a playlist and a service it applies the same autoplay rule as
     * onServiceConnected: the explicit autoPlayIndex first, otherwise track 0 when autoPlayPending
     * is set. Either runs only if the service is stopped or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio177050));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending autoplay there is nothing to start, and the flag is already
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks the index current, then needs both an adapter item at that index and a known service.
     * The play intent carries the index, and trackTitleView is cleared so updateNowPlaying
     * rewrites the title. When the service is not bound, the same intent is used to bind, and
     * onServiceConnected then refreshes the screen in place of the direct call.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * May be called from a fetch callback, so the work is posted to the handler. It clears the
     * pending fetch, closes progress dialog 3 and opens dialog 2 with the item's title and
     * description. Non-empty stream info appends the server's song title after a blank line and
     * fills the shoutcast section with status, listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // The comparison is by reference with the shared empty instance.
                    if (streamInfo != null &&
                            streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String serverDescription = streamInfo.getSongTitle();
                        if (serverDescription.length() > 0) {
                            trackInfoTitle = item.title +
                                    newLine + newLine + serverDescription;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online, zero as offline.
                        shoutcastInfo = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate,
                                     streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Stream info carries no artist, album or year, so those fields are blanked
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and,
     * when a player service is known, with what it is playing. It returns whether any record
     * changed so onPostExecute can redraw the list. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio177050 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // wifiOnly holds CacheSettings.isAutoDownloadEnabled(); when true, queued items
                // that are downloadable and not streams are started by downloadDefault.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean wifiOnly = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean isPlayingPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem serviceItem;
                    // When the service plays another playlist the empty item stands in, and
                    // isCurrentItem is only acted upon together with isPlayingPlaylist.
                    if (isPlayingPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    final int size = activity.playlist.size();
                    for (int i=0; i<size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean isCurrentItem = item.matches(serviceItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                final CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUri);
                                // A record marked downloaded whose file is gone, or any downloaded
                                // record while caching is disabled, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;
                                    if (cacheEnabled && isCachedFile(activity,
                                            cacheItem.fileName)) {
                                        isCached = true;
                                    }

                                    if (!isCached) {
                                        activity.audioCacheService
                                                .setItemDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag is resolved from the
                                    // file: an existing file sets the flag, and a missing one
                                    // resets the state to NONE. Either way it counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (cacheEnabled && isCachedFile(activity,
                                                cacheItem.fileName)) {
                                            isCached = true;
                                        }

                                        if (isCached) {
                                            activity.audioCacheService
                                                    .setItemDownloaded(itemUri, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!(isPlayingPlaylist && isCurrentItem)) {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags are reconciled; playback
                    // states are not touched.
                    final int size = activity.playlist.size();
                    for (int i=0; i<size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String itemUri = item.uri;

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                final CacheItem cacheItem =
                                        activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;
                                    if (cacheEnabled && isCachedFile(activity,
                                            cacheItem.fileName)) {
                                        isCached = true;
                                    }

                                    if (!isCached) {
                                        activity.audioCacheService
                                                .setItemDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = false;
                                        if (cacheEnabled && isCachedFile(activity,
                                                cacheItem.fileName)) {
                                            isCached = true;
                                        }

                                        if (isCached) {
                                            activity.audioCacheService
                                                    .setItemDownloaded(itemUri, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so the cast succeeds.
            boolean changed = (Boolean)o;
            // A cancelled task, or one that changed nothing, leaves the list as it is;
            // notifyDataSetChanged rebinds every row.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // endregion

    // region Activity Methods
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request codes 1, 2 and 3 are the context-menu groups passed to requestPermissions. A grant
     * continues setting the pending item as ringtone, notification or alarm sound, and a denial
     * drops it. Other codes go to the base class, and the pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by requestSettingsPermission. If
     * writing is now allowed and a request is pending, it continues with the storage permission
     * step; otherwise the pending request is dropped. The base class sees every result.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        switch (requestCode) {

            case 50: {

                if (canWriteSettings()) {
                    if (permissionRequestCode != -1
                            && pendingItemIndex != -1) {
                        requestRingtonePermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private int rotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content ad container that onCreate uses.
        AdManager.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The controls must be inflated before the buttons are looked up. The saved state and launch
     * intent must be read before the playlist is built or requested, since they decide the maximum
     * age and autoplay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177050_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is replaced by the radio controls layout; with -1 (View.NO_ID) as the
            // inflated id, the new root keeps the id from its own layout.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            final View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of this instance picks the default station.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultId(this);
        }

        boolean showingInfo = false;
        // The keys read here must stay identical to those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as showing info, which later makes the
            // playlist load with a maximum age of 0.
            if (trackInfoItem != null) {
                showingInfo = true;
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

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoStart = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is pending only for a fresh start that did not come from a notification.
            // After a rotation, for instance, the saved state is non-null, so nothing starts
            // playing.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoStart = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !autoStart;

        // While the manager is still loading, no new request is made, and the playlist is only set
        // when the manager's broadcast reaches PlaylistManagerReceiver.
        if (!Radio177050_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177050_track_types,
                    R.array.Radio177050_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, well within int range.
                long maxAge = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);

            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177050/radio_playlist_629043_504518_177050";
                builder = builder.withResources(this,
                        R.array.Radio177050_track_files,
                        R.array.Radio177050_track_titles,
                        R.array.Radio177050_track_descriptions,
                        R.array.Radio177050_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // After recreation the expandable flag and refresh action come from the saved state,
            // so they are only computed on a fresh start.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177050_track_types,
                        R.array.Radio177050_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its spinner back.
            if (Radio177050_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White tells applyToolbarColors to take the theme colours until a real swatch arrives.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause so restoreListScroll can use
        // them.
        saveListState();
        retaining = false;
    }

    /**
     * Only an expandable playlist is reread. An EXPANDED status re-expands it from resources, a
     * SAVED status reloads the file with a one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio177050_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Binds AudioService once per start, guarded by serviceBound and bindRequested. It also binds
     * AudioCacheService if not bound and registers whichever receivers are null; onStop reverses
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                final Intent startIntent =
                        new Intent("com.elnovan.melbourne.audio.action.START",
                                null, this, AudioService.class);
                // 3 is the same value this activity writes to audioService.playerType everywhere.
                startIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                bindService(startIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track changes and errors
            // all go to one receiver, which branches on the action.
            IntentFilter filter = new IntentFilter(
                    "com.elnovan.melbourne.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Shows whatever an already bound service is doing; on a first start onServiceConnected
        // has not run yet, so audioService is null and nothing changes.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * result decides whether the base class also handles the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll state and re-expands the playlist from resources.
            case R.id.refresh:
                if (result = true) {
                    saveListState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            case R.id.goto_current_track:
                if (result = true) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // The shuffle cases leave result false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // The shared text prefers the service's current title, unless it is the no_track text,
            // followed by the uri of a remote item. Without a service track it uses this
            // playlist's current item, and as a last resort it names the station.
            case R.id.share:
                if (result = true) {
                    String listeningToText = "";
                    String trackTitle = "";

                    if (audioService != null
                            && audioService.hasTrack()) {
                        trackTitle = audioService.getCurrentTitle();
                        if (trackTitle != null
                                && trackTitle.length() > 0
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            listeningToText = getString(R.string.listening_to,
                                    trackTitle);
                        }
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (listeningToText.length() > 0) {
                                listeningToText += " ";
                            }
                            listeningToText += currentItem.uri;
                        }
                    } else {
                        if (playlist != null
                                && playlist.getCurrentIndex() != -1) {
                            AudioItem nowPlayingItem = playlist.getCurrentItem();
                            listeningToText = getNowPlayingText(nowPlayingItem);
                        }
                    }

                    if (listeningToText.length() == 0) {
                        listeningToText = getString(
                                R.string.listening_to,
                                StationNames.getName(this, stationIndex));
                    }

                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                    startActivity(sendIntent);
                }
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any track info fetch and drops the item and service references; the service itself
     * was already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass, and
     * unbinds both services. bindRequested is cleared so the next onStart binds again. Every
     * receiver is unregistered and nulled, and the cached views are dropped so they are looked up
     * afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // save the playlist
            if (!Radio177050_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Dialog 2 shows track info in an inflated layout, and both OK and cancel clear
     * showingTrackInfo so recreation does not reopen it. Dialog 3 is an indeterminate progress
     * dialog. Cancelling it cancels the fetch and removes the dialog, so the next showDialog(3)
     * builds a new one and onPrepareDialog starts a new fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:   // track info
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info,
                        null);
                final AlertDialog.Builder alert =
                        new AlertDialog.Builder(this);
                dialog = alert
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:   // waiting for track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2, each section is shown only with non-empty text and
     * hidden otherwise; stream info, for example, leaves artist, album and year empty, so only
     * title, shoutcast and description appear. For dialog 3 it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:   // track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            // An empty or missing title falls back to the track_has_no_title text.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingSeparator =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistHeadingSeparator != null) {
                            artistHeadingSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistHeadingSeparator != null) {
                            artistHeadingSeparator.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumHeadingSeparator != null) {
                            albumHeadingSeparator.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumHeadingSeparator != null) {
                            albumHeadingSeparator.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearHeadingSeparator != null) {
                            yearHeadingSeparator.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearHeadingSeparator != null) {
                            yearHeadingSeparator.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHeadingSeparator != null) {
                            shoutcastHeadingSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastHeadingSeparator != null) {
                            shoutcastHeadingSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHeadingSeparator != null) {
                            descriptionHeadingSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posting waits until the text is laid out, so the saved scroll
                                // offset can be reached.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionHeadingSeparator != null) {
                            descriptionHeadingSeparator.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Streams are fetched through RemoteTrackInfoTask unless their uri is the last bad
            // one, in which case only title and description are shown. Other items read their tags
            // from the bundled asset or from the uri.
            case 3:   // waiting for track info
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isStream()) {
                        if (isNewTrackHtml(item.uri)) {
                            trackInfoItem = item;
                            final RemoteTrackInfoTask.ResultListener callback =
                                    new RemoteTrackInfoTask.ResultListener() {

                                @Override
                                public void onResult(StreamInfo info) {
                                    // Null or empty info closes the progress dialog, sets the
                                    // item's title as the track title and reports the failure with
                                    // a toast.
                                    if (info != null
                                            && info != StreamInfo.empty()) {
                                        showTrackInfo(item, info);
                                    } else {
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    removeDialog(3);

                                                    String trackTitle = item.title;
                                                    setTrackTitle(trackTitle);

                                                    Toast.makeText(Radio177050.this,
                                                            R.string.error_getting_stream_info,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }

                                // A page that came but can't be read is remembered, so it is not fetched again.
                                @Override
                                public void onError(String uri, int code) {
                                    // Every code except -2 records the uri as bad; with -2 the uri
                                    // stays eligible for another fetch.
                                    if (code != -2) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };

                            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else if (item != null) {
                        trackInfoItem = item;
                        final TrackInfoCallback callback = new TrackInfoCallback() {

                            // Missing info yields empty artist, album and year, which hides those
                            // sections.
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoItem = null;
                                trackInfoTask = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {
                            final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;

                                // Asset uris are relative to the playlist folder, so "track.mp3"
                                // in folder "F" opens "F/track.mp3"; an empty or missing folder
                                // leaves the uri as it is.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetPath = playlistFolder + "/" + assetPath;
                                }

                                final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset ends the fetch the same way as empty stream
                                // info: the progress dialog closes, the title is set and an error
                                // toast appears.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            String trackTitle = item.title;
                                            setTrackTitle(trackTitle);

                                            Toast.makeText(Radio177050.this,
                                                    R.string.error_getting_asset_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is removed
                    // and a toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio177050.this, R.string.no_track_selected,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Share is forced into the action bar or removed. Refresh is kept only when needRefreshAction
     * is set, and a spinner deferred by startRefreshAnimation starts once refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The item id is the list position and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1 is left to the base class, as are unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        final int groupId = item.getGroupId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            // For the service's current track, the player is reset and its cached progress zeroed.
            // Any other track only has its cached progress zeroed, and only when the cache service
            // is bound. The list is then redrawn to show the cleared bar.
            case 18:   // reset progress
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        // playing this item
                        needsRefresh = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // reset track position to 0
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId),
                                    0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId),
                                    0);
                            needsRefresh = true;
                        }
                    }

                    // refresh adapter to show cleared bar
                    if (needsRefresh) {
                        final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Stop and pause apply only when the service holds this playlist and the item is its
            // current track.
            case 17:   // stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 16:   // pause
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 15:   // play
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 13:   // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Only downloadable non-stream items are downloaded. The bound cache service is called
            // directly; otherwise a DOWNLOAD intent with autoplay off starts it.
            case 12:   // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()
                                && !audioItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadDefault(audioItem.uri);
                            } else {
                                String uri = audioItem.uri;
                                final Intent downloadIntent =
                                        new Intent(
                                                "com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", uri);
                                downloadIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            // Builds an AudioService PLAY intent for this item (index, player type, playlist id,
            // manager prefix, title) and a PendingIntent that reloads the playlist file. It then
            // wraps the PLAY intent in a PendingIntent that the cache service fires after the
            // download. Separate IdGenerator request codes keep the two PendingIntents distinct,
            // and FLAG_IMMUTABLE stops the holder from filling in their extras.
            case 11:   // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()
                                && !audioItem.type.isStream()) {
                            int requestCode = IdGenerator.next();
                            {
                                final Playlist servicePlaylist = playlist;
                                final String title = audioItem.title;
                                final Intent intent = new Intent("com.elnovan.melbourne.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);

                                if (servicePlaylist != null) {
                                    intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID",
                                            servicePlaylist.id);
                                }

                                final String prefix = Radio177050_PlaylistManager.getPrefix();
                                intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                                }

                                final Intent loadIntent = Radio177050_PlaylistManager.createLoadIntent(this,
                                        "Radio177050_playlist.json");
                                int loadCode = IdGenerator.next();
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        loadCode, loadIntent, PendingIntent.FLAG_IMMUTABLE);
                                intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                                        pendingIntent);

                                pendingIntent = PendingIntent.getService(
                                        this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                                audioItem.uri, false, true, pendingIntent);
                                    } else {
                                            String uri = audioItem.uri;
                                            final Intent downloadIntent =
                                                    new Intent(
                                                            "com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                                            null, this.getApplicationContext(),
                                                            AudioCacheService.class);
                                            downloadIntent.putExtra(
                                                    "com.elnovan.melbourne.extra.FROM_URI", uri);
                                            downloadIntent.putExtra(
                                                    "com.elnovan.melbourne.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra(
                                                    "com.elnovan.melbourne.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    final String message = getString
                                            (R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, message,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or by a DELETE intent when it is not bound.
            case 19:   // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            String uri = audioItem.uri;
                            final Intent deleteIntent =
                                    new Intent("com.elnovan.melbourne.AudioCache.action.DELETE",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for trackInfoItem.
            case 6:   // audio_context_menu_track_info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Shares the selected row's text, falling back to the station name, or shows a toast
            // when the playlist or item is missing.
            case 4:    // audio_context_menu_share
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            String listeningToText = getNowPlayingText(item1);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(
                                        R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                        } else {
                            final String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        final String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // The group number doubles as the pending type and the permission request code.
            // Without write-settings access the user is first asked to open the settings screen;
            // with it, the storage permission step follows.
            case 3:    // audio_context_menu_alarm_sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 2:    // audio_context_menu_notification_sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 1:    // audio_context_menu_ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles; cancel or dismissal
     * drops the request.
     */
    private void requestSettingsPermission(final int type, final int itemIndex) {

        permissionRequestCode = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Remembers the request. Without the storage write permission it asks for it, first through a
     * rationale dialog when the system says one should be shown, using the type as request code so
     * onRequestPermissionsResult maps back. With the permission already granted it sets the sound
     * at once and clears the pending request.
     */
    private void requestRingtonePermission(final int type, final int itemIndex) {

        permissionRequestCode = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode was set to type above, so the
                                        // grant comes back under the same code.
                                        ActivityCompat.requestPermissions(Radio177050.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index, or index 0 without a
     * playlist. Previous and next go through the service while it plays this playlist; otherwise
     * they only move this playlist's current index and redraw the list. The repeat indicator
     * cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View viewSrc) {
        if (viewSrc != null) {
            int viewId = viewSrc.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    final Intent prevIntent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final String message = getString
                                (R.string.error_no_playlist);
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent nextIntent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final String message = getString
                                (R.string.error_no_playlist);
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a
                // toast.
                Playlist.ShuffleMode newMode = getPlaylistMode();
                String message = null;

                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, message);
            } else if (viewId == R.id.indicator_repeat) {
                String message = null;
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode newMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (newMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, message);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, message);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, message);
                        break;
                }
            }
        }
    }

    /**
     * Updates the service and this playlist, persists the mode as REPEAT_MODE, and shows a toast
     * when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE",
                        newMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retaining is set here and cleared again in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate reads back is written here. The dialog's scroll offset is only captured
     * while the dialog is showing, and onCreate falls back to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText",
                statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while registered between
     * onStart and onStop.
     */
    @SuppressWarnings("WeakerAccess")
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces this screen's
     * playlist while keeping the current repeat and shuffle modes, and is reconciled with the
     * service and shown. A failed load starts an expansion, and an ERROR_EXPANDING status stops
     * the refresh spinner.
     */
    @SuppressWarnings("WeakerAccess")
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean doPlay = false;
            if ("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // doPlay is computed against the old playlist, before it is replaced below: true
                // when the service has no playlist or holds a matching one.
                doPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Repeat and shuffle are captured from the old playlist so the new one inherits
                // the user's current choices.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tempPlaylist = Radio177050_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    // A freshly loaded list is written back to the file at once.
                    savePlaylist();

                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.stop();
                                }
                            }
                        }
                    }
                }

            } else if ("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                doPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tempPlaylist = Radio177050_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped even when no expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.melbourne.Radio177050.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText =
                        intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be the name of a PlaylistStatus constant; Enum.valueOf
                    // throws IllegalArgumentException otherwise.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusText);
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

    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * playlist; broadcasts about other playlists return at once.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateText =
                        intent.getStringExtra("com.elnovan.melbourne.extra.STATE");

                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant, otherwise
                // valueOf throws.
                final AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playbackStateText);

                switch (playbackState) {
                    // Preparing shows the pause button, starts blinking and resets the progress to
                    // "0:00" before the track plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    // A stop resets progress, shows play, and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }


                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused stops the blinker, leaving the time text in whatever visibility
                        // the last tick set.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }

                        break;
                }

                // Every state change redraws the list so the row indicators follow.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions update the seek bar only once it has been looked up; the time text
                // always follows.
                if (seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra(
                                    "com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    final String text = TimeFormatter.format(seekPosition);
                    setTimeText(text);
                } else {
                    final int seekPosition =
                            intent.getIntExtra(
                                    "com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(seekPosition);
                    setTimeText(text);
                }
            } else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");

                // Non-empty text is shown, except that a stopped service with a real title on
                // screen blanks it. Empty or missing text becomes the no_track string. After a
                // stop, for example, a title "Song" turns into "" rather than showing the late
                // text.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                // Errors replace the title; a missing message leaves it unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    // endregion

}
