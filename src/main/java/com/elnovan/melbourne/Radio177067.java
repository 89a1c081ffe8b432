/*
 * Drives a radio playlist screen: it lists the tracks in a RecyclerView and sends play, pause,
 * stop and skip requests to AudioService as intents. It reads playback state back through the
 * bound service and through local broadcasts. The playlist is either built at once from resource
 * arrays or, when those arrays describe an expandable list, loaded or expanded by
 * Radio177067_PlaylistManager, whose result broadcasts replace the playlist field and hand it to
 * the service. onStart binds AudioService and AudioCacheService and registers three receivers.
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters, so service
 * references are checked for null before use.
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

/**
 * Besides being the screen, the activity is its own click listener for the control buttons and the
 * row click and context-menu listener for PlaylistAdapter, so row taps and long presses come back
 * into onItemClick and onCreateItemContextMenu here.
 */
public class Radio177067 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The trackInfo fields hold the text for the track info dialog (id 2). showTrackInfo or the
     * TrackInfoCallback fills them, onPrepareDialog reads them, and they are saved and restored
     * under matching keys so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultId; it is then passed to
     * StationNames.getName to build fallback share text when no track description is available.
     */
    int themeColorResId = -1;
    /**
     * True only on a fresh launch that did not come from a notification. The first place that sees
     * both a playlist and a bound service (the connection callback or refreshPlaylistList) may
     * start track 0 and then clears it, so the auto start happens at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    private CacheLoader cacheBinder;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart. Intents built here pass player type 3
     * regardless of this field.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private int toolbarColor;
    /**
     * Records that showRefreshAction ran before the options menu existed, so onCreateOptionsMenu
     * can show the spinner once refreshMenuItem is available. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Computed from the track type and file arrays. When true, onStop saves the playlist through
     * the manager and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the title view is not found. It is
     * saved as StatusText, and the Stopped handling compares it with the no_track string before
     * clearing the title.
     */
    private String status_text;
    /**
     * These two fields hold a ringtone request in flight while permission dialogs and system
     * screens are shown. pendingPermissionRequest holds the request type 1..3, which is also used
     * as the permission request code, and pendingPermissionType holds the playlist row index. Both
     * are -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * One Toast is created lazily and reused by showToast, so quick successive messages replace
     * each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Placeholder colours until applyThemeColors sets themeColor from the toolbar theme or swatch
     * and derives accentColor from it.
     */
    private int themeColor = 0xe0000000 - 1;
    private int accentColor = 0xe0000000 - 1;
    /**
     * serviceBound is set when the connection callback fires. serviceBinding marks a bind already
     * requested, so onStart does not issue a second bindService while the first is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers. The ringtone,
     * notification and alarm entries start disabled and sharing starts enabled, and no code in
     * this class assigns them again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink: the blink runnable applies it to the time view and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, like autoPlayOnStart, but takes priority over it.
     */
    private int autoPlayTrack = -1;
    /**
     * When AudioService connects, this callback caches the service and refreshes the controls. It
     * then reconciles playlists: it gives the service this playlist if the service has none, or
     * adopts the service's matching instance, and finally applies the one-shot auto play flags.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference. The result is null-checked
            // below before the playlist work, and updatePlayerUi does its own null check.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null) {
                // If the service is paused on this playlist when the activity reconnects, the time
                // text starts blinking again, because the Paused broadcast that normally starts
                // the blink was sent while no receiver was registered.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // The service has no usable playlist, so it takes this one with player type 3
                    // and auto play off. Nothing starts until a play request arrives.
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.matches(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                    // Plays the requested row only if the service is stopped, or is paused on a
                    // different playlist. A track already playing or paused from this list is
                    // therefore not restarted. Both flags are cleared either way, so a later
                    // reconnect does not replay.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    }
                    else if (autoPlayOnStart) {
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }

            }
        }

        // Only the bound flag is reset. audioService keeps its last value until onDestroy clears
        // it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    boolean showingTrackInfo = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    /**
     * When AudioCacheService connects, this callback selects the cache data file, merges the
     * activity-specific cache file into it, and then starts a CacheSyncTask to reconcile cache
     * records with the files on disk. The task is cancelled in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177067_cache.dat");
            // A new task is created on each connection because an AsyncTask instance can be
            // executed only once. It receives the activity so its background loop can read the
            // playlist and services.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio177067.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }
    };
    private CacheSyncTask cacheTask;
    private LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched for the progress dialog (id 3). It is saved as a
     * parcelable, and a restored non-null value makes onCreate load the playlist with a maximum
     * age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when results arrive.
     */
    TrackInfoTask infoLoader;
    /**
     * URI of the last stream whose metadata query returned nothing. isNewTrack compares against it
     * so that stream is not queried again. It is volatile because the task result listener writes
     * it, and it is saved across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Builds the share text for one item. A title gets a parenthesised list of the non-empty
     * artist, album and year. For example, title Song, artist A, empty album and year 1999 give
     * Song (A, 1999). A remote item then gets a space and its URI appended. Without a title the
     * URI alone is used, and a null item yields empty text. The result is always passed through
     * the listening_to format string.
     */
    private String buildTrackDescription(AudioItem ai) {
        String title = ai != null ? ai.title : null;
        String text = "";
        if (title != null && title.length() > 0) {
            String artist = ai.artist;
            String album = ai.album;
            String year = ai.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one of the three fields is present, so a
            // bare title stays unchanged.
            if (hasArtist || hasAlbum || hasYear) {
                String descr = title + " (";
                // Commas are inserted only between fields that are present. Album and year alone,
                // for instance, give Title (Album, 1999) with no leading comma.
                if (hasArtist) {
                    descr += artist;
                    if (hasAlbum) {
                        descr += ", " + album;
                    }
                    if (hasYear) {
                        descr += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    descr += album;
                    if (hasYear) {
                        descr += ", " + year;
                    }
                }
                else if (hasYear) {
                    descr += year;
                }
                title = descr + ")";
            }
            // For remote items the URI is appended after a space so the recipient can open the
            // stream. Local items are shared by title only.
            if (ai.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += ai.uri;
            }
            text = title;
        } else if (ai != null) {
            String url = ai.uri;
            if (url != null && url.length() > 0) {
                text = ai.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Second step of the ringtone flow, after write-settings access has been confirmed. If
     * external storage writing is not yet granted, it either explains first (confirm dialog, then
     * request) or requests straight away, and returns, leaving the pending fields for
     * onRequestPermissionsResult. If permission is already granted, it sets the sound immediately.
     */
    private void requestRingtonePermission(final int type, final int index) {
        // Stored before any branch, because the dialog callbacks and the asynchronous permission
        // result read them rather than the parameters.
        pendingPermissionRequest = type;
        pendingPermissionType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this same listener to both buttons, so which
                        // decides: positive requests the permission using the stored type as
                        // request code, and anything else drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio177067.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(msg, okCallback, cancelCallback);
            }
            else {
                // The request type doubles as the permission request code, which lets
                // onRequestPermissionsResult tell ringtone, notification and alarm apart. For
                // example, type 3 comes back as requestCode 3 and is mapped to ringtone type 4.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returns with the pending fields still set; they are cleared when the result arrives
            // or the dialog is declined.
            return;
        }
        // request types 1..3 map to ringtone types 1, 2 and 4
        switch (type) {
            case 1:
                setRingtoneOfType(index, 1);
                break;
            case 2:
                setRingtoneOfType(index, 2);
                break;
            case 3:
                setRingtoneOfType(index, 4);
                break;
            default:
                break;
        }
        // The grant was already present and the sound has been set, so nothing is pending any
        // more.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }
    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than maxAgeMillis as the manager judges it. onCreate passes 86400000 ms (24
     * hours) normally and 0 when restoring track info. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFromManager(long maxAgeMillis) {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177067.PlaylistManager.action.LOAD",
                                       null, this, Radio177067_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177067_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Final step of a stream info lookup, and the fallback when other lookups fail. It clears the
     * loader and pending item at once, so the progress dialog's cancel listener and
     * onSaveInstanceState no longer see a lookup in flight. It then, on the main thread, closes
     * the progress dialog, fills the info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem ai, final StreamInfo pi) {
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than dismiss, discards the progress dialog so the next
                    // showDialog(3) builds a fresh one and reruns onPrepareDialog.
                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference: only a real result gets the
                    // listener block. With a song title, the title becomes the item title, two
                    // line separators and the song title, for example Station, blank line, Song.
                    if (pi != null && pi != StreamInfo.empty()) {
                        String lf = System.getProperty("line.separator");
                        if (pi.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title + lf + lf + pi.getSongTitle();
                        }
                        else {
                            trackInfoTitle = ai.title;
                        }
                        // A non-zero status field counts as online. The five statistics lines are
                        // joined with the platform line separator into one block for the shoutcast
                        // section.
                        String status = getString(pi.status != 0 ? R.string.metadata_status_online
                                                                       : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                                     pi.currentListeners, pi.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, pi.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, pi.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, pi.bitrate);
                        trackInfoShoutcast = status + lf + listeners + lf + peak + lf + max + lf + bitrate;
                    }
                    else {
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups do not supply artist, album or year, so they are cleared to
                    // keep a previous track's values from showing. onPrepareDialog then hides
                    // those sections because they are empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrack(ai.uri);
                }
            });
        }
    }
    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which can be
     * separate objects. It persists the mode name under PLAYLIST_MODE in the settings preferences
     * and shows the message if one is given. commit writes synchronously, so the value is stored
     * before the method returns.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sp = getSettingsPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Same pattern as setPlaylistMode for repeat mode, except that the service is updated through
     * its own setter instead of a field on its playlist. The mode name is persisted under
     * REPEAT_MODE, and the toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getSettingsPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Shows a two-button confirmation. The same click listener is attached to OK and Cancel, so
     * callers branch on the which argument. Back or touching outside goes to cancelCallback
     * instead.
     */
    private void showConfirmDialog(final String msg,
                                   final DialogInterface.OnClickListener okCallback,
                                   final DialogInterface.OnCancelListener cancelCallback) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                     .setMessage(msg)
                                     .setPositiveButton(android.R.string.ok, okCallback)
                                     .setNegativeButton(android.R.string.cancel, okCallback)
                                     .setOnCancelListener(cancelCallback)
                                     .create();
        dialog.show();
    }
    /**
     * The pause button is shown only when the caller reports playing and the service's playlist
     * matches this one. Otherwise the play button is shown, so a different playlist playing in the
     * service still leaves the play button visible here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean isPlaying = isPlayingThisPlaylist();
        if (!playing || !isPlaying) {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Returns true for a non-null URI that differs from lastBadHtml, and false for null or for the
     * stream last marked as having no metadata. For example, with lastBadHtml set to uri X,
     * isNewTrack(X) is false and onPrepareDialog shows empty stream info without a query.
     */
    private boolean isNewTrack(String htmlTrackInfo) {
        if (htmlTrackInfo != null && !htmlTrackInfo.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }
    /**
     * First step of the ringtone flow when the app may not modify system settings. It stores the
     * pending request, then asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes from there. Declining or
     * cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionType = index;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.elnovan.melbourne");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(msg, okCallback, cancelCallback);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's
     * position. If the service already holds a playlist that differs from the activity's field and
     * does not match the new one, it returns and the service keeps its other list. If it matches,
     * the current index is carried over and the service's playback state is copied before
     * setPlaylist.
     */
    private void assignPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The receivers assign the new list to the playlist field before calling here. The
                // index is therefore recomputed when the service's object is a different instance.
                if (!current.equals((Object) playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if it still points at the item actually playing.
                    // Otherwise the playing item is looked up in the new list, first by item and
                    // then by URI. For example, if the service is at index 4 but its current item
                    // is now at position 2 of the new list, indexOf returns 2, which becomes the
                    // new current index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end is not applied, and the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so play and pause
                // indicators stay correct after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Applies a foreground colour to the player controls. A themeColor other than -1 is used as
     * given. -1 means use the toolbar theme's text colour, or keep the previous colour if the
     * theme attribute is missing. The accent is derived from the toolbar theme when available and
     * otherwise equals the theme colour. Play, pause and stop icons are tinted with SRC_IN, which
     * recolours their opaque pixels, and the title and time text take the same colour.
     */
    private void applyThemeColors(int themeColor) {
        ImageView iv;
        if (themeColor != -1) {
            this.themeColor = themeColor;
        }
        else {
            Context ctx = this;
            int toolbarTheme = ThemeUtils.resolveAttr(ctx, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(ctx, toolbarTheme));
                this.themeColor = themeColor;
            }
        }
        accentColor = this.themeColor;
        Context ctx = this;
        int toolbarTheme = ThemeUtils.resolveAttr(ctx, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(ctx, toolbarTheme), this.themeColor);
        }
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Sets a playlist item as a system sound. type is a ringtone type, 1 ringtone, 2 notification
     * or 4 alarm, not the 1..3 request type. It fails with a toast when external storage is not
     * mounted, there is no playlist, the index is invalid, the item is a live stream, or a
     * ringtone is requested on a device with no phone. Otherwise SetRingtoneService does the work
     * and reports back through broadcasts.
     */
    private void setRingtoneOfType(final int index, final int type) {
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem ai = null;
            if (playlist.isValidIndex(index)) {
                ai = playlist.getItem(index);
            }
            if (ai != null) {
                if (ai.type.isStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // The phone check applies only to type 1; notification and alarm sounds are
                // allowed on devices without telephony.
                if (!isPhoneAvailable() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent =
                        new Intent(this, SetRingtoneService.class);
                // The playlist folder is sent with the item, presumably so the service can resolve
                // asset-relative URIs the same way onPrepareDialog does.
                intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", ai);
                intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Looks the time view up lazily and caches it. Text is dropped silently if the layout has no
     * such view.
     */
    private void setTimeText(String text) {
         if (currentTimeView == null) {
             currentTimeView = (TextView) findViewById(R.id.time_current);
         }
         if (currentTimeView != null) {
             currentTimeView.setText(text);
         }
    }
    /**
     * Blinks the elapsed time while paused: each tick shows the view if blinkVisible was true,
     * hides it otherwise, and flips the flag. Every handler that stops the timer also forces the
     * view back to VISIBLE, so it is not left hidden mid-blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int vis = View.INVISIBLE;
                if (blinkVisible) {
                    vis = View.VISIBLE;
                }
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts row i. It moves the playlist cursor, gives the whole playlist to the service, and
     * sends the play action with the row index. If the service is not bound yet, it binds with the
     * same intent, and the connection callback updates the UI. If no adapter item exists at i or
     * the service is missing, only the cursor moves.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                           null, this, audioService.getClass());
            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerUi fetch the service's
            // current title again, because it sets the title only when this reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }
    /**
     * Records the text in status_text before the view lookup, so the title is saved even while the
     * view is missing.
     */
    private void setTrackTitle(String text) {
        status_text = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Polls the service position once a second while it plays and reschedules itself only while
     * isPlaying is true, so it stops after pause or stop. Position -1 means the service has no
     * position yet and is shown as 0:00. The runnable is posted on the seek bar when present,
     * otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setTimeText(TimeFormatter.format(p));
                    }
                    else {
                        seekBar.setProgress(p);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        setTimeText(TimeFormatter.format(p));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass the mapped type and not a request type such
     * as 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    /**
     * Produces the lowercased event name radio_event from the two fixed parts.
     */
    private static String buildAnalyticsEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Radio");
        sb.append("_event");
        return sb.toString().toLowerCase();
    }
    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result to the same JSON file. A bare playlist with folder, modes and id is published as the
     * manager's current playlist first, because the intent carries only resource ids. The refresh
     * spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it. Repeat mode
     * OFF here is overwritten by the receiver with the previous list's repeat mode.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177067.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio177067_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio177067/radio_playlist_629043_504518_177067";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio177067_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio177067_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio177067_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177067_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio177067_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177067_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    /**
     * Shows the current playlist by creating the adapter the first time or swapping its playlist
     * later, then restores the saved scroll position. Once both the playlist and service exist, it
     * applies the one-shot auto play rules. These are the same as in the connection callback: play
     * only when the service is stopped, or paused on another list.
     */
    private void refreshPlaylistList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177067));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist p = audioService.getPlaylist();
                    boolean isPlayingThisPlaylist = playlist.matches(p);
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayOnStart) {
                    Playlist p = audioService.getPlaylist();
                    boolean isPlayingThisPlaylist = playlist.matches(p);
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }
                }
                // autoPlayOnStart is cleared whenever playlist and service are both present, even
                // on the autoPlayTrack path. If the service is not bound yet, the flags survive
                // for the connection callback.
                autoPlayOnStart = false;
            }
        }
    }
    /**
     * Mode settings use a named preferences file, separate from the activity-private preferences
     * that hold the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Resolution order: the activity's playlist, then the bound service, then SEQUENTIAL when
        // neither exists.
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
     * Scrolls to the row saved under listIndex, or to the top when nothing is saved. This has no
     * effect if the layout manager does not exist yet.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int i = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }
    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION).
     * While a playlist exists it also stores its playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * Means the service holds a playlist that matches this one, not that audio is currently
     * playing: a paused or stopped service still returns true. Returns false if the service or the
     * playlist is null.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            boolean isPlayingThisPlaylist = playlist.matches(p);
            return isPlayingThisPlaylist;
        }
        return false;
    }
    /**
     * Write-settings access needs a runtime check only on API 23 (M) and later, so older versions
     * always report true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }
    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as phone
     * available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }
    /**
     * True only when external storage is in the MEDIA_MOUNTED state. Read-only media does not
     * count.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Turns the refresh item into a progress spinner. If the menu item does not exist yet, it
     * records startProgressWhenReady instead, and onCreateOptionsMenu applies it once the menu is
     * built.
     */
    @SuppressWarnings("deprecation")
    private void showRefreshAction() {
        boolean started = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            started = true;
        }
        startProgressWhenReady = !started;
    }
    /**
     * Restores the plain refresh icon and cancels any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Refreshes title, elapsed time and play/pause buttons, but only when the service's playlist
     * matches this one. Otherwise the controls keep whatever they showed. When the service is
     * playing, it schedules the once-a-second progress poll.
     */
    private void updatePlayerUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is fetched only when the cached view reference is null, which
                    // holds on first use and after playTrack or onStop clear it. Later title
                    // changes arrive through broadcasts instead.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int p = audioService.getPosition();
                    if (p != -1) {
                        setTimeText(TimeFormatter.format(p));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Persists the playlist to the JSON file through the manager service. The intent carries only
     * the file name, so the playlist itself is handed over through setCurrentPlaylist before the
     * service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177067.PlaylistManager.action.SAVE",
                null, this, Radio177067_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177067_playlist.json");
        Radio177067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Builds the play intent that the download-and-play context action wraps in a PendingIntent.
     * It carries the row index, player type 3, the playlist id when there is a playlist, the
     * manager's preference prefix, the title if any, and a PendingIntent to reload the saved
     * playlist file. The service can rebuild the playlist from that last extra if it has none when
     * the download finishes.
     */
    private Intent makePlayTrackIntent(AudioItem ai, Playlist pl, int index) {
        String title = ai.title;
        Intent intent = new Intent("com.elnovan.melbourne.audio.action.PLAY",
                null, this, AudioService.class);
        intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index);
        intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
        if (pl != null) {
            intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", pl.id);
        }
        intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX",
                Radio177067_PlaylistManager.getPreferenceKeyPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
        }
        Intent loadIntent = Radio177067_PlaylistManager.newLoadIntent(this, "Radio177067_playlist.json");
        intent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    @Override
    public void onItemClick(int i) {
        // Negative positions are ignored; otherwise the tapped row is played at once.
        if (i >= 0) {
            playTrack(i);
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Adds context actions for row i. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index or a missing
     * playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem ai = playlist.getItem(i);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check setRingtoneOfType
            // makes.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177067_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and a request is still pending, it continues to the storage permission
     * step with the stored type and row. Otherwise the pending request is dropped. The superclass
     * still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go to the service only while it holds this
     * playlist; otherwise they just move the local cursor and redraw the list. Shuffle toggles
     * between sequential and shuffle. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * showing a toast at each step.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist replaces whatever the service held, so play here
                    // switches the service to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Without playback on this list, skipping only changes which row is current,
                    // and notifyDataSetChanged redraws the highlighted row.
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // With no playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * Dispatches a context action: the item id is the row index and the group id is the action. An
     * item id of -1 and unknown groups go to the superclass. Handled groups return true even when
     * their guards prevent any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int tn = item.getItemId();
        if (tn == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem ai;
        int group = item.getGroupId();
        switch (group) {
            case 6: // track info
                if (playlist != null) {
                    ai = playlist.getItem(tn);
                    if (ai != null) {
                        pendingItem = ai;
                        // Only stores the item and shows the progress dialog; onPrepareDialog for
                        // id 3 then starts the lookup suited to the item type.
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15: // play track
                playTrack(tn);
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause track
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        // Pause and stop act only when the row is the current track of the
                        // service's matching playlist, so they cannot interrupt another list.
                        if (playlist.isCurrentIndex(tn)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17: // stop track
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(tn)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Resets progress for row tn. If it is the service's current track on this list, the
            // player is reset as well as the cached progress. For any other row, only the cached
            // progress is set to 0, which needs the cache service. The list is redrawn when either
            // happened.
            case 18: // reset track progress
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean resetById = false;
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(tn)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(tn), 0);
                        }
                        resetById = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(tn), 0);
                        resetById = true;
                    }
                    if (resetById) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 4: // share track
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        ai = playlist.getItem(tn);
                        if (ai != null) {
                            String text = buildTrackDescription(ai);
                            if (text.length() == 0) {
                                // Falls back to a station-name sentence when the description comes
                                // back empty.
                                text = getString(R.string.listening_to, StationNames.getName(this, themeColorResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Ringtone actions first make sure system settings may be written, then move on to the
            // external storage permission. The 1..3 request type travels through both steps and is
            // mapped to ringtone types 1, 2 and 4 at the end.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, tn);
                    }
                    else {
                        requestWriteSettingsPermission(1, tn);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, tn);
                    } else {
                        requestWriteSettingsPermission(2, tn);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, tn);
                    } else {
                        requestWriteSettingsPermission(3, tn);
                    }
                }
                break;
            // Download-then-play is offered only for downloadable non-stream items. The play
            // intent is wrapped in an immutable PendingIntent with a fresh request code, so each
            // download keeps its own play request. It is handed to the bound cache service
            // directly, or sent in a DOWNLOAD intent when the service is not bound.
            case 11: // download and play when done
                if (playlist != null) {
                    ai = playlist.getItem(tn);
                    if (ai != null && ai.isDownloadable() && !ai.type.isStream()) {
                        int requestCode = IdGenerator.next();
                        Intent autoplayIntent = makePlayTrackIntent(ai, playlist, tn);
                        PendingIntent playIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        autoplayIntent,
                                        PendingIntent.FLAG_IMMUTABLE);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        ai.uri, false, true, playIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a plain download without auto play, through the bound cache service when
            // available and otherwise by starting the cache service with a DOWNLOAD intent.
            case 12: // queue download
                if (playlist != null) {
                    ai = playlist.getItem(tn);
                    if (ai != null && ai.isDownloadable() && !ai.type.isStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadDefault(ai.uri);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the action is consumed
                // silently.
                if (playlist != null && audioCacheService != null) {
                    ai = playlist.getItem(tn);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // not bound.
            case 19: // delete cached file
                if (playlist != null) {
                    ai = playlist.getItem(tn);
                    if (ai != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(ai.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Builds the screen: it inflates the radio controls into the stub, wires the buttons and the
     * list, restores saved state, and chooses where the playlist comes from. State is restored
     * before the playlist decision because showingTrackInfo and a restored pending item change the
     * load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio177067_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A null stub means the controls were already inflated, for example if the layout is
        // reused, so inflation is skipped.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View radioControls = stub.inflate();
            if (radioControls == null) {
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
        // The layout must contain the recycler view; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColorResId == -1) {
            themeColorResId = StationNames.getDefaultId(this);
        }
        boolean needRecreatePlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished info lookup needs the playlist reloaded, so the load below uses a
            // maximum age of 0.
            if (pendingItem != null) {
                needRecreatePlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            status_text = savedInstanceState.getString("StatusText");
            // The saved title is shown immediately, before the service reconnects and can supply a
            // fresher one.
            if (status_text != null) {
                setTrackTitle(status_text);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean needRecreateAdapter = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            needRecreateAdapter = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play on start only for a fresh launch that did not come from the notification.
        // After a rotation savedInstanceState is non-null, so it stays false and playback is not
        // restarted.
        autoPlayOnStart = savedInstanceState == null && !needRecreateAdapter;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. On a fresh create the expandable flags are recomputed,
        // because no saved state carries them, and the spinner is shown only for an expansion.
        if (Radio177067_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio177067_track_types, R.array.Radio177067_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio177067_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio177067_track_types, R.array.Radio177067_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a saved playlist up to a day old is reused. Any pending
                // track info forces 0 instead.
                long maxAge = showingTrackInfo || needRecreatePlaylist ? 0 : 86400000L;
                loadPlaylistFromManager(maxAge);
            }
            else {
                // Non-expandable playlists are built synchronously from the resource arrays with
                // the stored shuffle mode, and shown at once with no manager round trip.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio177067/radio_playlist_629043_504518_177067";
                playlistBuilder = playlistBuilder.withResources(this,
                        R.array.Radio177067_track_files,
                        R.array.Radio177067_track_titles,
                        R.array.Radio177067_track_descriptions,
                        R.array.Radio177067_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 asks applyThemeColors to derive the colour from the toolbar theme;
        // onToolbarSwatchReady later reapplies with the swatch.
        applyThemeColors(-1);
    }
    /**
     * Creates the two managed dialogs. Id 3 is an indeterminate progress dialog shown while track
     * details load; cancelling it stops the loader. Id 2 is the track info dialog built around
     * trackInfoView, which onPrepareDialog fills before each showing. Closing it by OK or cancel
     * clears showingTrackInfo so the dialog is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: // getting track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a loader runs. The dialog is removed rather
                        // than dismissed so a later request builds it fresh.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener buttonCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonCallback)
                        .setOnCancelListener(cancelCallback)
                        .create();
                break;
            default:
               dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * Inflates the options menu. Share is forced into the toolbar with its icon, or removed when
     * menu sharing is disabled. The refresh item is kept and remembered only when
     * needRefreshAction is set; a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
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
        // Passes false to the superclass's three-argument onCreateOptionsMenu, whose meaning is
        // defined there.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels an info lookup so its callback cannot open dialogs on a dead activity, and drops the
     * service reference. Unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles the toolbar menu. Refresh saves the scroll position and re-expands the playlist.
     * Share builds text from the service's current track or the playlist's current item, falling
     * back to the station name. The shuffle items leave handled false, so the superclass also
     * receives them. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String trackDescription = "";
                // The service's title is used unless it equals the no_track placeholder. A remote
                // current item also gets its URI appended, so a playing stream is shared with its
                // address.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                                    !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    trackDescription = buildTrackDescription(ai);
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                                                 StationNames.getName(this, themeColorResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent= new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * The scroll position is saved on every pause, so returning from another screen restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    /**
     * Fills or starts the managed dialogs each time they are shown. For id 2, each section
     * (artist, album, year, shoutcast, description) shows its heading, rule and text only when its
     * text is non-empty. For id 3, it starts the lookup suited to the pending item. An id 3 with
     * nothing pending is removed again.
     */
    @Override
    protected void onPrepareDialog(final int dlgId, Dialog d) {
        super.onPrepareDialog(dlgId, d);
        if (dlgId == 2 && showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or null title shows the track_has_no_title string instead of a blank
                // heading.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                       ? trackInfoTitle
                                       : getString(R.string.track_has_no_title);
                tv.setText(title);
            }
            View v = trackInfoView.findViewById(R.id.artist_heading);
            View v2 = trackInfoView.findViewById(R.id.artist_line);
            TextView v3 = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.VISIBLE);
                }
                if (v3 != null) {
                    v3.setText(trackInfoArtist);
                    v3.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (v2 != null) {
                    v2.setVisibility(View.GONE);
                }
                if (v3 != null) {
                    v3.setVisibility(View.GONE);
                }
            }
            View v4 = trackInfoView.findViewById(R.id.album_heading);
            View v5 = trackInfoView.findViewById(R.id.album_line);
            TextView v6 = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (v4 != null) {
                    v4.setVisibility(View.VISIBLE);
                }
                if (v5 != null) {
                    v5.setVisibility(View.VISIBLE);
                }
                if (v6 != null) {
                    v6.setText(trackInfoAlbum);
                    v6.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (v4 != null) {
                    v4.setVisibility(View.GONE);
                }
                if (v5 != null) {
                    v5.setVisibility(View.GONE);
                }
                if (v6 != null) {
                    v6.setVisibility(View.GONE);
                }
            }
            View v7 = trackInfoView.findViewById(R.id.year_heading);
            View v8 = trackInfoView.findViewById(R.id.year_line);
            TextView v9 = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (v7 != null) {
                    v7.setVisibility(View.VISIBLE);
                }
                if (v8 != null) {
                    v8.setVisibility(View.VISIBLE);
                }
                if (v9 != null) {
                    v9.setText(trackInfoYear);
                    v9.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (v7 != null) {
                    v7.setVisibility(View.GONE);
                }
                if (v8 != null) {
                    v8.setVisibility(View.GONE);
                }
                if (v9 != null) {
                    v9.setVisibility(View.GONE);
                }
            }
            View v10 = trackInfoView.findViewById(R.id.shoutcast_heading);
            View v11 = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView v12 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (v10 != null) {
                    v10.setVisibility(View.VISIBLE);
                }
                if (v11 != null) {
                    v11.setVisibility(View.VISIBLE);
                }
                if (v12 != null) {
                    v12.setText(trackInfoShoutcast);
                    v12.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (v10 != null) {
                    v10.setVisibility(View.GONE);
                }
                if (v11 != null) {
                    v11.setVisibility(View.GONE);
                }
                if (v12 != null) {
                    v12.setVisibility(View.GONE);
                }
            }
            View v13 = trackInfoView.findViewById(R.id.description_heading);
            View v14 = trackInfoView.findViewById(R.id.description_line);
            TextView v15 = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (v13 != null) {
                    v13.setVisibility(View.VISIBLE);
                }
                if (v14 != null) {
                    v14.setVisibility(View.VISIBLE);
                }
                if (v15 != null) {
                    v15.setText(trackInfoDescription);
                    v15.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the
                    // description text has been laid out; scrolling earlier could be clamped to
                    // the old, shorter content height.
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (v13 != null) {
                    v13.setVisibility(View.GONE);
                }
                if (v14 != null) {
                    v14.setVisibility(View.GONE);
                }
                if (v15 != null) {
                    v15.setVisibility(View.GONE);
                }
            }
        } else if (dlgId == 3 && pendingItem != null) {
            final AudioItem ai = pendingItem;
            // Streams are queried remotely unless the URI matches the last stream that returned no
            // metadata. In that case an empty result is shown at once, giving title and
            // description only.
            if (ai.type.isStream()) {
                if (!isNewTrack(ai.uri)) {
                    StreamInfo pi = StreamInfo.empty();
                    showTrackInfo(ai, pi);
                }
                else {
                    pendingItem = ai;
                    RemoteTrackInfoTask.ResultListener callback =
                            new RemoteTrackInfoTask.ResultListener() {
                        @Override
                        public void onResult(StreamInfo info) {
                            // An empty or null result marks the stream URI in lastBadHtml, so
                            // reopening info for the same stream skips the query until another
                            // stream is marked.
                            if (info == null || info == StreamInfo.empty()) {
                                // remember the stream so it is not queried again
                                lastBadHtml = ai.uri;
                            }
                            showTrackInfo(ai, info);
                        }
                        // The empty result that follows marks the URL in onResult.
                        @Override
                        public void onError(String uri, int code) {
                        }
                    };
                    RemoteTrackInfoTask task =
                            new RemoteTrackInfoTask(callback);
                    infoLoader = task;
                    task.execute(new String[] {ai.uri});
                }
            }
            else {
                pendingItem = ai;
                // Shared by the asset and stream file lookups. It closes the progress dialog and
                // fills title and description from the item. Artist, album and year come from the
                // result, or are empty for a null result.
                TrackInfoCallback callback =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                infoLoader = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = ai.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = ai.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                // Asset items are opened from the APK assets. A non-empty playlist folder is
                // prefixed with a slash: for example folder F and uri a.mp3 open F/a.mp3.
                if (ai.isAsset()) {
                    AssetTrackInfoTask task =
                            new AssetTrackInfoTask(callback);
                    infoLoader = task;
                    try {
                        String url = ai.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(url);
                        task.execute(new AssetFileDescriptor[] {afd});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        infoLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(ai, StreamInfo.empty());
                                }
                            });
                        }
                    }
                }
                else {
                    // Other non-stream items are read by URI with StreamTrackInfoTask.
                    StreamTrackInfoTask task =
                            new StreamTrackInfoTask(callback);
                    infoLoader = task;
                    task.execute(new String[] {ai.uri});
                }
            }
        }
        else if (dlgId == 3 && pendingItem == null) {
            // Nothing to look up, so the progress dialog is removed in a posted runnable, which
            // runs after this prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Receives the storage permission result for ringtone requests. Request codes 1..3 are the
     * request types, mapped on grant to ringtone types 1, 2 and 4 with the stored row index.
     * Denial or an empty result array does nothing. The pending fields are cleared for every
     * request code, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }
    /**
     * When the activity comes back from being stopped, an expandable playlist is refreshed
     * according to the manager's saved status. EXPANDED re-expands from resources, SAVED reloads
     * the file if it is under 24 hours old, and other statuses leave the current list. Ads are
     * refreshed on the same path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177067_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromManager(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the track info state and playlist flags under the keys onCreate reads. The description
     * scroll offset is taken from the live view only while the info dialog is showing; otherwise
     * no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", status_text);
    }
    /**
     * Reconnects for the visible period: it binds AudioService, unless bound or already binding,
     * and AudioCacheService. It registers local receivers for playback, ringtone and playlist
     * manager broadcasts, then refreshes the controls. Each receiver field is null after onStop,
     * so the registrations are redone on each start without duplicates.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with the START action and player type 3 creates the service if needed
            // (BIND_AUTO_CREATE). The connection callback then reconciles playlists and auto play.
            Intent intent = new Intent("com.elnovan.melbourne.audio.action.START",
                                           null, this, AudioService.class);
            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.Radio177067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            {
                filter.addAction("com.elnovan.melbourne.Radio177067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.elnovan.melbourne.Radio177067.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.elnovan.melbourne.Radio177067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.elnovan.melbourne.Radio177067.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null) {
                    localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
                }
            }
        }
        // Updates from the service if it is already bound; otherwise the connection callback does
        // this later.
        updatePlayerUi();
    }
    /**
     * Releases everything onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding. The cache sync task is cancelled before the cache service is
     * unbound, because its loop reads audioCacheService.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio177067_PlaylistManager.isSavingOrExpanding(this)) {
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
        // Dropping the cached views makes the next updatePlayerUi and Stopped broadcast look them
        // up and refetch the title.
        trackTitleView = null;
        seekBar = null;
        // Any running refresh spinner is removed. If an expansion is still running, onCreate or a
        // later expansion shows it again.
        hideRefreshAction();
    }

    /**
     * A first argument other than -1 becomes the background colour of the controls bar. The swatch
     * is passed to applyThemeColors, where -1 again means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int firstTime, int swatch) {
        if (firstTime != -1) {
            toolbarColor = firstTime;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
    /**
     * Updates the player UI from AudioService broadcasts. Every broadcast is ignored while the
     * service holds a different playlist, so another screen's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isPlayingThisPlaylist();
            if (!isPlaying) {
                return;
            }
            if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, 0 if missing, and is
                    // formatted by TimeFormatter the same way as the polled position.
                    int p = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(p);
                    setTimeText(TimeFormatter.format(p));
                }
                else {
                    int p = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(p));
                }
            }
            else if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String results = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(results);
                switch (state) {
                    // Playing refreshes the controls, which also restarts the progress poll, and
                    // stops the blink. Paused shows play and starts blinking. Preparing shows the
                    // new title, resets the time to 0:00 and shows pause. Stopped resets the time
                    // and clears the title unless it is the no_track text.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (status_text != null) {
                            if (!status_text.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // service is stopped is blanked unless the current title is no_track. For example,
                // with the title Song, a stopped service and new text Other, the title becomes
                // empty.
                String text = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (status_text != null) {
                                if (!status_text.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String text = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    /**
     * Reconciles cache records for this playlist's items with the files on disk and with playback,
     * in the background. It reads the activity's playlist and service fields directly and writes
     * status through the cache service. It returns whether anything changed, and onPostExecute
     * redraws the list only then and only if not cancelled. The loop checks isCancelled each
     * iteration, so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio177067 activity;
        @Override
        protected void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the current track is AudioItem.empty(),
                    // which the items are compared against instead.
                    AudioItem currentTrack = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.uri;
                            boolean isCurrentTrack = ai.matches(currentTrack);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An item marked downloaded whose file cannot be confirmed loses
                                // its downloaded flag. The file counts as missing when caching is
                                // disabled or the record has no file name.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (isCacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file =
                                                new File(activity.audioCacheService.
                                                        getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (isCacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.
                                                                     getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto download on, items still queued are started again, but
                                // only downloadable non-streams.
                                if (isAutoDownloadEnabled &&
                                            itemState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isStream()) {
                                        activity.audioCacheService.downloadDefault(ai.uri);
                                    }
                                }
                                else {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this list is left over from earlier
                                    // playback and is set to STOPPED.
                                    if (itemState == CacheItem.CacheState.PLAYING
                                            || itemState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            hasChanges = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track on this list takes STREAMING or PLAYING
                            // while playing and PAUSED while paused. A stopped service leaves its
                            // record as it is.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState nextState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        nextState = CacheItem.CacheState.STREAMING;
                                        activity.audioCacheService.setItemStatus(url, nextState);
                                        hasChanges = true;
                                    } else {
                                        nextState = CacheItem.CacheState.PLAYING;
                                        activity.audioCacheService.setItemStatus(url, nextState);
                                        hasChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    nextState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(url, nextState);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.uri;
                            if (activity.audioCacheService.hasItem(ai.uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (isCacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.
                                                                     getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (isCacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.
                                                                     getFilePath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(hasChanges);
        }
        @Override
        protected final void onPostExecute(Object results) {
            // The background result is a Boolean; a cancelled task skips the redraw.
            Boolean hasChanges = (Boolean) results;
            if (!this.isCancelled()) {
                if (hasChanges) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, carry over the old repeat and shuffle modes, hand it to the service
     * through assignPlaylist, and redisplay it. LOADED also saves it and restores the paused
     * blink. NOT_LOADED falls back to expanding from resources. ERROR hides the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.Radio177067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean applyAutoPlay = false;
                // Computed before the playlist field is replaced, so it tests whether the service
                // was on the previous version of this list, or had none. It is true only with a
                // non-null service, which makes the later call safe.
                if (audioService != null) {
                    applyAutoPlay = audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().matches(playlist);
                }
                // Modes are read from the old playlist, or from the service when there is none,
                // and copied onto the loaded one, so a reload does not reset the user's repeat and
                // shuffle choices.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio177067_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);
                    refreshPlaylistList();
                    savePlaylist();
                    if (applyAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.elnovan.melbourne.Radio177067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.elnovan.melbourne.Radio177067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyAutoPlay = false;
                if (audioService != null) {
                    applyAutoPlay = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio177067_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylist(playlist);
                    refreshPlaylistList();
                    // Unlike LOADED, the expanded playlist is not saved here; the EXPAND intent
                    // asked the manager to save after expanding.
                    if (applyAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.elnovan.melbourne.Radio177067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.elnovan.melbourne.Radio177067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING changes anything here.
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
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
