/*
 * Drives a screen that shows one radio playlist, lets the user play, pause, stop and step through
 * its tracks, and offers per-track actions: track info, share, set as ringtone, notification or
 * alarm sound, and cache download. Playback lives in AudioService and cached files in
 * AudioCacheService; the activity binds to both in onStart, unbinds in onStop, sends them commands
 * as intents and reads their state through the bound references. The playlist is either built from
 * resource arrays in place or, when those arrays are expandable, loaded, expanded and saved by
 * Radio177065_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. State changes from the service arrive through AudioServiceReceiver and
 * drive the title, time text, seek bar and play/pause buttons. The fields playlist, audioService
 * and audioCacheService are shared by all these paths, and the null checks throughout cover a bind
 * or load that has not finished yet.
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
 * Serves as the click listener for its own control buttons and, through the adapter built in
 * refreshList, as the row tap and row context-menu listener, so row actions land in onItemClick
 * and onCreateItemContextMenu.
 */
public class Radio177065
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed showDialog/removeDialog calls; onCreateDialog builds and onPrepareDialog
     * fills each one, so a new dialog id needs a case in both methods.
     */
    private static final int DIALOG_INFO =
        2;
    private static final int DIALOG_PROGRESS =
        3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to continue a pending ringtone action.
     */
    private static final int SYSTEM_SETTINGS_CHANGE_REQUEST_CODE =
        50;

    /**
     * The playlist manager loads from and saves to this one name; loadPlaylist, expandPlaylist,
     * savePlaylist and the download-and-play menu path all pass it, so they must stay in step.
     */
    private static final String DEFAULT_FILENAME =
        "Radio177065_playlist.json";

    /**
     * Extras read from the launch intent in onCreate: fromNotification suppresses the automatic
     * start of track 0, and AutoPlayTrack gives a track index to start once the service is bound
     * and the playlist is ready.
     */
    public static final String KEY_FROM_NOTIFICATION =
        "fromNotification";
    public static final String KEY_AUTO_PLAY_TRACK =
        "AutoPlayTrack";

    private static boolean enabled = true;

    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady and painted onto the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text written to the title line by setTitleText; saved across recreation and compared
     * with the no-track string when playback stops or new text arrives.
     */
    private String statusText;

    /**
     * Taken from the binder in audioConnection and reset to null in onDestroy; it is null before
     * the first connection, which is why every use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects; the cache menu actions call it directly when present and
     * otherwise send an intent that starts the cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null and is
     * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started when the cache service connects and cancelled in onStop; its loop checks isCancelled
     * so cancelling ends it early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated the first time the info dialog is created; onPrepareDialog fills its child views
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    // Last scroll position of the track info dialog
    //
    int trackInfoScrollY;

    /**
     * Text for the info dialog, filled by fillTrackInfo or the metadata callback before
     * showDialog(DIALOG_INFO) and saved in onSaveInstanceState so the dialog content survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before the progress dialog is shown, read in
     * onPrepareDialog and cleared once a result arrives or the fetch is cancelled. A non-null
     * value saved in the bundle makes onCreate treat a fetch as still in progress.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item URI in isNewHtml to skip a remote fetch; volatile keeps a write made
     * from another thread visible to that read.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need the playlist manager to expand them; then the playlist is
     * loaded, refreshed and saved through the manager instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch not coming from a notification; asks refreshList or
     * onServiceConnected to start track 0, and is cleared after the first attempt in either place.
     */
    private boolean autoLoadPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh spinner can be requested before the options menu exists; startRefreshProgress
     * then stays true and onCreateOptionsMenu starts the spinner once refreshMenuItem is found.
     */
    private MenuItem refreshMenuItem;
    private boolean startRefreshProgress;
    /**
     * Decides whether the options menu keeps the refresh item; it is set only when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is up; saved in the bundle, and when restored it makes onCreate
     * load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the recycler; it is replaced by the service's own object when that one
     * matches, and by each playlist the manager loads or expands.
     */
    private Playlist playlist;
    private CacheLoader cacheServiceConnectionState;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate asks StationNames for the default id; used for the fallback share text
     * when no item can be described.
     */
    int stationIndex = -1;

    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission answer; -1 in both means nothing is pending, and the dialog and permission
     * handlers reset them once the request is settled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * One Toast is reused by showToast, so each new status text replaces the one on screen instead
     * of queueing another toast behind it.
     */
    private Toast lastToast = null;

    /**
     * Default white with alpha 0xDF until applyThemeColors replaces the values from the toolbar
     * theme or the toolbar swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBinding marks a bind already requested but not yet connected, so onStart and
     * playTrack do not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Each blink tick sets the view from the current value and then flips it, so the time text
     * alternates between visible and hidden.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created together with the activity on the main thread, so the posts made from task callbacks
     * run their dialog and view work there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    // -1 means no track to auto-play; 0 is a valid index
    //
    private int autoPlayTrack = -1;

    /**
     * On connect: stores the service, refreshes the progress UI, adopts or supplies the playlist,
     * then consumes a pending auto-play request.
     */
    private ServiceConnection audioConnection =
        new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Runs before any playlist swap below, so it only changes the UI if the activity's
            // playlist already matches the one in the service.
            updateProgressUi();

            // A paused track of this playlist is shown by blinking the time text.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                { startBlinking(); }

            if (playlist != null && audioService != null)
            {
                Playlist engagedPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, the activity adopts it only
                // when it matches and otherwise leaves the service on its own list; if the service
                // holds none, the activity's playlist is handed over.
                if (engagedPlaylist != null && engagedPlaylist.size() != 0)
                {
                    // Take over the playlist the service is engaged with, if it is ours
                    //
                    if (playlist.matches(engagedPlaylist))
                    {
                        // The activity now shares the service's object, so index and playback
                        // state changes made by the service show in the list.
                        playlist = engagedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            { adapter.setPlaylist(engagedPlaylist); }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Computed after the swap above, so a playlist just handed to the service counts
                // as this playlist.
                boolean isPlayingThisPlaylist =
                    playlist.matches(audioService.getPlaylist());
                // An explicit track request wins over autoLoadPending and clears both; the return
                // skips the track-0 start. Example: autoPlayTrack 4 with the service stopped plays
                // index 4, then both flags are reset.
                if (autoPlayTrack >= 0)
                {
                    // Only a stopped service, or one paused on another playlist, is told to play;
                    // playback or a pause on this playlist is left untouched.
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                        { playTrack(autoPlayTrack); }
                    autoPlayTrack = -1;
                    autoLoadPending = false;
                    return;
                }

                // Fresh-launch case: start track 0 under the same condition.
                if (autoLoadPending)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist))
                        { playTrack(0); }
                    autoLoadPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection =
        new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service reference is stored before selectFile and mergeAndDelete are called with
            // their two file names, and before CacheSyncTask starts, because the task reads
            // audioCacheService from the activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177065_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference on its
            // background thread.
            cacheSyncTask.activity = Radio177065.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheServiceConnectionState = null;
        }
    };

    /**
     * Started while this playlist is paused and stopped by stopBlinking, which also forces the
     * time text visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(timeBlinkVisible ?
                                                      View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });

    /**
     * Polls the service position once a second while playing; each run reposts itself only while
     * isPlaying is true, so the chain ends on its own when playback pauses or stops.
     */
    private Runnable progressUpdater =
        new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    // A position of -1 means the service reports none, and the time text then
                    // shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        { seekBar.postDelayed(progressUpdater, 1000L); }
                    return;
                }

                // Same update for a layout without a seek bar: only the time text changes.
                int pos = audioService.getPosition();

                if (pos != -1)
                    { setTimeText(TimeFormatter.format(pos)); }
                else
                    { setTimeText("0:00"); }

                if (audioService.isPlaying())
                    { currentTimeView.postDelayed(progressUpdater, 1000L); }
            }
        }
    };

    /**
     * Builds the share text: the title followed by artist, album and year in brackets, plus the
     * URI for remote items, or only the URI when there is no title, then wraps it in the
     * listening_to string. Example: title "T", artist "A", no album, year "Y", not remote gives "T
     * (A, Y)".
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            // With no title only the URI is used, and the remote suffix below is not added.
            if (title == null || title.length() <= 0)
            {
                String filePath = item.uri;
                if (filePath != null && filePath.length() > 0)
                    { text = item.uri; }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist =
                    (artist != null && artist.length() > 0);
                boolean hasAlbum =
                    (album != null && album.length() > 0);
                boolean hasYear =
                    (year != null && year.length() > 0);

                text = title;
                // The bracket opens only when at least one of the three parts exists; the parts
                // are joined with commas in artist, album, year order, skipping the missing ones,
                // and the bracket closes below under the same condition.
                if (hasArtist || hasAlbum || hasYear)
                    { text += " ("; }

                if (hasArtist)
                {
                    text += artist;

                    if (hasAlbum)
                        { text += ", " + album; }

                    if (hasYear)
                        { text += ", " + year; }
                }
                else if (hasAlbum)
                {
                    text += album;

                    if (hasYear)
                        { text += ", " + year; }
                }
                else if (hasYear)
                    { text += year; }

                if (hasArtist || hasAlbum || hasYear)
                    { text += ")"; }

                // Remote items get their URI after a space so the shared text carries the stream
                // address.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        { text += " "; }
                    text += item.uri;
                }
            }
        }

        String listeningTo =
            getString(R.string.listening_to, text);

        return listeningTo;
    }

    /**
     * Records the request, then asks for storage write permission if missing, through a rationale
     * dialog when the system says to show one; if the permission is already held, sets the sound
     * at once. The type doubles as the permission request code, so onRequestPermissionsResult can
     * tell which sound to set.
     */
    private void handleRingtonePermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED)
        {
            boolean showPermissionRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showPermissionRationale)
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored type because this listener runs after the method
                                // has returned; the same value also serves as the request code.
                                ActivityCompat.requestPermissions(Radio177065.this,
                                                                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                                  pendingPermissionType);
                                return;
                            }

                            default:
                            {
                                // Any other button drops the pending request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message =
                    getString(R.string.file_save_permission_request);

                showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }

            // The request code is the type itself, which comes back through cases 1 to 3 of
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                                              new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                              type);
            return;
        }

        // Permission already held: act now. A type outside 1 to 3 sets nothing and only clears the
        // pending state.
        switch (type)
        {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load DEFAULT_FILENAME with the given maximum age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
     * NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177065.PlaylistManager.action.LOAD", null, this,
                                   Radio177065_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * End of the stream, error and asset-failure info paths: clears the fetch bookkeeping at once,
     * then on the main thread removes the progress dialog, fills the fields and opens the info
     * dialog with a zero scroll offset. A null or empty StreamInfo shows only the item's own title
     * and description.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets a shuffle mode on both the activity's playlist and the service's, which can be
     * different objects, stores it under PLAYLIST_MODE and shows the status text if one is given.
     * The menu items pass null and stay silent; the indicator button passes text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status)
    {
        if (playlist != null)
            { playlist.shuffleMode = mode; }

        Playlist audioPlaylist = null;
        if (audioService != null)
            { audioPlaylist = audioService.getPlaylist(); }

        if (audioPlaylist != null)
            { audioPlaylist.shuffleMode = mode; }

        // Save the playlist modes
        //
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            { showToast(status); }
    }

    /**
     * Same pattern as setPlaylistMode for repeat, except that the service receives the mode
     * through setRepeatMode rather than on its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status)
    {
        if (audioService != null)
            { audioService.setRepeatMode(mode); }
        if (playlist != null)
            { playlist.repeatMode = mode; }

        // Save the playlist modes
        //
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            { showToast(status); }
    }

    /**
     * Fills the info fields for a stream item. With live stream data the song title goes under the
     * item title after a blank line, and an online/offline line, listener counts, peak and max
     * listeners and bitrate form the extra block; otherwise only the item title is used. Artist,
     * album and year are cleared here in both cases.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String extraInfo;
        // The empty() instance is compared by reference, so only that shared object counts as no
        // data.
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String nl = System.getProperty("line.separator");

            // Example: item title "R" and song "S" give "R", two line separators, then "S"; an
            // empty song title leaves just "R".
            if (streamInfo.getSongTitle().length() > 0)
                { trackInfoTitle = audioItem.title + nl + nl + streamInfo.getSongTitle(); }
            else
                { trackInfoTitle = audioItem.title; }

            extraInfo =
                getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
                getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            extraInfo = "";
        }

        trackInfoShoutcast =
            extraInfo;
        trackInfoArtist =
            "";
        trackInfoAlbum =
            "";
        trackInfoYear =
            "";
        trackInfoDescription =
            audioItem.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, onClickListener).
            setNegativeButton(android.R.string.cancel, onClickListener).
            setOnCancelListener(onCancelListener).
            create().
            show();
    }

    /**
     * Play and pause are always in opposite states; the view lookups are repeated while a field is
     * still null.
     */
    private void updateControlButtons(boolean isPlaying)
    {
        // Show pause while this playlist is playing, play otherwise
        //
        boolean enable = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
            { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null)
        {
            if (enable)
                { playButton.setVisibility(View.GONE); }
            else
                { playButton.setVisibility(View.VISIBLE); }
        }
        if (pauseButton == null)
            { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null)
        {
            if (enable)
                { pauseButton.setVisibility(View.VISIBLE); }
            else
                { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks for
     * the file at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
               new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URI or one equal to lastBadHtml; onPrepareDialog then skips the remote
     * fetch and shows the item without stream data.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the user for the right to write system settings and, on OK, opens the system screen for
     * this package; the pending type and index stay set so onActivityResult can continue with
     * handleRingtonePermission once canWriteSettings holds. Cancel or the other button clears
     * them.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data URI makes the settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                        startActivityForResult(intent, SYSTEM_SETTINGS_CHANGE_REQUEST_CODE);
                        return;
                    }

                    default:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message =
            getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is on. If
     * the service holds a different matching playlist, the current index is carried over and the
     * playback state copied; if its playlist does not match, nothing changes; if it has none, the
     * loaded list is simply handed over.
     */
    private void syncPlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist engagedPlaylist =
                audioService.getPlaylist();

            if (engagedPlaylist != null)
            {
                Playlist.prepare();

                // When the service's playlist equals the activity's, the index carry-over is
                // skipped and only the state is copied.
                if (!engagedPlaylist.equals((Object) playlist))
                {
                    if (!engagedPlaylist.matches(loadedPlaylist))
                        { return; }

                    // Carry the service's current track over to the loaded playlist
                    //
                    int currentIndex = engagedPlaylist.getCurrentIndex();
                    // Index -1, or an index whose item is not what the service plays, means the
                    // stored index is stale; the playing item is then searched in the loaded list,
                    // first as an item and then by URI. Example: the playing item moved from index
                    // 2 to 5 gives 5.
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(engagedPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem =
                            audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                { currentIndex = loadedPlaylist.indexOfUri(currentItem.uri); }
                        }
                        else
                            { currentIndex = -1; }
                    }

                    // An item not found leaves -1, which is not applied.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                        { loadedPlaylist.setCurrentIndex(currentIndex); }
                }

                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service held no playlist, which then receives the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (lastToast == null)
                { lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (lastToast != null)
            {
                lastToast.setText(text);
                lastToast.show();
            }
        }
    }

    /**
     * A color of -1 means no swatch: the text color then comes from the toolbar theme attribute,
     * or keeps its current value if the theme is missing. tintColor starts as the text color and
     * becomes the theme accent when a theme exists; only textColor is applied to the control views
     * here.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.textColor = color;
            }
        }
        else
            { this.textColor = color; }

        this.tintColor = this.textColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            { this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.textColor); }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            { imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            { imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            { textView.setTextColor(this.textColor); }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            { textView.setTextColor(this.textColor); }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            { imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a stream and, for ringtones, that the device can place calls; each failure has
     * its own toast. On success the item, folder and type go to SetRingtoneService, which answers
     * with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int index, int typeMask)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item =
                    (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        // Callers pass only RingtoneManager type constants, so
                        // getRingtoneTypeName's exception is not reached from here.
                        String mediaType = getRingtoneTypeName(typeMask);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mediaType),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && typeMask == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", typeMask);

                        startService(intent);
                    }
                }
                else
                    { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
            }
            else
                { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        }
        else
        {
            String mediaType = getRingtoneTypeName(typeMask);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaType),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and keeps it; without the view the text is dropped.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null)
            { currentTimeView.setText(text); }
    }

    /**
     * Sets the playlist index, gets the item through the adapter, hands the playlist to the
     * service and sends a play intent with the index. recyclerView must be set, which onCreate
     * does; with no adapter item or no service only the index moves.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
            { playlist.setCurrentIndex(pos); }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(pos) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null, this,
                                       audioService.getClass());

            intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", pos);
            startService(intent);

            // Force the title display to use this title again
            //
            trackTitleView = null;

            // Not yet bound: binding with the same play intent lets onServiceConnected run
            // updateProgressUi later, so the return skips it here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateProgressUi();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved on
     * rotation.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            { trackTitleView = (TextView) findViewById(R.id.track_title); }
        if (trackTitleView != null)
            { trackTitleView.setText(text); }
    }

    /**
     * OFF while no playlist exists.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int typeMask)
    {
        int id;
        switch (typeMask)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + typeMask);
        }
        return getString(id);
    }

    private static String getAnalyticsEventName()
        { return ("Radio".toLowerCase() + "_event"); }

    /**
     * Builds an empty playlist shell with folder, modes and id, publishes it to the manager, and
     * asks the manager to expand it from the four resource arrays and save the result. The shell
     * is published before the intent is sent, and the refresh spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177065.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio177065_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177065/radio_playlist_629043_504518_177065";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Same id as the resource-built playlist in onCreate.
        builder.id = getClass().getName();
        Radio177065_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio177065_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio177065_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio177065_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio177065_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, restores the saved scroll
     * position, and then, with both playlist and service present, consumes autoPlayTrack or
     * autoLoadPending. onServiceConnected consumes the same requests, so whichever runs with both
     * ready first starts the track.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio177065));
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                { adapter.setPlaylist(this.playlist); }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // The requested track is started only if the service is stopped, or paused on
            // another playlist. Ongoing playback of this playlist is not interrupted. The request
            // is consumed either way.
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisPlaylist))
                    { playTrack(autoPlayTrack); }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoLoadPending)
                    { return; }

                boolean isPlayingThisPlaylist =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisPlaylist))
                    { playTrack(0); }
            }

            autoLoadPending = false;
        }
    }

    /**
     * A named file not tied to this activity's own preferences, holding PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back from the activity's playlist to the service's shuffle mode and then to
     * SEQUENTIAL; in onCreate, before any playlist exists, it yields the service's mode if bound
     * and SEQUENTIAL otherwise.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                { mode = playlist.shuffleMode; }
            else if (audioService != null)
                { mode = audioService.getShuffleMode(); }
            else
                { mode = Playlist.ShuffleMode.SEQUENTIAL; }
        }
        return mode;
    }

    private void restoreListPosition()
    {
        // The list position uses the activity's own preferences, separate from the shared file
        // used for playback modes in getAppPreferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // 0, the top of the list, when nothing was saved.
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and index. Runs on pause and before a refresh, so the position survives the
     * list being rebuilt.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                { pos = 0; }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Forcing the view visible after stopping keeps a stop during the hidden phase from leaving
     * the time blank.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Means the service holds a matching playlist, not that it is playing; callers combine it with
     * isPlaying or the playback state.
     */
    private boolean isPlayingThisPlaylist()
        { return (audioService != null &&
                  playlist != null && playlist.matches(audioService.getPlaylist())); }

    /**
     * Before Android M there is no runtime grant for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
    }

    private void resetProgress()
    {
        if (seekBar == null)
            { seekBar = (SeekBar) findViewById(R.id.seekbar); }
        if (seekBar != null)
            { seekBar.setProgress(0); }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules ringtone
     * actions out.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the flag stays true for onCreateOptionsMenu to apply later.
     */
    private void startRefreshProgress()
    {
        startRefreshProgress = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startRefreshProgress = false;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            { android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null); }
        startRefreshProgress = false;
    }

    private void startBlinking()
    {
        if (progressBlinker != null)
            { progressBlinker.start(); }
    }

    /**
     * Does nothing unless the service holds this playlist. Writes the title only while
     * trackTitleView is null, which holds on first use and after playTrack or onStop cleared it;
     * then shows the position, starts the one-second updater while playing and sets the play/pause
     * buttons.
     */
    private void updateProgressUi()
    {
        if (audioService == null || !isPlayingThisPlaylist())
            { return; }

        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
                { setTitleText(audioService.getCurrentTitle()); }

            int pos = audioService.getPosition();

            if (pos != -1)
                { setTimeText(TimeFormatter.format(pos)); }
            else
                { setTimeText("0:00"); }

            // currentTimeView was just looked up by setTimeText, so it is set here whenever the
            // layout has the view.
            if (audioService.isPlaying() && currentTimeView != null)
                { currentTimeView.postDelayed(progressUpdater, 1000L); }
        }
        else
            { setTimeText("0:00"); }

        updateControlButtons(audioService.isPlaying());
    }

    /**
     * Publishes the current playlist to the manager and asks it to write DEFAULT_FILENAME; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.elnovan.melbourne.Radio177065.PlaylistManager.action.SAVE", null, this,
                                   Radio177065_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);

        Radio177065_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions come from rows without an adapter position and are ignored.
        if (position < 0)
            { return; }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action in the group id and the list position in the item id, which
     * onContextItemSelected reads back. Track info appears only for an existing item; ringtone
     * also needs ringtoneEnabled and a call-capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            { return; }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            { menu.setHeaderTitle(R.string.audio_context_menu_title); }

        if (ringtoneEnabled &&
            isPhoneDevice())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
            { menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); }

        if (alarmEnabled)
            { menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); }

        if (shareEnabled)
            { menu.add(4, position, 0, R.string.audio_context_menu_share); }
    }

    @Override
    protected String getActivityTitleForAnalytics()
        { return getString(R.string.Radio177065_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics()
        { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor()
        { return false; }

    @Override
    public String[] getParentClassNamesArray()
        { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity()
        { return false; }

    @Override
    protected boolean isParentReachable()
        { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled()
        { return true; }

    /**
     * Back from the system write-settings screen: with the grant the pending action continues
     * through handleRingtonePermission, which may still ask for storage permission; without it the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SYSTEM_SETTINGS_CHANGE_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 &&
                    pendingTrackIndex != -1)
                {
                    handleRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons; prev and next go to the service only while it holds this
     * playlist, and otherwise just move the activity's index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) { return; }

        if (v.getId() == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands this playlist to the service first, taking it over from any
                // other playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent =
                    new Intent(audioService.getPlayAction(),
                               null, this,
                               audioService.getClass());
                // Plays from the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (v.getId() == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent =
                    new Intent(audioService.getPauseAction(),
                               null, this,
                               audioService.getClass());

                startService(intent);
            }
        }
        else if (v.getId() == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent =
                    new Intent(audioService.getStopAction(),
                               null, this,
                               audioService.getClass());

                startService(intent);
            }
        }
        else if (v.getId() == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent =
                    new Intent(audioService.getPreviousAction(),
                               null, this,
                               audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null)
                        { adapter.notifyDataSetChanged(); }
                }
                else
                    { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
            }
        }
        else if (v.getId() == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent =
                    new Intent(audioService.getNextAction(),
                               null, this,
                               audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null)
                        { adapter.notifyDataSetChanged(); }
                }
                else
                    { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
            }
        }
        else if (v.getId() == R.id.indicator_shuffle)
        {
            // Toggle shuffle mode
            //
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
                // each with a status toast.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (v.getId() == R.id.indicator_repeat)
        {
            // Cycle repeat mode
            //
            switch (getRepeatMode())
            {
                // The order is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step
                // with its own toast.
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the list position set in onCreateItemContextMenu; -1 marks an item that did
     * not come from there and goes to the superclass. The group id picks the action, and handled
     * groups return true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            { return super.onContextItemSelected(item); }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Track info
            //
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Showing the progress dialog runs onPrepareDialog, which starts the fetch
                        // for pendingAudioItem.
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            // Ringtone
            //
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // The write-settings right is checked first; storage permission is checked
                    // after it inside handleRingtonePermission.
                    if (canWriteSettings())
                        { handleRingtonePermission(1, position); }
                    else
                        { requestWriteSettingsPermission(1, position); }
                }
                break;
            }

            // Notification sound
            //
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        { handleRingtonePermission(2, position); }
                    else
                        { requestWriteSettingsPermission(2, position); }
                }
                break;
            }

            // Alarm sound
            //
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        { handleRingtonePermission(3, position); }
                    else
                        { requestWriteSettingsPermission(3, position); }
                }
                break;
            }

            // Share
            //
            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem entry = playlist.getItem(position);
                        if (entry != null)
                        {
                            String text = describeItem(entry);
                            // Falls back to the station name when the description comes back
                            // empty.
                            if (text.length() == 0)
                                { text = getString(R.string.listening_to, StationNames.getName(this, stationIndex)); }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
                    }
                    else
                        { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }

                    if (intent != null)
                        { startActivity(intent); }
                }
                break;
            }

            // Download to cache, then play
            //
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isStream())
                    {
                        // Two separate request codes keep the load and play PendingIntents
                        // distinct, since PendingIntents with equal intents and request codes are
                        // shared.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The track index, player type, playlist id, manager action prefix, title
                        // and a pending load intent for DEFAULT_FILENAME go into one play intent,
                        // handed to the cache download as its auto-play intent.
                        Intent playIntent =
                            new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            { playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", currentPlaylist.id); }
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio177065_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            { playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title); }

                        Intent playlistIntent =
                            Radio177065_PlaylistManager.createLoadIntent(this, DEFAULT_FILENAME);
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent autoPlayIntent =
                            PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent that starts
                            // the service.
                            if (audioCacheService != null)
                                { audioCacheService.download(audioItem.uri, false, true, autoPlayIntent); }
                            else
                            {
                                Intent intent =
                                    new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(),
                                               AudioCacheService.class);

                                intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            { Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); }
                    }
                }
                break;
            }

            // Download to cache
            //
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isStream())
                    {
                        // Download without auto-play: the same bound-or-intent choice as above,
                        // with AUTOPLAY false and no play intent.
                        if (audioCacheService == null)
                        {
                            Intent intent =
                                new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(),
                                           AudioCacheService.class);

                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                            { audioCacheService.downloadDefault(audioItem.uri); }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancel needs a bound cache service; without one the request is ignored.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        { audioCacheService.cancelDownload(audioItem.uri); }
                }
                break;
            }

            case 14:
            case 15:
            {
                // Both groups start the track the same way as a row tap.
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause
            //
            case 16:
            {
                // Pause and stop act only on the track the service is on in this playlist; any
                // other row is ignored.
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent =
                        new Intent(audioService.getPauseAction(),
                                   null, this,
                                   audioService.getClass());

                    startService(intent);
                }
                break;
            }

            // Stop
            //
            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent =
                        new Intent(audioService.getStopAction(),
                                   null, this,
                                   audioService.getClass());

                    startService(intent);
                }
                break;
            }

            // Clear progress
            //
            case 18:
            {
                // For the service's current track the player is reset and the stored progress set
                // to 0; for other rows only the stored progress is reset, which needs the cache
                // service. The list redraws only when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean changedProgress = false;

                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();

                        if (audioCacheService != null)
                            { audioCacheService.updateProgress(playlist.getUri(position), 0); }

                        changedProgress = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        changedProgress = true;
                    }

                    if (changedProgress)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            { adapter.notifyDataSetChanged(); }
                    }
                }
                break;
            }

            // Delete from cache
            //
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Same bound-or-intent choice as the downloads: a DELETE intent when
                        // unbound, a direct call otherwise.
                        if (audioCacheService == null)
                        {
                            Intent intent =
                                new Intent("com.elnovan.melbourne.AudioCache.action.DELETE",
                                           null, getApplicationContext(),
                                           AudioCacheService.class);

                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                            { audioCacheService.deleteCachedFile(audioItem.uri); }
                    }
                }
                break;
            }

            default:
                { return super.onContextItemSelected(item); }
        }

        return true;
    }

    /**
     * The order matters: the controls and recycler are set up before refreshList can run, the
     * saved state is read before the max age is chosen, and autoPlayTrack and autoLoadPending are
     * set before the playlist is built so refreshList can consume them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177065_activity_title);

        // Inflate music controls
        //
        ViewStub stub =
            (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                { stub.setVisibility(View.GONE); }
        }

        // Initialize buttons
        //
        if (playButton == null)
            { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null)
            { playButton.setOnClickListener(this); }

        if (pauseButton == null)
            { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null)
            { pauseButton.setOnClickListener(this); }

        if (stopButton == null)
            { stopButton = (ImageButton) findViewById(R.id.stop); }
        if (stopButton != null)
            { stopButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first pass picks the default station; a value already set is kept.
        if (stationIndex == -1)
            { stationIndex = StationNames.getDefaultId(this); }

        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            gettingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");

            pendingAudioItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An item saved in the middle of a fetch counts as a fetch in progress, which makes
            // the max age 0 below.
            if (pendingAudioItem != null)
                { gettingTrackInfo = true; }

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                savedInstanceState.getString("StatusText");
            // Puts the last title back on screen after recreation.
            if (statusText != null)
                { setTitleText(statusText); }

            startRefreshProgress =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            { gettingTrackInfo = false; }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        // Only a fresh start not opened from a notification auto-plays track 0; recreation and
        // notification launches keep whatever is playing.
        autoLoadPending =
            (savedInstanceState == null && !fromNotification);

        // While the manager is already loading, no new load starts here; the running one reports
        // back through PlaylistManagerReceiver.
        if (!Radio177065_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                Playlist.isExpandable(this,
                                        R.array.Radio177065_track_types,
                                        R.array.Radio177065_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86,400,000 ms is 24 hours; while the info dialog is shown or being fetched the
                // age passed is 0 instead.
                long maxAgeMillis =
                    ((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Initialize playlist from resources, then refresh list
                //
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177065/radio_playlist_629043_504518_177065";
                Playlist.PlaylistBuilder resourceBuilder =
                    builder.withResources(this,
                                          R.array.Radio177065_track_files,
                                          R.array.Radio177065_track_titles,
                                          R.array.Radio177065_track_descriptions,
                                          R.array.Radio177065_track_types);
                // The list is built in place here, so refreshList can show it and consume any
                // auto-play request at once.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation both flags come from the saved bundle.
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this,
                                            R.array.Radio177065_track_types,
                                            R.array.Radio177065_track_files);
            }

            if (Radio177065_PlaylistManager.isExpanding(this))
                { startRefreshProgress(); }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            { lastRotation = display.getRotation(); }

        // -1 selects the theme text color until a toolbar swatch arrives in onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_INFO:
            {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so the next save no longer records
                // the dialog as open.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i)
                            { showingTrackInfo = false; }
                    }).
                    setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                            { showingTrackInfo = false; }
                    }).
                    create();

                break;
            }

            case DIALOG_PROGRESS:
            {
                ProgressDialog progDialog = new ProgressDialog(this);

                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog so the next showDialog builds a new one; with no task running the dialog
                // simply closes.
                progDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                break;
            }

            default:
                { dialog = super.onCreateDialog(id); }
        }

        return dialog;
    }

    /**
     * The refresh item stays only when needRefreshAction is set, and a spinner requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Remove the share action if disabled,
        // otherwise show it
        //
        if (!shareActionEnabled)
            { menu.removeItem(R.id.share); }
        else
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Only enable refresh if needed
        //
        if (!needRefreshAction)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startRefreshProgress)
                { startRefreshProgress(); }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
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
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The position is saved first so refreshList can restore it once the expanded
                // playlist arrives.
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            // Prefers the service's current title, ignoring the no-track placeholder, plus the URI
            // for remote items; otherwise describes the activity's current item; an empty result
            // falls back to the station name.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title =
                        audioService.getCurrentTitle();

                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote())
                    {
                        if (text.length() > 0)
                            { text += " "; }
                        text += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    { text = getString(R.string.listening_to, StationNames.getName(this, stationIndex)); }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }

                // Counted as handled even when no service is bound.
                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled)
            { handled = super.onOptionsItemSelected(menuItem); }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll position and playback index each time the screen loses focus.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For DIALOG_INFO, fills each section from the trackInfo fields and hides the heading, rule
     * and text of any empty one. For DIALOG_PROGRESS, starts the fetch that fits the pending item:
     * remote stream data, asset metadata or stream/file metadata; with no pending item the dialog
     * is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or null title shows the track-has-no-title string instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                      trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Same pattern for each section: all three views visible with the text set, or all
                // three gone.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null)
                        { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null)
                        { artistLine.setVisibility(View.GONE); }
                    if (artistText != null)
                        { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null)
                        { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null)
                        { albumLine.setVisibility(View.GONE); }
                    if (albumText != null)
                        { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null)
                        { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null)
                        { yearLine.setVisibility(View.GONE); }
                    if (yearText != null)
                        { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null)
                        { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null)
                        { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null)
                        { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null)
                        { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the last scroll position
                        //
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // post defers the scroll until after layout, when the text height is known
                        // and the saved offset can be reached.
                        if (scrollView != null)
                        {
                            scrollView.post(
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                    { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null)
                        { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null)
                        { descriptionText.setVisibility(View.GONE); }
                }
                return;
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            final AudioItem item = pendingAudioItem;
            if (item != null)
            {
                if (item.type.isStream())
                {
                    // A URI that failed before skips the network and shows the item alone.
                    if (isNewHtml(item.uri))
                    {
                        pendingAudioItem = item;

                        RemoteTrackInfoTask.ResultListener callbacks = new RemoteTrackInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(StreamInfo metadata)
                                { showTrackInfo(item, metadata); }

                            @Override
                            public void onError(String html, int code)
                            {
                                // A code other than -2 (no answer) means the page came but could not be
                                // used. Its URI is remembered so isNewHtml skips it next time.
                                // Network errors are not remembered, so they are retried.
                                if (code != -2)
                                    { lastBadHtml = html; }
                            }
                        };

                        RemoteTrackInfoTask remoteTask =
                            new RemoteTrackInfoTask(callbacks);

                        trackInfoTask = remoteTask;

                        // The task is kept in trackInfoTask so the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        remoteTask.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingAudioItem = item;

                TrackInfoCallback callbacks = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // A null result is treated like a failure, which shows the item's own
                        // data.
                        if (info == null)
                            { onError(null); }
                        else
                            { onMetadataAvailable(info.title, info.album, info.artist, info.year); }
                    }

                    public void onMetadataAvailable(final String title, final String album,
                                                    final String artist, final String year)
                    {
                        // Cleared before the post so a cancel arriving in between finds no task to
                        // cancel.
                        trackInfoTask = null;
                        pendingAudioItem = null;

                        handler.post(
                        new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_PROGRESS);

                                // An empty metadata title falls back to the item title; the stream
                                // block stays empty for local files.
                                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_INFO);
                            }
                        });
                    }

                    public void onError(Exception ex)
                        { showTrackInfo(item, null); }
                };

                // Assets are opened by path, prefixed by the playlist folder when one is set;
                // example: folder "f" and uri "a.mp3" open "f/a.mp3".
                if (item.isAsset())
                {
                    AssetTrackInfoTask assetTask =
                        new AssetTrackInfoTask(callbacks);
                    trackInfoTask = assetTask;

                    try
                    {
                        // Open the asset and pass its file descriptor to the task
                        //
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;

                        if (handler != null)
                        {
                            handler.post(
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                    { showTrackInfo(item, null); }
                            });
                        }
                        return;
                    }
                }

                // Any other local or remote item is read from its URI.
                StreamTrackInfoTask fileTask =
                    new StreamTrackInfoTask(callbacks);
                trackInfoTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }

            // No pending item: the progress dialog is closed again.
            if (handler != null)
            {
                handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                        { removeDialog(DIALOG_PROGRESS); }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by handleRingtonePermission; a denial
     * sets nothing, and the pending state is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    { setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    { setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    { setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM); }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Brings an expandable playlist back in step with the manager's last status: EXPANDED runs the
     * expansion again and SAVED reloads with the 24-hour age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio177065_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                { loadPlaylist(86400000L); }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is up; otherwise the
     * key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null)
            { outState.putParcelable("GettingTrackInfo", pendingAudioItem); }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each receiver only while its
     * field is null; onStop undoes all of this. The audio bind uses the START action with player
     * type 3.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.elnovan.melbourne.audio.action.START", null,
                                       this, AudioService.class);

            intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                { localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter); }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                { localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter); }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.elnovan.melbourne.Radio177065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177065.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                { localBroadcastManager.registerReceiver(playlistReceiver, intentFilter); }
        }

        // Refreshes the UI for a service that was already bound before this start.
        updateProgressUi();
    }

    /**
     * Saves the playlist through the manager unless a save is already running, cancels the cache
     * sync, unbinds both services, unregisters the receivers and drops the cached title and seek
     * bar views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Pass the playlist to the manager to save
        //
        if (playlistExpandable && !Radio177065_PlaylistManager.isSaving(this))
            { savePlaylist(); }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null title view makes the next updateProgressUi write the title again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
        stopBlinking();
    }

    /**
     * A real color is also painted on the music controls; the swatch text color always goes to
     * applyThemeColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            // Apply toolbar color on audio controls
            //
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                { controls.setBackgroundColor(toolbarColor); }
        }

        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
        { setContentView(R.layout.audio_main); }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action))
                { "com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action); }
        }
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED replace the activity's playlist while
     * keeping the current repeat and shuffle modes, NOT_LOADED starts an expansion, and an ERROR
     * with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean replaceAudioPlaylist = true;

            if ("com.elnovan.melbourne.Radio177065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the playlist to the service if it is not engaged with another one
                //
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    { replaceAudioPlaylist = false; }

                // Preserve configuration, which might not have been saved yet.
                //
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio177065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    // The loaded list is written back at once; the expanded branch below does not
                    // save, since expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (replaceAudioPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        { startBlinking(); }
                }
                return;
            }

            if ("com.elnovan.melbourne.Radio177065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.elnovan.melbourne.Radio177065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    { replaceAudioPlaylist = false; }

                // Preserve configuration, which might not have been saved yet.
                //
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio177065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    if (replaceAudioPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
                return;
            }

            // PLAYLIST_SAVED needs no action here; only ERROR is inspected.
            if (!"com.elnovan.melbourne.Radio177065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.elnovan.melbourne.Radio177065.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText =
                    intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            // Stop the refresh progress if expanding failed
                            //
                            stopRefreshProgress();
                            break;
                        }

                        default:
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

    /**
     * Ignores every broadcast while the service holds another playlist. STATE_CHANGED drives the
     * buttons, blinking and progress and redraws the list; POSITION_CHANGED updates the time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                { return; }

            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            { setTitleText(audioService.getCurrentTitle()); }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            { seekBar.setProgress(0); }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        // After a stop the title is cleared unless it already shows the no-track
                        // text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            { setTitleText(""); }
                        break;
                    }

                    case Playing:
                    {
                        updateProgressUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Redraws the rows so each one shows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    { adapter.notifyDataSetChanged(); }
                return;
            }

            if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                    return;
                }

                int pos = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(pos));
                return;
            }

            if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // While stopped, incoming text is blanked unless the title shows the no-track
                    // text. Example: stopped with title "X" gives an empty title; stopped with the
                    // no-track title shows the new text.
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                        { text = ""; }
                }
                else
                    { text = getString(R.string.no_track); }

                setTitleText(text);
                return;
            }

            // TRACK_CHANGED needs no action; only ERROR is handled.
            if (!"com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action) &&
                "com.elnovan.melbourne.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (message != null)
                    { setTitleText(message); }
            }
        }
    }

    // Brings the cache state of the playlist items in line with
    // the files on storage and the current playback state.
    //
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute and read from the background thread.
         */
        Radio177065 activity;

        /**
         * For each playlist item known to the cache: clears downloaded when caching is off or the
         * file is gone, turns a DOWNLOADED state into downloaded if the file exists or into NONE,
         * queues QUEUED downloadable non-stream items when auto download is on, and sets PLAYING
         * or STREAMING items that are not playing to STOPPED. With the service bound it then marks
         * the current item STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another playlist playing, the empty item is used as the current item,
                    // and the checks below also require playingThisPlaylist.
                    AudioItem currentItem =
                        playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                        { activity.audioCacheService.setItemDownloaded(uri, true); }
                                    else
                                        { activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE); }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isStream())
                                        { activity.audioCacheService.downloadDefault(item.uri); }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (!playingThisPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // This marking runs whether or not the item is already in the cache
                            // index.
                            if (playingThisPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        { activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING); }
                                    else
                                        { activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING); }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run; playing states are left as
                    // they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // continue skips the changed flag when the downloaded file is
                                    // still in place.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                        { continue; }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        { continue; }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                        { activity.audioCacheService.setItemDownloaded(uri, true); }
                                    else
                                        { activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE); }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread and redraws the list only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    { adapter.notifyDataSetChanged(); }
            }
        }
    }
}
