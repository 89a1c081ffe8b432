/*
 * Runs a radio screen that lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService and tracks download state through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when expandable, requested from
 * Radio177044_PlaylistManager; that manager's local broadcasts hand the finished playlist back
 * through a static slot, and the receiver swaps it in, syncs the service copy and refreshes the
 * adapter. Buttons, list clicks and context menu groups become intents to the services, while
 * AudioServiceReceiver pushes state, position and title changes back into the controls. onStart
 * binds both services and registers the receivers, and onStop saves, cancels, unbinds and
 * unregisters them.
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

////////////////////////////////////////////////////////////////////////////////////////////////////

public class Radio177044 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable
     * queries it with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Filled from the vibrant swatch in onToolbarSwatchReady and applied by setToolbarTheme as the
     * background of the music_controls layout; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text pushed into the track title view. setTrackTitle updates it even when the view is
     * missing, so onSaveInstanceState can keep it under "StatusText". The receiver also compares
     * it with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in connection.onServiceConnected and set to null in onDestroy. Almost
     * every caller checks it for null first, because UI events and broadcasts can arrive before
     * the bind completes.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop. The null check in
     * onStart keeps a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true only inside cacheConnection.onServiceConnected; onStop reads it to decide whether
     * unbindService is needed.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null before connection. Context menu actions fall back to
     * startService intents with AudioCache actions when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created on every cache connection and cancelled in onStop, so the background
     * pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated once per dialog creation in onCreateDialog(2).
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area in the track info dialog. It is saved in
     * onSaveInstanceState and re-applied by a posted scrollTo, and showTrackInfo resets it to 0
     * for new content.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written by showTrackInfo, saved and restored across
     * recreation, and rendered by onPrepareDialog(2). A null or empty value hides that row's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as the parcelable
     * "GettingTrackInfo", and a restored non-null value makes onCreate treat track info as
     * pending. showTrackInfo clears it once results arrive.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Volatile because the fetch callbacks may touch it off the main thread. isNewBadHtml compares
     * a stream uri against it, and it is persisted under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the playlist manager rather than built directly. It gates saving in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests one automatic start of track 0. onCreate sets it only for a fresh launch not coming
     * from a notification, and whichever of refreshPlaylistAdapter or the service connection first
     * sees both playlist and service consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item exists only while the options menu includes it. Null means the
     * spinner cannot be shown yet, so startRefreshAnimation records progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show the refresh spinner once the menu is created. It is saved as
     * "StartProgressWhenActionReady" so an expansion in progress still shows after rotation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists
     * and is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible. The OK button and cancel listener
     * of dialog 2 clear it, and onCreate uses it to pick the playlist reload age.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It may be replaced wholesale by the playlist manager's
     * result, or by the service's own instance when their ids match on connection.
     */
    private Playlist playlist;
    private CacheLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultId. Share
     * text falls back to that station's name.
     */
    int stationId = -1;
    /**
     * Context menu group (1, 2 or 3) of a ringtone request waiting on a permission; -1 means
     * nothing is pending. It is also used as the storage permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist index of the track chosen in the context menu,
     * since callers pass trackIndex here; setRingtone looks the item up by it. -1 means none.
     */
    private int pendingTrackType = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value applies only before
     * the first start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme in onCreate and again when a swatch arrives; it tints the
     * play, pause and stop icons and the text views.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bindService call still
     * waiting, so onStart does not issue a second bind while one is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * All three start false, so the ringtone, notification and alarm context menu entries are not
     * added unless these are turned on.
     */
    private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false;
    private boolean shareEnabled = true, shareMenuVisible = true;
    /**
     * Current phase of the time blink; the blinkTimer runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper; showTrackInfo relies on this to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, left at -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes precedence
     * over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used as the analytics title; several play paths also call it and discard the result.
        return getString(R.string.Radio177044_activity_title);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void requestWriteSettingsPermission(int requestCode, int trackType) {
        // Stored so onActivityResult(50) can resume the same request once the user returns from
        // the system settings screen.
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackType;
        String message = getString(R.string.write_settings_permission_request);

        // One listener serves both buttons, with which telling them apart. Only the positive
        // button keeps the pending values alive for the settings round trip; negative and any
        // other value drop them.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio177044.this.pendingRequestCode = -1;
                        Radio177044.this.pendingTrackType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Targets this app's own package, so the system opens the write-settings
                        // toggle for this app.
                        Uri address = Uri.parse("package:com.elnovan.melbourne");
                        intent.setData(address);
                        // Request code 50 is the one onActivityResult checks before retrying the
                        // ringtone.
                        Radio177044.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio177044.this.pendingRequestCode = -1;
                        Radio177044.this.pendingTrackType = -1;
                        break;
                }
            }
        };

        // Dismissing with back or an outside tap also abandons the request.
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio177044.this.pendingRequestCode = -1;
                Radio177044.this.pendingTrackType = -1;
            }
        };

        showPermissionDialog(message, listener, cancel);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use and afterwards only swaps in the current playlist, so
        // the list keeps its adapter across reloads. The saved scroll position is restored next,
        // and then any pending auto-play is consumed. Without a RecyclerView nothing happens,
        // including auto-play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio177044));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Auto-play needs both the playlist and the service. If the service is not bound yet, the
        // same rule runs later in connection.onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.matches(servicePlaylist);

                // Playback starts only when the service is idle or paused on another playlist. For
                // example, autoPlayTrack 2 with the service paused on this very playlist leaves
                // playback alone.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Both flags are cleared whether or not playback started, so a launch auto-plays
                // at most once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.matches(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void restoreListScroll() {
        // Reads "listIndex" from the activity's private preferences, defaulting to position 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    void saveListScroll() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example before layout, and that case is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state name and current index are written next to the scroll
                        // position. commit writes synchronously, which matters because this runs
                        // from onPause.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the activity preferences that hold the scroll
        // position; it keeps the "PLAYLIST_MODE" and "REPEAT_MODE" choices.
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", MODE_PRIVATE);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Playlist.ShuffleMode getPlaybackOrder() {
        // Precedence is the activity's playlist, then the service's shuffle mode, then SEQUENTIAL
        // when neither exists.
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
        // The activity copy, the service copy and the stored preference are all updated so every
        // reader agrees. The toast appears only for a non-empty message; the options menu passes
        // null to change the mode silently.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // The service playlist can be a separate object from this.playlist, so it is set
        // explicitly.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated through setRepeatMode rather than a field, and the playlist field
        // is set too, so the repeat button's next cycle reads the new value.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setRingtoneWithPermission(int requestCode, int trackType) {
        // Stores the request first, because the permission dialog and system callbacks finish
        // later and need it. Without WRITE_EXTERNAL_STORAGE it either explains why and then asks,
        // or asks at once; the answer comes back to onRequestPermissionsResult with this same
        // request code. With the permission already granted it sets the sound immediately.
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackType;

        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio177044.this.pendingRequestCode = -1;
                                Radio177044.this.pendingTrackType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused as the permission request
                                // code, so onRequestPermissionsResult can map 1, 2 or 3 back to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Radio177044.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Radio177044.this.pendingRequestCode);
                                break;
                            default:
                                Radio177044.this.pendingRequestCode = -1;
                                Radio177044.this.pendingTrackType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio177044.this.pendingRequestCode = -1;
                        Radio177044.this.pendingTrackType = -1;
                    }
                };

                showPermissionDialog(message, listener, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Maps the context menu group to a RingtoneManager type. For example, requestCode 2
            // with trackType 5 calls setRingtone(5, TYPE_NOTIFICATION); codes outside 1 to 3 do
            // nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no permission callback will follow on this path.
            this.pendingRequestCode = -1;
            this.pendingTrackType = -1;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install time, so the check only
        // applies from M onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {

        // Positive and negative buttons share one listener; the cancel listener covers dismissal
        // without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setTimeText(String timeString) {
        // The view is looked up once and cached; onStop does not clear this cache, unlike the
        // title view and seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing. Otherwise Playlist.matches decides, which the comment
        // in expandPlaylist ties to the playlist id.
        if (audioService == null) {
            return false;
        }

        if (playlist == null) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        return playlist.matches(servicePlaylist);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setTrackTitle(String trackTitle) {
        // The text is recorded even if the view cannot be found, so it still reaches the saved
        // state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // A single Toast is created lazily and reused, so a rapid series of messages replaces
            // the text instead of queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String getRingtoneTypeName(int type) {
        // Gives the localized name used in error messages. Any type other than the three
        // RingtoneManager constants throws IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setRingtone(int trackType, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and telephony for the ringtone type only. Each failure shows a long toast and
        // stops. On success SetRingtoneService receives the item, the playlist folder and the
        // type.
        if (!isExternalStorageMounted()) {
            String typeString = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist != null) {
            // An out-of-range index yields null and the selected-item error rather than an
            // exception.
            item = (playlist.isValidIndex(trackType)) ? playlist.getItem(trackType) : null;
            if (item != null) {
                // Live streams have no file to install, so every sound type is refused for them.
                if (item.type.isStream()) {
                    String typeString = getRingtoneTypeName(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, typeString);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // A device without a phone radio can still take notification and alarm sounds;
                // only TYPE_RINGTONE is refused.
                if (!hasTelephony()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The flag is narrowed to this playlist, so when the service plays some other list the
        // play button still shows. For example, service playing with a different playlist id hides
        // pause and shows play.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void applyToolbarTheme(int color) {
        // -1 asks for the text color of the toolbar_theme attribute. If that attribute resolves to
        // 0, primaryColor keeps its earlier value. A real color passed in is used directly.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, theme);
                color = ThemeUtils.getTextColor(themeContext);
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // secondaryColor defaults to the primary color and is replaced by the themed accent only
        // when the theme attribute resolves.
        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, theme);
            this.secondaryColor = ThemeUtils.getAccentColor(themeContext, this.primaryColor);
        }

        ImageView icon;

        // SRC_IN keeps each icon's alpha shape and replaces its color, so the three buttons and
        // two labels share one tint.
        icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;
        text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is returned. A phone type of PHONE_TYPE_NONE
        // reports false and blocks ringtone entries.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored. The two analytics
        // calls after playTrack only compute values that are discarded here.
        if (position < 0) {
            return;
        }

        playTrack(position);

        Radio177044.getEventName();
        getActivityTitleForAnalytics();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry encodes the action in its group id and the track position in its item id,
        // which onContextItemSelected decodes. The track info entry is added only when the item
        // exists, and the header falls back to a generic title otherwise.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone entry needs both the flag and a phone radio, matching the check in
            // setRingtone.
            if (hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Builds an empty playlist with this screen's folder, shuffle mode and id, and passes it
        // to the manager through the static setLoadedPlaylist slot together with the resource
        // array ids to expand. The application context is used for the intent's component. The
        // result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.elnovan.melbourne.Radio177044.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio177044_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The playlist handed to the manager carries an id equal to this class name.
        // matches comparisons between the activity and the service rely on this id.
        builder.folder = "Radio177044/radio_playlist_629043_504518_177044";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio177044_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177044_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177044_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177044_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177044_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177044_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void savePlaylist() {
        // Hands the live playlist over through the same static slot before starting the SAVE
        // action, so the manager writes the current object to the JSON file.
        Intent intent = new Intent("com.elnovan.melbourne.Radio177044.PlaylistManager.action.SAVE", null,
                this, Radio177044_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177044_playlist.json");
        Radio177044_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static String getEventName() {
        // Lower-cases the fixed type and joins it, giving "radio_event".
        String typeName = "Radio";
        return typeName.toLowerCase() + "_" + "event";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void startRefreshAnimation() {
        // Before the options menu exists there is no item to animate, so the request is remembered
        // and onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem == null) {
            progressWhenReady = true;
            return;
        }

        // Replacing the action view with the refresh_progress layout shows the spinner; passing
        // null in stopRefreshAnimation restores the icon.
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        progressWhenReady = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // The flag is cleared even without a menu item, so a menu created afterwards does not show
        // a stale spinner.
        progressWhenReady = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void startBlinking() {
        // blinkTimer is a field initializer near the end of the class; the null check guards it.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void stopBlinking() {
        // Stopping can leave the time label in its INVISIBLE phase, so it is forced visible.
        // Nothing happens unless both the timer and the cached time view exist.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void resetProgress() {
        // Resets the seek bar and time label to the start, looking the seek bar up again if onStop
        // cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from the non-empty parts and omits the brackets
        // when none exist. For example, title "Song", empty album, artist "Band" and year "1999"
        // give "Song (Band, 1999)". Remote items get a space and their uri appended. Without a
        // title the uri stands alone, and the result is wrapped in the listening_to string.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (item.isRemote()) {
                    nowPlayingText = ((nowPlayingText.length() > 0) ? nowPlayingText + " " : nowPlayingText)
                            + item.uri;
                }
            } else {
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setToolbarTheme() {
        // Applies toolbarColor to the controls strip; when no LinearLayout with that id is found
        // nothing changes.
        LinearLayout background = (LinearLayout)findViewById(R.id.music_controls);
        if (background != null) {
            background.setBackgroundColor(toolbarColor);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is fetched first because onStart registers all three
        // receivers through it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177044_activity_title);

        // Inflates the radio controls into the stub. setInflatedId(View.NO_ID) keeps the ids of
        // the inflated layout itself, and a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all route to onClick, which tells them apart by view id.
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

        // The RecyclerView is used without a null check, so the layout must contain R.id.recycler.
        // Later code such as playTrack dereferences it directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station was set before onCreate, so the default from StationNames is used.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean trackInfoPending = false;
        // Restores the dialog and fetch state. A restored pendingItem marks track info as pending
        // even if the dialog flag was false, which later makes onCreate ask for a fresh playlist
        // load.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view right away so it shows before any service
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reads auto-play requests from the launching intent. A notification launch returns to
        // what is already playing rather than starting track 0.
        boolean launchedByNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedByNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A rotation or other recreation brings a saved state and therefore no auto-play. For
        // example, a fresh launch from the launcher gives true and a notification tap gives false.
        autoPlayPending = (savedInstanceState == null) && !launchedByNotification;

        // When the manager is already loading, its broadcast will deliver the playlist, so nothing
        // is started here. Otherwise expandable lists are loaded through the manager, and fixed
        // lists are built at once from the four resource arrays and shown. On a recreated activity
        // the restored flags are kept instead of being recomputed.
        if (!Radio177044_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177044_track_types,
                    R.array.Radio177044_track_files);
            // The maximum age passed to loadPlaylist depends on whether track info is showing or
            // pending: the one-day value when neither is, 0 otherwise.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload from the saved copy unless it is older than one day
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.folder = "Radio177044/radio_playlist_629043_504518_177044";
                Playlist.PlaylistBuilder builder = b.withResources(this, R.array.Radio177044_track_files,
                        R.array.Radio177044_track_titles, R.array.Radio177044_track_descriptions,
                        R.array.Radio177044_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name as id is what Playlist.matches compares against the service's
                // playlist.
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio177044_track_types,
                        R.array.Radio177044_track_files);
                // A fresh activity during an ongoing load still needs the refresh item, and a
                // running expansion shows its spinner at once.
                refreshNeeded = playlistExpandable;
            }

            if (Radio177044_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // The window manager's default display gives the current rotation for displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its color from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Play hands this playlist to the service and starts at the current
        // index. Pause and stop send the matching service actions. Previous and next either drive
        // the service or, when it is busy with another list, just move the local index. The
        // shuffle and repeat indicators cycle their modes.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Without a bound service the play button does nothing; the playlist index defaults to
            // 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent requestIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                requestIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                requestIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                startService(requestIntent);

                Radio177044.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When another playlist is playing, only the local current index moves, and the
            // adapter is refreshed so the highlighted row follows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, with a toast naming the new state.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing playlist
            // as OFF. For example, ONE_TRACK becomes ALL_TRACKS and shows repeating_all_songs.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each showDialog display. Id 2 fills the track info view from the trackInfo
        // fields. Id 3 starts the background fetch for pendingItem, whose callbacks end in
        // showTrackInfo or a fallback runnable.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The dialog is filled only while it is meant to be showing and its view exists.
                // An empty title falls back to track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String s = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(s);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text are shown or hidden together so empty fields leave
                    // no blank rows. The same pattern repeats for album, year, the
                    // trackInfoShoutcast field and the description.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out; an
                            // immediate scrollTo could be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Picks a fetch by item kind. Stream uris different from lastBadHtml use
                // RemoteTrackInfoTask, and others get an empty StreamInfo at once. Assets are
                // opened through an AssetFileDescriptor, and other files go to StreamTrackInfoTask
                // by uri. The task is stored so cancelling the progress dialog can stop it.
                AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            Radio177044_TrackInfoResultListener listener = new Radio177044_TrackInfoResultListener(this, item);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            pendingTrackTask = task;
                            task.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        Radio177044_TrackInfoCallback listener = new Radio177044_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            pendingTrackTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "A" and uri "b.mp3" give "A/b.mp3"; a null or empty
                                // folder leaves the uri alone.
                                String filePath = ((folder != null) && !"".equals(folder)) ?
                                        folder + "/" + fileName : fileName;
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{ fd });
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                pendingTrackTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio177044_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            pendingTrackTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                    }
                } else {
                    // With no item to look up, a failure runnable is posted to report it.
                    if (handler != null) {
                        handler.post(new Radio177044_TrackInfoFailureRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Pending state is cleared at once, so a save in between does not restart the fetch. The
        // UI work is posted to the handler because fetch callbacks may call this from a background
        // thread.
        pendingTrackTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than dismiss, drops the progress dialog so the next
                    // showDialog(3) builds it fresh.
                    removeDialog(3);
                    String trackDescription;
                    // Stream metadata is compared by identity with StreamInfo.empty(). A song
                    // title is added under the item title with a blank line between, and online
                    // status, listener counts, peak, maximum and bitrate go on separate lines into
                    // trackInfoShoutcast.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String onlineString = getString((info.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersString = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakString = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxString = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, info.bitrate);
                        trackDescription = onlineString + newLine + listenersString + newLine +
                                peakString + newLine + maxString + newLine + bitrateString;
                    } else {
                        trackInfoTitle = item.title;
                        trackDescription = "";
                    }
                    trackInfoShoutcast = trackDescription;
                    // Artist, album and year are blanked so onPrepareDialog hides their rows, and
                    // the item's own description fills the description row.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Radio177044.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isNewBadHtml(String id) {
        // True for any non-null id other than lastBadHtml. For example, with lastBadHtml null any
        // stream uri counts as new, and a null id is never new.
        return (id != null) && (!id.equals(lastBadHtml));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean cacheExists(String path) {
        // Needs a bound cache service and a non-empty name. The name is resolved through
        // getFilePath and the file is checked on disk.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver reacts
        // to NOT_LOADED by expanding the playlist from resources.
        Intent intent = new Intent("com.elnovan.melbourne.Radio177044.PlaylistManager.action.LOAD", null,
                this, Radio177044_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177044_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onUserLeaveHint() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded again into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means no vibrant color, so the background is left alone, while the text color still
        // goes to applyToolbarTheme, which treats -1 as a request for the theme color.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            setToolbarTheme();
        }
        applyToolbarTheme(textColor);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateItemContextMenu; -1 and unknown
        // groups go to the superclass. Every handled group returns true even if its preconditions
        // fail and nothing happens.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();

        switch (menuGroup) {
            // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the
            // fetch.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Ringtone groups first need the system write-settings grant and only then the storage
            // permission. A missing grant detours through the settings screen, and
            // onActivityResult resumes the request. The track index travels as the second
            // argument.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares the now-playing text for the chosen row, or the station name when the text
            // comes out empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
            // Download-and-play wraps an AudioService PLAY intent in a PendingIntent that the
            // cache service fires after downloading. The intent carries the index, player type,
            // playlist id, manager key prefix, title and a nested PendingIntent from
            // createLoadIntent for the playlist JSON. Only downloadable, non-stream items qualify.
            case 11: {
                // Download and play
                if (playlist == null) {
                    break;
                }
                AudioItem downloadItem = playlist.getItem(trackIndex);
                if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isStream()) {
                    // Fresh request codes from IdGenerator keep these PendingIntents from being
                    // merged with earlier ones that have equal intents.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = downloadItem.title;

                    Intent downloadIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this,
                            AudioService.class);
                    downloadIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
                    downloadIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        downloadIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    downloadIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio177044_PlaylistManager.getKeyPrefix());
                    if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                        downloadIntent.putExtra("com.elnovan.melbourne.extra.TITLE", trackTitle);
                    }

                    Intent loadPlaylistIntent = Radio177044_PlaylistManager.createLoadIntent(this,
                            "Radio177044_playlist.json");
                    downloadIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            downloadIntent, PendingIntent.FLAG_IMMUTABLE);

                    if (pendingIntent != null) {
                        // With the cache service bound the download starts directly; otherwise the
                        // DOWNLOAD action carries the autoplay PendingIntent to it.
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                            intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        Radio177044.getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // The same eligibility check as download-and-play, but with autoplay off and the cache
            // service's default download when bound.
            case 12: {
                // Download
                if (playlist == null) {
                    break;
                }
                AudioItem downloadItem = playlist.getItem(trackIndex);
                if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isStream()) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadDefault(downloadItem.uri);
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the selection is ignored.
            case 13: {
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null) {
                        audioCacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;
            }
            // Both groups start playback of the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(trackIndex);

                Radio177044.getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track; auto-play is turned off first.
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.matches(servicePlaylist);
                    boolean playingThisTrack = (playingThisPlaylist && (playlist.isCurrentIndex(trackIndex)));
                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent requestIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(requestIntent);
                    }
                }
                break;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.matches(servicePlaylist);
                    boolean playingThisTrack = (playingThisPlaylist && (playlist.isCurrentIndex(trackIndex)));

                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the stored playback progress of a row to 0. For the current track the player
            // itself is reset too, and for other rows the progress is reset only when the cache
            // service is bound. The adapter is refreshed so the row shows the change.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.matches(servicePlaylist);
                    boolean playingThisTrack = (playingThisPlaylist && (playlist.isCurrentIndex(trackIndex)));

                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent when unbound.
            case 19: {
                // Delete cached file
                if (playlist == null) {
                    break;
                }
                AudioItem downloadItem = playlist.getItem(trackIndex);
                if (downloadItem == null) {
                    break;
                }
                if (audioCacheService == null) {
                    Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", downloadItem.uri);
                    startService(intent);
                } else {
                    audioCacheService.deleteCachedFile(downloadItem.uri);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void playTrack(int trackIndex) {
        // The item is read from the adapter, not the playlist, so both must already hold the same
        // list. Without an item or a bound service only the local index changes. trackTitleView is
        // cleared so updateNowPlayingUi looks the view up again and writes the new title.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent requestIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            requestIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
            startService(requestIntent);

            trackTitleView = null;

            // If the service is not bound, binding with the same intent lets onServiceConnected
            // refresh the UI later; otherwise the UI is updated now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(requestIntent, connection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carries the service's position and playback state into a freshly loaded playlist. If the
        // service plays some unrelated playlist it is left untouched. A null service playlist
        // still gets the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The index is trusted only if the item there is the service's current item;
                    // otherwise the current item is searched by identity, then by uri. For
                    // example, a service at index 4 whose track now sits at 2 ends at 2, and a
                    // track no longer present leaves the index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the new object reports the same state
                // as the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles cache records with the files on disk and with what the service is playing, in
         * the background. It reads the activity's fields directly, so activity must be set before
         * execute. The Boolean result is true when any record changed, which triggers an adapter
         * refresh.
         */
        Radio177044 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;

            // Work happens only with both a playlist and a bound cache service.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in, so no row matches
                    // the current track.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each item, so cancelling from onStop ends the loop early.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingThisTrack = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // The downloaded flag is dropped when caching is off or the file
                                // is gone. A DOWNLOADED state without the flag is either confirmed
                                // or reset to NONE.
                                if (cacheItem.downloaded) {
                                    boolean isCached = cacheEnabled && activity.cacheExists(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && activity.cacheExists(cacheItem.fileName);
                                    if (isCached) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on.
                                // Entries still marked playing or streaming but no longer current
                                // are set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !playingThisTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record is set from the live service state each
                            // pass and counts as a change, so the adapter refreshes while
                            // something plays.
                            if (playingThisPlaylist && playingThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file consistency is checked; continue skips
                    // records needing no change so they do not set changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isCached = cacheEnabled && activity.cacheExists(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = cacheEnabled && activity.cacheExists(cacheItem.fileName);
                                        if (isCached) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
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

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed from the Boolean built in doInBackground. The adapter is
            // refreshed only when a change was reported.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this playlist, so other lists
            // do not move this screen's controls. This includes every broadcast that arrives
            // before the service is bound.
            String action = intent.getAction();

            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            if (!isPlayingThisPlaylist) {
                return;
            }

            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the extra to hold an exact PlaybackState name; a null or
                // unknown string throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Stopping resets progress and the buttons. The title is blanked unless it
                    // already shows no_track.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the service's title is shown, the pause button appears and
                    // the progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The adapter is refreshed after every state change so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value feeds both the seek bar and the formatted time; without
                // a seek bar only the label updates. A missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text while the service is stopped
                // blanks the title, unless the title already shows no_track; for example, a
                // stopped service and statusText "Song" give "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    void updateNowPlayingUi() {
        // Refreshes the controls from the service while it plays this playlist. The title is
        // written only when trackTitleView is null, that is after onStop or playTrack cleared it.
        // A position of -1 shows 0:00. The seek poll starts one second later when playing.
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String nowPlayingText = audioService.getCurrentTitle();
                    setTrackTitle(nowPlayingText);
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                   setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's five broadcasts for this screen's playlist: load, not loaded,
            // saved, expanded and error.
            String action = intent.getAction();

            if ("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // The check runs against the old playlist before it is replaced: true when the
                    // service has no playlist or its id matches, false when the service is
                    // unbound.
                    isPlayingThisPlaylist = ((servicePlaylist == null) || servicePlaylist.matches(playlist));
                }

                // Repeat and shuffle are read from the old playlist first so the new object
                // inherits the user's choice.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist trackList = Radio177044_PlaylistManager.getLoadedPlaylist();
                if (trackList != null) {
                    // The manager's object becomes this.playlist; syncServicePlaylist then copies
                    // over the service's index and state before the adapter sees it.
                    playlist = trackList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused service shows the blinking time after the swap.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy, or one too old, leads to a full expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    isPlayingThisPlaylist = ((servicePlaylist == null) || servicePlaylist.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist trackList = Radio177044_PlaylistManager.getLoadedPlaylist();
                if (trackList != null) {
                    playlist = trackList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager's slot held no playlist.
                stopRefreshAnimation();
            } else if ("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored, and valueOf throws for names outside
                // PlaylistStatus. Only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStart() {
        // The player type is refreshed from preferences. The START action binds AudioService
        // unless a bind is done or in flight, and the cache service is bound unless already
        // connected. Each receiver is registered only when its field is null. These are local
        // broadcasts, so only senders in this process reach them.
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        if ((!serviceBound) && !serviceBinding) {
            serviceBinding = true;
            Intent requestIntent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            requestIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(requestIntent, connection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // All five audio actions share one receiver, which filters by action inside onReceive.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177044.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // This restores the controls when the service is already bound; otherwise
        // onServiceConnected does the same.
        updateNowPlayingUi();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving. The cache pass is
        // cancelled before unbinding because it reads audioCacheService.
        super.onStop();

        if (playlistExpandable && !Radio177044_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // serviceBinding is reset only together with a completed bind, so a bind that never
        // connected still blocks a new one in onStart.
        if (serviceBound) {
            unbindService(connection);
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

        // Clearing the cached views makes the next updateNowPlayingUi look them up and write the
        // title again.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestart() {
        // Applies only to expandable playlists. After a stop it repeats an expansion the manager
        // reports as EXPANDED, or reloads a SAVED copy no older than a day; other statuses change
        // nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio177044_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 1 day
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        // Any running info fetch is cancelled so its callback cannot post dialogs to a destroyed
        // activity; the service reference is dropped before the superclass tears down.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item, when visible, is forced into the toolbar with its icon. The refresh item
        // is kept only for expandable playlists, and a spinner requested before the menu existed
        // starts now.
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
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set result to true are consumed here; the others, including the shuffle
        // items, also reach the superclass.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String tempTitle = "";
                // Share text prefers the service's title, ignoring the no_track placeholder, and
                // adds the uri of a remote current item. It then falls back to the playlist's
                // current row, and finally to the station name. For example, title "Song" and
                // remote uri U give listening_to("Song") followed by a space and U.
                if ((audioService != null) && audioService.hasTrack()) {
                    String serviceTitle = audioService.getCurrentTitle();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0) &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        tempTitle = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (tempTitle.length() > 0) {
                            tempTitle = tempTitle + " ";
                        }
                        tempTitle = tempTitle + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    tempTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareTitle;
                if (tempTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, StationNames.getName(this, stationId));
                } else {
                    shareTitle = tempTitle;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                result = true;
                break;
            }
            // The scroll position is saved first so the refreshed list can return to the same row.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                Radio177044.getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // Shows the no_current_track toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            default:
                break;
        }

        if (result) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys mirror those read in onCreate. pendingItem is written only during a fetch, and
        // the scroll offset is read live from the dialog view, falling back to the stored value
        // when the dialog is not showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 builds the track info dialog around a newly inflated view, and both ways of closing
        // it clear showingTrackInfo. Id 3 builds the indeterminate progress dialog for a fetch.
        // Other ids go to the superclass.
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog popup = new ProgressDialog(this);
                dialog = popup;
                String infoString = getString(R.string.getting_track_info);
                popup.setMessage(infoString);
                popup.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request builds a
                // new one; with no task running nothing is cleared.
                popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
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

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause() {
        // The scroll position, playback state and index are persisted each time the screen leaves
        // the foreground.
        super.onPause();

        saveListScroll();

        configChanging = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised here and lowered again in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If access was granted and a
        // request is pending, the ringtone flow resumes at the storage permission step; otherwise
        // the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackType != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups passed to requestPermissions. On a
        // grant the stored track index is used, and an empty result array counts as a denial. The
        // pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private Runnable progressRunnable = new Runnable() {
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection connection = new ServiceConnection() {
        // Reads the service from the binder's serviceReference. It marks the bind done, refreshes
        // the controls and blinks a paused time. It then reconciles playlists and runs the same
        // one-time auto-play rule as refreshPlaylistAdapter.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

            serviceBound = true;

            updateNowPlayingUi();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();

                if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // The same auto-play rule as refreshPlaylistAdapter, for the case where the playlist
            // loaded before the service connected.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist. A service already on a matching
                // playlist keeps its own object, which the activity and adapter adopt so both
                // share the current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Evaluated after the adoption above. For example, a fresh launch with the service
                // stopped gives true, and playTrack(0) runs.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The bound service is pointed at the shared "audio_cache.dat" and given this screen's
            // own cache file through mergeAndDelete. A new reconcile pass then starts with its
            // activity field set before execute.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177044_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio177044.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag so onStart binds again and onStop skips unbinding.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


}

////////////////////////////////////////////////////////////////////////////////////////////////////
