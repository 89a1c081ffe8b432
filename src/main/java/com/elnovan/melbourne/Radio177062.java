/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and cached-file state through a bound AudioCacheService.
 * The list is either built at once from string-array resources or, when those arrays must be
 * expanded, requested from the Radio177062_PlaylistManager service. The manager's answer comes
 * back as a local broadcast, and PlaylistManagerReceiver installs the new list, reconciles it with
 * the service and rebinds the adapter. The activity and the service often share one Playlist
 * object, so index, shuffle and repeat changes made on one side are seen by the other. onStart
 * binds both services and registers three local receivers, and onStop undoes each of those steps.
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
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; setupPlaylistList passes this activity three times to the PlaylistAdapter
 * constructor for those roles.
 */
public class Radio177062 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Created in onCreate; the layout manager's first fully visible row is what saveListPosition
     * stores and restoreListPosition scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultId; it is later passed to
     * StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;

    /**
     * Refreshed from PodcastPreferences.getPlaybackMode on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    private static boolean defaultEnabled = true;

    private Toast toast = null;

    /**
     * Both text colors are overwritten by applyToolbarColors, first from onCreate and again when
     * the toolbar swatch arrives.
     */
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;
    private int toolbarColor;

    /**
     * Set in onServiceConnected from the binder's reference; most playback paths do nothing while
     * it is null, so controls pressed before binding completes are ignored.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set just before bindService and reset only in onStop, so onStart does not issue a second
     * bind while the first connection is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * The cache service is reached directly while bound; when it is null, download and delete
     * requests fall back to started-service intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheStatusListener;

    /**
     * Taken in onCreate and used to register and unregister the three receivers, so every
     * broadcast they handle stays inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field doubles as a registered flag: non-null means registered, and onStop
     * nulls it after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Feature switches for context-menu entries; onCreateItemContextMenu adds an entry only when
     * its switch is on, and onContextItemSelected checks the switch again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Decides whether the share item stays in the options menu and is shown as an action.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The list shown in the adapter; it is replaced by manager broadcasts and may be swapped for
     * the service's own instance when both lists match.
     */
    private Playlist playlist;
    /**
     * True when the track arrays must be expanded by the playlist manager; it drives the refresh
     * action, the reload in onRestart and the save in onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; saved and restored with
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * once by whichever of onServiceConnected or setupPlaylistList first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification; it asks for track 0 to
     * start once the playlist and service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Rotation of the default display read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Each tick flips the current-time view between visible and invisible, which makes the elapsed
     * time blink while playback is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                // blinkOn starts false, so the first tick hides the time and the next one shows it
                // again.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Flipped on every tick; the Preparing, Playing and Stopped handlers stop the timer and force
     * the view back to VISIBLE so it never stays hidden.
     */
    private boolean blinkOn = false;

    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * activity, the main thread; track-info callbacks post through it to touch dialogs safely.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the position from the service, shows it on the seek bar and time label, and reposts
     * itself every 1000 ms for as long as the service reports playing; once playback stops the
     * loop ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the label
                    // falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The repost is tied to the view that exists: the seek bar when present,
                    // otherwise the current-time label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time label is refreshed, by the same -1 rule as
                    // above.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect it stores the service, refreshes the controls, restarts blinking for a paused
     * session of this list, reconciles the two playlists and finally runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference whose get() may return null, which is why the later
            // steps recheck audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so it reflects whatever list the service
            // held at bind time.
            updatePlaybackUi();

            // Resumes blinking when the service is already paused on this same playlist, since no
            // Paused broadcast arrives for a pause that happened earlier.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Reconciliation: a matching non-empty service list replaces the activity's list so
            // both sides share one object; an empty service gets the activity's list; a service
            // holding some other non-empty list keeps it untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: with the service holding a three-track list that matches, the activity
                // adopts that instance and repoints the adapter, so the adapter shows the
                // service's current index and state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had nothing to play, so it is given this list with auto-play off
                    // and player type 3, the same value sent as the PLAYER_TYPE extra elsewhere.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over the generic pending auto-play, and
                // the return below keeps both from firing.
                if (autoPlayTrack >= 0) {
                    boolean playlistReplaced = isPlaylistPlaying();
                    // The guard leaves a paused session of this same playlist alone so it can
                    // resume where it was, instead of restarting at the requested track.
                    if (audioService.isStopped() || audioService.isPaused() && !playlistReplaced) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Both auto-play markers are cleared before returning, so a later
                    // setupPlaylistList cannot start the track a second time.
                    return;
                }

                // Same rule as above but always starting from track 0.
                if (autoPlayPending) {
                    boolean playlistReplaced = isPlaylistPlaying();
                    if (audioService.isStopped() || audioService.isPaused() && !playlistReplaced) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With serviceBound false, onStart binds again on the next start, but only if
            // serviceBinding has also been reset.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at its data file, folds this activity's own cache
     * file into it, then starts ActivityMediaTask, which needs both the playlist and the bound
     * cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder pattern as the audio connection; the reference is used right away, so it
            // is expected to be set here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The target file is selected first so that mergeAndDelete merges into it rather than
            // into an earlier selection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177062_cache.dat");
            // The task reads activity.audioCacheService from a background thread, so it is started
            // only after that field is set; onStop cancels it.
            trackInfoTask = new ActivityMediaTask();
            trackInfoTask.activity = Radio177062.this;
            trackInfoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog cycle: one shows the
     * collected track info, the other an indeterminate progress dialog while the info is fetched.
     */
    private static final int DIALOG_TRACKINFO_MEDIA = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    private static final String EVENT_CATEGORY = "Radio";
    private static final String EVENT_ACTION = "_event";
    /**
     * Lower-cases the category and appends the suffix, so the result is "radio_event".
     */
    private static String getEventName()
    {
        return EVENT_CATEGORY.toLowerCase() + EVENT_ACTION;
    }

    /**
     * requestStoragePermission and requestWriteSettingsPermission store the ringtone kind (1, 2 or
     * 3) in pendingRequestCode and the playlist position in pendingPermissionType; -1 in either
     * means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    private MenuItem refreshMenuItem;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_CODE = 50;

    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        final String action = getEventName();
        final String activity = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // No menu is built for an invalid index; for a valid index whose item is null the header
        // falls back to a generic title and the track-info entry is left out.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, so devices reporting PHONE_TYPE_NONE
            // never offer it.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The manager takes the list from its static current-playlist slot rather than from the
     * intent, so setCurrentPlaylist must run before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.elnovan.melbourne.Radio177062.PlaylistManager.action.SAVE",
            null,
            this,
            Radio177062_PlaylistManager.class
        );
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177062_playlist.json");
        // Publishes the activity's list through the manager's static slot for the SAVE action to
        // read.
        Radio177062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects the track in the activity's list, hands that list to the service and sends a play
     * intent carrying the index; if the service is not bound yet it binds with the same intent,
     * and otherwise it refreshes the controls at once.
     */
    private void playTrack(int position)
    {
        // The current index is set before the adapter lookup, so even when the service is missing
        // and nothing plays, the list's selection still moves.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than the playlist; a position the adapter cannot
        // resolve stops here with no service call.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service always plays the activity's list from this point, with auto-play off and
            // player type 3.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
            // Sent through startService, not only over the binding, so playback continues once
            // this activity unbinds in onStop.
            startService(intent);

            // updatePlaybackUi only reloads the title while this view is null, so clearing it
            // forces the new track's title to be shown.
            trackTitleView = null;

            // Binds with the play intent itself when not yet connected; onServiceConnected then
            // does the UI refresh that the else branch does right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it; null or empty text is ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text; its message is set on every call.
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
     * statusText keeps the last title shown; it is saved in instance state and compared with the
     * no_track string when playback stops.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True when the service holds the same playlist as this activity (matches), whether or not
     * audio is currently running. It is false while the service is unbound.
     */
    private boolean isPlaylistPlaying()
    {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            playing = playlist.matches(servicePlaylist);
        }

        return playing;
    }

    /**
     * Only acts when the service holds this activity's playlist, so the controls never show
     * another list's progress; it shows title, position and play/pause state and starts the
     * one-second updater while playing.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistPlaying()) {
            // Without a current track the time is reset to 0:00 and the title is left as it was.
            if (audioService.hasTrack()) {
                // The title is fetched only when the view reference has been cleared, as playTrack
                // and onStop do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                // The updater's first run is 1000 ms away; it keeps itself going afterwards while
                // the service plays.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Compares the storage state with the literal that Environment.MEDIA_MOUNTED holds.
     */
    static private boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Second step of the ringtone flow: with storage permission already granted it sets the sound
     * at once, otherwise it asks, showing a rationale first when the platform wants one; a granted
     * request finishes in onRequestPermissionsResult under the same type code.
     */
    private void requestStoragePermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingPermissionType = position;

        // Any result other than PERMISSION_GRANTED leads into the request path.
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button repeats the request; cancel, back or any other
            // button clears both pending values so a later result cannot act on them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingPermissionType = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio177062.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                        }
                    }
                );
            }
            else {
                // The ringtone kind doubles as the request code, so onRequestPermissionsResult can
                // tell the three kinds apart by code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            // Permission is already held, so it acts at once; pendingPermissionType was set to the
            // position a few lines above.
            switch (type) {
                case 1: setMediaAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setMediaAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setMediaAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM); break;
            }

            // Cleared after acting so a stray later result finds nothing pending.
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back-press and outside-touch dismissal.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener
    )
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Before API 23 (M) write access to system settings is assumed, so this returns true; from M
     * on it reports Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSystemSettings = true;

        // Example: on API 22 the check is skipped and the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSystemSettings = false;
            }
        }

        return canWriteSystemSettings;
    }

    /**
     * First step of the ringtone flow on devices without write-settings access: OK opens the
     * system screen for this package, and the result arrives in onActivityResult under code 50,
     * which moves on to the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingPermissionType = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI names this package so the system screen opens on this app's
                        // own toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.elnovan.melbourne"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            onClickListener,
            onCancelListener
        );
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise true unless the phone type
     * is PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService()
    {
        boolean isPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Example: a device with no phone radio reports PHONE_TYPE_NONE, so this returns false
            // and ringtone assignment is refused.
            isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return isPhone;
    }

    /**
     * Maps the three RingtoneManager types to their display labels for error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:     nameId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:        nameId = R.string.alarm_sound; break;
            // Any other type throws; the only callers pass TYPE_RINGTONE, TYPE_NOTIFICATION or
            // TYPE_ALARM.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(nameId);
    }

    /**
     * Final step of the ringtone flow: after checking external storage, the item, that it is not a
     * live stream and, for ringtones, telephony, it starts SetRingtoneService with the item, the
     * playlist folder and the type; each failed check shows a long toast instead.
     */
    private void setMediaAsRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams cannot become a sound, so they are rejected with a message
                    // naming the requested sound kind.
                    if (item.type.isStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        boolean hasPhone = hasPhoneService();

                        // Only TYPE_RINGTONE needs telephony: on a device without it a
                        // notification or alarm sound still proceeds, while a ringtone shows the
                        // Wi-Fi message.
                        if (hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Publishes a fresh list shell with the same folder, modes and id as onCreate, then asks the
     * manager to expand the track arrays and save the result to the JSON file; the refresh spinner
     * stays up until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.elnovan.melbourne.Radio177062.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio177062_PlaylistManager.class
        );

        // The shell holds no tracks of its own; the resource ids sent below tell the manager what
        // to fill it with.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177062/radio_playlist_629043_504518_177062";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the id, the same value onCreate uses, so lists from both paths carry
        // one id.
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();
        // Must happen before startService, because the manager reads this static slot when it
        // handles EXPAND.
        Radio177062_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177062_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177062_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177062_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177062_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177062_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner now, or defers it until the options menu is created.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards repoints it at the current list, restores
     * the scroll position, and runs any pending auto-play if the service is already connected;
     * when it is not, onServiceConnected does the auto-play instead.
     */
    private void setupPlaylistList()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later calls keep it and swap its playlist.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio177062
            );
            recyclerView.setAdapter(adapter);
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll after the adapter holds the new list, so the saved index refers to
        // the list being shown.
        restoreListPosition();

        // The auto-play markers are consumed here only when both a playlist and a service exist;
        // otherwise they wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistReplaced = isPlaylistPlaying();

                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playlistReplaced).
                if (audioService.isStopped() || audioService.isPaused() && !playlistReplaced) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistReplaced = isPlaylistPlaying();

                if (audioService.isStopped() || audioService.isPaused() && !playlistReplaced) {
                    playTrack(0);
                }
            }

            // Cleared in both branches, so pending auto-play fires at most once even when the
            // guard above blocked it.
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position goes to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads listIndex with a default of 0, so a first run scrolls to the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The index was written by saveListPosition from onPause or the refresh action.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the list's playback state name and current index,
     * and writes them synchronously with commit.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        // The state and index are stored only when a playlist exists; the scroll
                        // index is stored either way.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes before returning, so the value is on disk before onPause
                    // continues.
                    edit.commit();
                }
            }
        }
    }

    /**
     * If the refresh item exists its action view becomes a progress layout; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction()
    {
        boolean needDelay = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needDelay = false;
        }

        startProgressWhenReady = needDelay;
    }

    /**
     * Restores the plain refresh icon and drops any deferred request so a later menu build does
     * not show the spinner again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the write-settings screen returns, the ringtone flow moves on to the storage step
        // only if access is now granted and both pending values are set; otherwise the request is
        // dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION_CODE :
                if (canWriteSettings()) {
                    // Both values are checked because a cancel or negative button in either dialog
                    // resets them to -1.
                    if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                        requestStoragePermission(pendingRequestCode, pendingPermissionType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String [] permissions,
        int [] grantResults
    )
    {
        // Codes 1 to 3 are the ringtone kinds used as request codes; a denial or an empty result
        // array, as with a cancelled request, does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared for every code, including ones passed on to the superclass.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Every button does nothing until the service is bound, apart from prev and
                    // next acting on the local list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no playlist the index defaults to 0.
                        intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        final String action = getEventName();
                        final String activity = getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;

                // When the service holds another list or is unbound, the local list steps back and
                // the adapter redraws, and no audio is started.
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                    else {
                        // Playlist.previous and advance move only the activity's index here; the
                        // redraw shows the new selection.
                        if (playlist != null) {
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
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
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
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
                    // becomes SEQUENTIAL.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                        );
                    }
                    else {
                        setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                    // mode counts as OFF, so the next press selects ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (mode) {
                        case OFF:
                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                            );
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                            );
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position that onCreateItemContextMenu stored; -1 goes to the
        // superclass untouched.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id names the action, matching the groups used when the menu was built.
        int type = item.getGroupId();

        switch (type) {
            case 1:     // ringtone
                if (ringtoneEnabled) {
                    // The sound actions run a chain: system write access first if missing, then
                    // storage permission, then setMediaAsRingtone.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:     // notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:     // alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:     // share
                if (shareEnabled) {
                    String message = null;
                    int errorResId = 0;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String listeningText = buildListeningText(selectedItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(
                                    R.string.listening_to,
                                    StationNames.getName(this, accentColor)
                                );
                            }

                            message = listeningText;
                        }
                        else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorResId = R.string.error_no_playlist;
                    }

                    // Either a share text or an error string id is set above; the error id is
                    // shown as a toast when no text was built.
                    Intent intent = null;

                    if (message != null) {
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", message);
                    }
                    else {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:     // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        // Only the selected item is recorded; onPrepareDialog for the progress
                        // dialog starts the fetch for it.
                        pendingTrack = selectedItem;

                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                break;

            case 11:    // download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Builds a play intent for this position and list, wraps it in a PendingIntent
                    // and gives it to the cache service as the auto-play action for the download,
                    // directly when bound or through a DOWNLOAD intent with AUTOPLAY true.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                        // PendingIntents with equal intents and request codes collapse into one,
                        // so each gets a new code from IdGenerator.
                        int pendingIntentId = IdGenerator.next();
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
                        intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra(
                            "com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio177062_PlaylistManager.getPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                        }
                        // The load intent travels as a second PendingIntent, letting the audio
                        // service reload this playlist by file name.
                        Intent loadIntent = Radio177062_PlaylistManager.createLoadIntent(this, "Radio177062_playlist.json");
                        intent.putExtra(
                            "com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE)
                        );
                        // FLAG_IMMUTABLE keeps the receiving service from altering the wrapped
                        // intent.
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            // The bound path passes the PendingIntent straight to download; the
                            // unbound path sends the same data as intent extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            final String action = getEventName();
                            final String activity = getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:    // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (
                        selectedItem != null
                            && selectedItem.isDownloadable()
                            && !selectedItem.type.isStream()
                    ) {
                        // Plain download with no auto-play, bound or through a started intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadDefault(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:    // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:    // play
            // Groups 14 and 15 both start the selected track.
            case 15:
                playTrack(position);

                final String playAction = getEventName();
                final String playActivity = getActivityTitleForAnalytics();
                break;

            case 16:    // pause
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Pause and stop act only when the service holds this list and the chosen row
                    // is its current track; any other row is ignored.
                    boolean replaceList =
                        playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position);

                    if (replaceList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;

            case 17:    // stop
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    boolean replaceList =
                        playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position);

                    if (replaceList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;

            case 18:    // mark as unplayed
                // Marks the item unplayed: for the service's current track the player is reset
                // too, and in both cases the cached progress is set to 0; the list redraws only
                // when something changed.
                boolean changedItem = false;

                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    boolean replaceList =
                        playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position);

                    // Without a bound cache service the current track is still reset and counted
                    // as changed, but its saved progress is not cleared.
                    if (replaceList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPlayer();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        changedItem = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        changedItem = true;
                    }

                    if (changedItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:    // delete
                // Removes the cached copy, directly when bound or through a DELETE intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.elnovan.melbourne.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Returns true for every listed group, even when a feature switch kept the action from
        // running.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio177062_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String [] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * One checker is shared by all instances through this static field.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared checker under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass runs first; the layout is set through the overridden setContentView, so
        // views can be looked up after this line.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177062_activity_title);

        // The control bar is a ViewStub swapped for radio_controls; NO_ID keeps the inflated
        // layout's own root id, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // The recycler must exist in the layout; later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default id is filled in once, and only while the field still holds -1.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean trackInfoRequested = false;

        // Restores the track-info dialog contents, the status title and the refresh flags saved by
        // onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;

            // Keeps the last stream page that failed, so the fetch is not repeated after a
            // rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending track means a fetch was in progress; trackInfoRequested then makes
            // the playlist load below use a max age of 0.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags carry the refresh-action state and the expandability across
            // recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        // The AutoPlayTrack and fromNotification extras decide what starts once the service
        // connects.
        Intent intent = getIntent();
        if (intent != null) {
            // Check if the playlist view was invoked from the notification
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: after a rotation savedInstanceState is non-null, so this is false; a launch
        // from the notification also gives false; only a fresh ordinary launch gives true.
        autoPlayPending = (savedInstanceState == null && !fromNotification)
            ? true
            : false;

        // Unless the manager is loading one, a list backed by the type and file arrays is loaded through
        // the manager. Otherwise it is built here directly from resources and shown at once.
        boolean hasPlaylist = Radio177062_PlaylistManager.isLoading(this);
        // The manager is not already loading, so this activity decides how to obtain the list.
        if (!hasPlaylist) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio177062_track_types,
                R.array.Radio177062_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; the value goes to the manager as MAX_AGE_MILLISECS for
                // the saved JSON.
                long maxAge = 86400000L;

                // While track info is shown or being fetched the manager gets a max age of 0
                // instead.
                if (showingTrackInfo || trackInfoRequested) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else {
                // Arrays that need no expansion are turned into a list right here from the four
                // string arrays and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177062/radio_playlist_629043_504518_177062";
                builder = builder.withResources(
                    this,
                    R.array.Radio177062_track_files,
                    R.array.Radio177062_track_titles,
                    R.array.Radio177062_track_descriptions,
                    R.array.Radio177062_track_types
                );
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                setupPlaylistList();
            }
        }
        else {
            // A load is already under way: expandability is recomputed only on a fresh start, the
            // restored value is kept otherwise, and the spinner returns if the manager is
            // expanding.
            if (savedInstanceState == null) {
                // test if playlist expandable
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio177062_track_types,
                    R.array.Radio177062_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            // The refresh action reappears only when the manager reports an expansion in progress.
            if (Radio177062_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Assumes the window service is available; only the Display is null-checked.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Called again whenever the menu is rebuilt; refreshMenuItem is reset here each time.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with a share icon, or removed when sharing
        // is off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the built menu to the superclass overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, appends the URI for remote
     * items, uses the URI alone when there is no title, and formats the result into the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningTo = "";

        // A null item still goes through the final format with an empty argument.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
                // with only an artist it gives "Song (Artist)"; with no extras the title stays
                // bare.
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

                listeningTo = title;

                // A remote item gets its URI after one space, so a shared message points to the
                // stream.
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
            else {
                // An untitled item falls back to its URI, or to an empty string when there is
                // none.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        // The listening_to format is applied in every case, including empty text.
        listeningTo = getString(R.string.listening_to, listeningTo);

        return listeningTo;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running track-info fetch so its callback cannot show a dialog on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        // The binding itself was released in onStop; only the reference is dropped here.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        boolean handled = false;

        // Options: share builds a listening message, refresh saves the scroll and re-expands, stop
        // halts the service, and the repeat and shuffle items set their mode without a toast.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                handled = true;
                String listeningText = "";
                // Prefers the service's current track: its title unless it is the no_track
                // placeholder, plus the URI when the item is remote.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null) {
                        if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the activity's current item is described instead,
                    // but only when an index is selected.
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                // If nothing was found the station name from accentColor fills the message.
                if (listeningText.length() == 0) {
                    listeningText = getString(
                        R.string.listening_to,
                        StationNames.getName(this, accentColor)
                    );
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningText);
                startActivity(intent);
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position is saved before expansion replaces the list, so
                // setupPlaylistList can restore it.
                saveListPosition();
                expandPlaylist();

                final String action = getEventName();
                final String activity = getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(stopIntent);
                }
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

            // The shuffle items do not set handled, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            default:
                break;
        }

        // Returns true without calling the superclass when handled here.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving here covers every way the activity leaves the foreground.
        saveListPosition();

        // Pairs with onRetainCustomNonConfigurationInstance, which sets it back to true during a
        // configuration change.
        retainedInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Creates the dialogs once; onPrepareDialog fills them in each time they are shown.
        switch (id) {
            case DIALOG_TRACKINFO_MEDIA:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, so its
                // callback cannot open the info dialog afterwards.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrack = null;
                                // removeDialog drops the cached dialog, so the next showDialog
                                // builds a fresh one.
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs before every showing; the track-info case fills the cached view, and the progress
        // case starts the fetch for pendingTrack.
        switch (id) {
            case DIALOG_TRACKINFO_MEDIA:

                // Only filled while showingTrackInfo is set; the OK button and cancel clear it.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    String text;

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream text, description) shows its
                    // heading, divider and text only when the text is non-empty, and hides all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        text = trackInfoArtist;
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        text = trackInfoAlbum;
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        text = trackInfoYear;
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shouutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        text = trackInfoShoutcast;
                        if (shouutcastHeading != null) shouutcastHeading.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shouutcastHeading != null) shouutcastHeading.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View itemHeading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        text = trackInfoDescription;
                        if (itemHeading != null) itemHeading.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted because the dialog's layout has not run yet;
                            // the saved offset applies only after measuring.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (itemHeading != null) itemHeading.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACKINFO:
                // The progress dialog starts the fetch: live streams fetch stream metadata, asset
                // files are read through a file descriptor, and other files go to
                // StreamTrackInfoTask; a null item just dismisses the dialog.
                final AudioItem item = pendingTrack;

                if (item != null) {
                    // Stream items use RemoteTrackInfoTask, whose result is shown through
                    // showTrackInfo.
                    if (item.type.isStream()) {
                        // A URI that failed last time is not fetched again; an empty info object
                        // is shown at once instead.
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrack = item;

                            // The listener's result callback ends in showTrackInfo, which posts to
                            // the main handler before touching dialogs.
                            RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
                                public void onResult(StreamInfo streamInfo)
                                {
                                    showTrackInfo(item, streamInfo);
                                }

                                // A page that came but can't be read is remembered, so it is not fetched again.
                                public void onError(String uri, int code)
                                {
                                    // Error code -2 is left out, so its URI stays eligible for
                                    // another fetch.
                                    if (code != -2) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };

                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            pendingTask = task;

                            String url = item.uri;
                            task.execute(url);
                        }
                        else {
                            // Empty info makes showTrackInfo show only the item's title and
                            // description.
                            StreamInfo streamInfo = StreamInfo.empty();

                            showTrackInfo(item, streamInfo);
                        }
                    }
                    else {
                        // Non-stream items share one callback that fills title, artist, album,
                        // year and description and then opens the info dialog.
                        pendingTrack = item;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            // A null info gives empty artist, album and year, while title and
                            // description still come from the item.
                            public void onTrackInfo(TrackInfo info)
                            {
                                pendingTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACKINFO_MEDIA);
                            }
                        };

                        // Assets are opened from the APK through AssetManager.openFd; other URIs
                        // are handed to StreamTrackInfoTask as strings.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            pendingTask = task;

                            try {
                                String filename = item.uri;
                                // Example: folder
                                // "Radio177062/radio_playlist_629043_504518_177062" and uri
                                // "track.mp3" give
                                // "Radio177062/radio_playlist_629043_504518_177062/track.mp3"; a
                                // null or empty folder leaves the uri alone.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + item.uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrack = null;

                                // The post moves the dialog change out of onPrepareDialog onto the
                                // next main-loop turn.
                                if (handler != null) {
                                    final AudioItem finalItem = item;

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACKINFO);
                                            StreamInfo streamInfo = StreamInfo.empty();

                                            showTrackInfo(finalItem, streamInfo);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // The raw URI is passed on, and the listener above handles the answer.
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            pendingTask = task;

                            String url = item.uri;
                            task.execute(url);
                        }
                    }
                }
                else {
                    // With no pending item the progress dialog is removed on the next loop turn
                    // rather than during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Sets textColor from the argument, or from the toolbar theme when it is -1, derives
     * secondaryTextColor from the theme's accent, and tints the play, pause and stop icons and the
     * title and time text.
     */
    private void applyToolbarColors(int color)
    {
        // If the theme attribute does not resolve, a -1 argument leaves textColor as it was.
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                textColor = primaryColor;
            }
        }
        else {
            textColor = color;
        }
        // secondaryTextColor falls back to textColor unless the theme gives an accent.
        secondaryTextColor = textColor;

        // The theme attribute is resolved a second time to find the accent color.
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            int secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), textColor);
            secondaryTextColor = secondaryColor;
        }

        // ImageButton extends ImageView, so the control buttons can be tinted through this cast.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor)
    {
        // A toolbar swatch of -1 leaves the control bar background unchanged; the text swatch
        // always goes to applyToolbarColors.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textSwatchColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Expandable lists are checked against the manager's status on return: EXPANDED triggers a
        // new expansion, SAVED a reload with a 24-hour max age, and any other status nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // The status comes from the manager's persisted state.
            PlaylistStatus status = Radio177062_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // Not reached after an EXPANDED status because of the return above.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept across a configuration change.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Mirrors the keys read in onCreate; renaming one side alone would drop that value after
        // rotation.
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is running, and onCreate treats its
        // presence as a track-info request.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // The key spelling "LastBad7Html" must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the stored offset is left out.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate and shown through setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * View references are looked up lazily; onStop clears the seek bar and title view so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looks up the time view on first use, and the label is skipped when the layout has none.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows pause only while playing and while the service holds this list; every other case shows
     * play, so two buttons share one slot.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: the service plays another activity's list, isPlaylistPlaying is false, so play
        // stays visible here.
        if (playing && isPlaylistPlaying()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last title passed to setTrackTitle.
     */
    private String statusText;

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, persists it under PLAYLIST_MODE and shows a toast only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's list is updated separately because it may be a different instance from the
        // activity's.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // The enum name is stored, and commit writes it synchronously.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for repeat mode, except that the service is updated through its setter and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service setter runs before the activity's list changes, so a separate service list
        // is covered too.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Turns the audio service's local broadcasts into control updates, but only while the service
     * holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, including error text.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send an
                // exact PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing and Playing show pause and stop the blink; Paused shows play and
                // starts blinking; Stopped resets the time and clears the title; each state ends
                // with a list redraw.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);

                        // The blink is stopped and the time forced visible so it cannot stay
                        // hidden after a pause.
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Blinking the time is the only paused indicator besides the play button.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    // The seek bar is looked up here if missing and reset to 0 together with the
                    // label.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title unless it already shows the no_track placeholder, which
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing; the label is updated whether or not a
                // seek bar exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));

                }
                else {
                    int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track placeholder.
                String text = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");

                // While the service is stopped, incoming non-empty text is blanked so a stale
                // title is not shown.
                boolean clearText = (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped);

                // Example: stopped with statusText "Song A" gives an empty title; stopped with
                // statusText already no_track keeps the incoming text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (clearText) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it.
                String errorMessage = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Static and given the activity so the background task can call it; false when the cache
     * service is unbound or the name is empty, otherwise true only if the file exists at the
     * service's path.
     */
    private static boolean isCachedFileOnDisk(Radio177062 activity, String filename)
    {
        boolean valid = false;

        // The service field is read at call time, so an unbind during the task makes later checks
        // return false.
        if (activity.audioCacheService != null) {
            if (filename != null && filename.length() > 0) {
                final String path = activity.audioCacheService.getFilePath(filename);
                File file = new File(path);
                valid = file.exists();
            }
        }

        return valid;
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    static void syncPlaylist(Radio177062 activity, Playlist newPlaylist)
    {
        // Runs only when both the service and the new list exist; the new list is then always
        // handed to the service, even when the service had none before.
        if (activity.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service still holds the activity's old list object, no index repair is
                // needed; otherwise only a matching service list is aligned.
                if (!servicePlaylist.equals(activity.playlist)) {
                    // A service holding an unrelated list keeps it, and the method returns without
                    // handing the new one over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while its item at that index is the item
                    // the service reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                        servicePlaylist.getItem(index),
                        activity.audioService.getCurrentItem()
                    )) {
                        // Otherwise the current item is looked up in the new list by item first,
                        // then by URI; with no current item the index becomes -1.
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // Example: the current item is at 4 in the new list, so index 4 is selected
                    // there; -1 or an out-of-range index leaves the new list's selection alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state so its rows show the right
                // play or pause mark.
                newPlaylist.playbackState = activity.audioService.getPlaybackState();
            }

            // After this the service plays from the new list object with player type 3.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the manager's results: loaded and expanded lists are installed and synced, a failed
     * load falls back to expansion, and an expansion error removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Stays true when the service has no list or already holds a match for the old
                // list, meaning the new list may take its place there.
                boolean playlistReplaced = true;

                if (audioService == null) {
                    playlistReplaced = false;
                }
                else if (audioService.getPlaylist() != null) {
                    if (!audioService.getPlaylist().matches(playlist)) {
                        playlistReplaced = false;
                    }
                }

                // Modes are read from the outgoing list before it is replaced, so the user's
                // shuffle and repeat choices survive a reload.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // getCurrentPlaylist hands over the list the manager prepared. A null result leaves the
                // current list in place.
                Playlist newList = Radio177062_PlaylistManager.getCurrentPlaylist();

                // From here the activity shows the manager's new list with the carried-over modes.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the adapter rebinds, so the selected row already
                    // reflects the service's current track.
                    syncPlaylist(Radio177062.this, playlist);

                    setupPlaylistList();
                    // The loaded list is saved back through the manager once it is installed.
                    savePlaylist();

                    if (playlistReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Blinking resumes when the service is paused on this list, as in
                    // onServiceConnected.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list the manager could not load from file is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement rule as PLAYLIST_LOADED; there is no save here, because
                // expandPlaylist asked the manager to save after expanding.
                boolean playlistReplaced = true;

                if (audioService == null) {
                    playlistReplaced = false;
                }
                else if (audioService.getPlaylist() != null) {
                    if (!audioService.getPlaylist().matches(playlist)) {
                        playlistReplaced = false;
                    }
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Null means the manager had no list ready; the old list stays, but the spinner is
                // still hidden below.
                Playlist newList = Radio177062_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Radio177062.this, playlist);

                    setupPlaylistList();

                    if (playlistReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden whether or not a new list arrived.
                hideRefreshAction();
            }
            else if ("com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name; a missing name is skipped.
                String stateName = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateName);

                    // Only ERROR_EXPANDING is acted on, by removing the spinner; other statuses
                    // are ignored.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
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

    @Override
    public void onStart()
    {
        super.onStart();

        // Playback mode is re-read on each start so preference changes made elsewhere apply.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binds once per start cycle; serviceBinding stays set through onStop's unbind, so a
        // second onStart cannot rebind while the first connection is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not already bound, with no pending flag.
        if (!cacheServiceBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.melbourne.Radio177062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows whatever the service held at bind time; onServiceConnected refreshes again once
        // the binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would race with this save.
        if (playlistExpandable) {
            if (!Radio177062_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache-reconcile task is cancelled, and its onPostExecute checks isCancelled before
        // touching the list.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Each unbind is guarded by its flag, since unbinding a connection that is not bound
        // throws.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // serviceBinding is reset here, which lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;

        seekBar = null;

        // Also drops any deferred spinner request.
        hideRefreshAction();
    }

    /**
     * Brings the cache service's records in line with the playlist off the main thread, then
     * redraws the list if any record changed.
     */
    final class ActivityMediaTask extends AsyncTask
    {
        Radio177062 activity;

        @Override
        protected Object doInBackground(Object [] params)
        {
            // Set when any item's record changes, and returned to onPostExecute.
            boolean dirty = false;

            Playlist list = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;

            // Needs both a playlist and a bound cache service; otherwise it returns false.
            if (list != null && cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService player = activity.audioService;
                if (player != null) {
                    boolean matchesService = list.matches(player.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one for the isCurrent checks below.
                    AudioItem currentItem = (matchesService ? player.getCurrentItem() : AudioItem.empty());

                    int count = list.size();
                    // The loop checks isCancelled each step so onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean needsUpdate = false;
                        boolean isCurrent = item.matches(currentItem);
                        // Only items the cache service knows about are reconciled.
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // Example: an item flagged downloaded while caching is off, or
                                // whose file is gone, loses the flag.
                                if (!keepCached || !isCachedFileOnDisk(activity, cacheItem.fileName)) {
                                    cacheService.setItemDownloaded(uri, false);
                                    needsUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && isCachedFileOnDisk(activity, cacheItem.fileName)) {
                                    cacheService.setItemDownloaded(uri, true);
                                }
                                else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded when auto-download is on, except streams
                            // and non-downloadable items.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isStream()) {
                                        cacheService.downloadDefault(item.uri);
                                    }
                                }
                            }
                            else {
                                // A PLAYING or STREAMING mark on any item other than the service's
                                // current track of this list is turned into STOPPED.
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!matchesService || !isCurrent) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }

                        // The current track of this list is then marked STREAMING, PLAYING or
                        // PAUSED from the player's live state.
                        if (matchesService) {
                            if (isCurrent) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                }
                                else if (player.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }

                        if (needsUpdate) {
                            dirty = true;
                        }
                    }
                }
                else {
                    // Without a player only the download flags are reconciled.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean needsUpdate = false;
                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!keepCached || !isCachedFileOnDisk(activity, cacheItem.fileName)) {
                                    cacheService.setItemDownloaded(uri, false);
                                    needsUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && isCachedFileOnDisk(activity, cacheItem.fileName)) {
                                    cacheService.setItemDownloaded(uri, true);
                                }
                                else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                        }

                        if (needsUpdate) {
                            dirty = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return dirty;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground's boolean arrives here boxed as Boolean.
            Boolean dirty = (Boolean) result;

            // A cancelled task leaves the list alone.
            if (!isCancelled()) {
                if (dirty) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The running cache-reconcile task; started from cacheServiceConnection and cancelled in
     * onStop.
     */
    private ActivityMediaTask trackInfoTask;

    /**
     * Root of the inflated track-info dialog, set in onCreateDialog.
     */
    private View trackInfoView;

    /**
     * These fields hold the track-info dialog contents between onPrepareDialog calls and across
     * recreation through instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched, saved across rotation so the fetch is requested again.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile so a value written by a fetch callback is seen by isNewTrackInfo on another thread.
     */
    volatile String lastBadHtml;

    /**
     * Asks the manager to load the saved JSON file no older than maxAge; the answer comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
            "com.elnovan.melbourne.Radio177062.PlaylistManager.action.LOAD",
            null,
            this,
            Radio177062_PlaylistManager.class
        );
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177062_playlist.json");
        // The max age goes in milliseconds as a long extra.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True for a non-null URI other than the one last recorded as bad; null is never fetched.
     */
    private boolean isNewTrackInfo(String htmlHeader)
    {
        return (htmlHeader != null && !htmlHeader.equals(lastBadHtml));
    }

    /**
     * Clears the pending fetch, then on the main thread closes the progress dialog, builds the
     * title and stats text from the stream info and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        pendingTrack = null;

        // Called from task callbacks, so dialog work is posted to the main-thread handler.
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run()
                             {
                                 removeDialog(DIALOG_GETTING_TRACKINFO);

                                 // Reference comparison: an info object counts as empty only if it
                                 // is the object that StreamInfo.empty() returns here.
                                 if (info != null && info != StreamInfo.empty()) {
                                     String newline = System.getProperty("line.separator");
                                     String text = "";

                                     // The song title from the metadata goes under the item title
                                     // after a blank line; example: item "Station", song "Tune"
                                     // gives "Station", a blank line, then "Tune".
                                     String note = info.getSongTitle();
                                     if (note.length() > 0) {
                                         note = item.title + newline + newline + note;
                                     }
                                     else {
                                         note = item.title;
                                     }

                                     trackInfoTitle = note;

                                     // Status 0 counts as offline and any other value as online.
                                     boolean online = info.status != 0;
                                     if (online) {
                                         text += getString(R.string.metadata_status_online);
                                     }
                                     else {
                                         text += getString(R.string.metadata_status_offline);
                                     }
                                     text += newline;
                                     // Each stat line is a formatted string joined with the
                                     // platform line separator.
                                     text += getString(
                                         R.string.metadata_current_listeners,
                                         info.currentListeners,
                                         info.uniqueListeners
                                     );
                                     text += newline;
                                     text += getString(R.string.metadata_peak_listeners, info.peakListeners);
                                     text += newline;
                                     text += getString(R.string.metadata_max_listeners, info.maxListeners);
                                     text += newline;
                                     text += getString(R.string.metadata_bitrate, info.bitrate);
                                     trackInfoShoutcast = text;
                                 }
                                 else {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 }
                                 // Stream info has no artist, album or year, so those sections are
                                 // hidden.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;

                                 // Set before showDialog so onPrepareDialog fills the view.
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACKINFO_MEDIA);

                                 isNewTrackInfo(item.uri);
                             }
                         }
            );
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }
}
