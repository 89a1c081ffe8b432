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
 * The adapter reports row taps and long presses back through the ItemClickListener and
 * ContextMenuListener callbacks, and the transport buttons report through View.OnClickListener, so
 * all user input on this screen arrives at this one object.
 */
public class Radio177058 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * This checker is static, so every instance of the screen shares it; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker defaultParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last text given to setTitleText, even while the title view is missing. It is saved
     * across recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it can still point at
     * the service after onStop unbinds. It is null until the first bind completes, which is why
     * every use is guarded.
     */
    private AudioService audioService;
    /**
     * Filled in by cacheConnection. When it is null, the download and delete menu actions fall
     * back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Guards bindService and unbindService for the cache connection so that onStart binds once and
     * onStop unbinds once.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;

    /**
     * The list this screen shows. It is replaced when the playlist manager delivers a loaded or
     * expanded list, and also when the service already holds a list that matches it, so after
     * binding both sides can share one instance.
     */
    private Playlist playlist;
    /**
     * Holds the toolbar swatch color once it is known. It stays unset when the swatch is opaque
     * white.
     */
    private int toolbarColor;
    private CacheLoader cacheSession;
    /**
     * Kept as a field so saveListState and restoreListScroll can read and set the first visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistReceiver;

    // UI widgets.
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Looked up lazily by setTimeText. Besides the time text, it is the view that blinkTimer hides
     * and shows and the view progressUpdater posts itself on when there is no progress bar.
     */
    private TextView timeView;
    /**
     * No lookup happens in onCreate. The only lookup is in the Stopped broadcast branch, and
     * onStop clears it, so the position branches and progressUpdater often work with a null bar
     * and fall back to updating only the time text.
     */
    private SeekBar progressBar;
    /**
     * Looked up lazily by setTitleText. playTrack and onStop reset it to null, and
     * updatePlaybackUi uses a null value as its cue to copy the service's current title into the
     * view.
     */
    private TextView titleView;
    protected RecyclerView playlistView;

    /**
     * These three codes serve two purposes: they are the permission request codes, and they choose
     * the RingtoneManager type in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_WRITE_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSIONS_WRITE_ALARM = 3;

    /**
     * These two fields remember which sound action and which row are waiting while a permission
     * dialog or the system settings screen is open. A value of -1 means nothing is pending, and
     * every completion, refusal or cancel path resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlaybackMode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * A single Toast is reused so that quick repeated mode changes replace the visible text
     * instead of queuing one toast after another.
     */
    private Toast statusToast = null;
    /**
     * These start as a nearly opaque white and are overwritten by applyThemeColors during onCreate
     * and again whenever a toolbar swatch arrives.
     */
    private int textColor = 0xDfffffff;
    private int accentColor = 0xDfffffff;

    // Service bindings.
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so that onStart does not start a second bind while the
     * first is still connecting. onStop clears it only when the connection had actually completed.
     */
    private boolean bindPending = false;
    /**
     * Created on every cache-service connection and cancelled in onStop, so a background pass
     * never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    // These flags control which options are placed on the context menu.
    private boolean ringtoneAllowed = false;
    /**
     * Only sharing is switched on by these initial values. The ringtone, notification and alarm
     * entries, and the permission flow behind them, run only when the matching flag is true.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // These flags determine if certain options are placed on menus.
    private boolean shareOnToolbar = true;
    /**
     * The refresh action item. It is null when onCreateOptionsMenu removes it, or before the menu
     * exists, and startRefreshAnimation falls back to a deferred start in either case.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * start the spinner later. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true whenever the list is
     * built by expansion through the playlist manager.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable says the resource track list must be expanded by the
     * playlist manager instead of being built directly. onRestart and onStop act only when it is
     * true.
     */
    private boolean playlistExpandable;

    // This will be true if the first track should be started once the player is ready.
    private boolean autoPlayPending;

    // Track info.
    boolean showingTrackInfo;
    /**
     * The track info fields feed dialog 2. They are written by the track info callbacks and by
     * showTrackInfo, and they are saved and restored with the instance state, so the dialog can be
     * shown again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose track info is being fetched. onPrepareDialog for dialog 3 reads it to start
     * the fetch, and finding it in the saved state forces a fresh list load in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running track info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Marked volatile because the remote info task's onError callback writes it and isNewHtml
     * reads it, and the two need not run on the same thread. It holds the last URI whose page came
     * back unreadable.
     */
    volatile String lastBadHtml;
    /**
     * The inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position from it.
     */
    private View trackInfoView;

    /**
     * Stays at -1 until onCreate fills it from StationNames.getDefaultId. It supplies the station
     * name used in share messages when no track text is available.
     */
    int fallbackTitleId = -1;

    // Blinking while paused.
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, which happens on the main thread, so the Runnables
     * posted to it run there. The track info callbacks post their dialog changes through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Delivers the service and playlist-manager broadcasts inside this process only. The same
     * instance registers the receivers in onStart and unregisters them in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;


    /**
     * Records the display rotation when onCreate runs.
     */
    private int lastRotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean configRetained;
    /**
     * Comes from the launching intent's "AutoPlayTrack" extra, where -1 means no track was
     * requested. It takes precedence over autoPlayPending, and whichever of refreshPlaylistView or
     * onServiceConnected first finds both a playlist and a service uses it and resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Runs one reconciliation pass over the playlist's cache records on a background thread and
     * returns a Boolean that says whether the row views must be redrawn. It reads its state
     * through the activity field, which must be set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * A plain field rather than a constructor argument, so the caller has to assign it before
         * execute. cacheConnection does this right after creating the task.
         */
        Radio177058 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * The pass takes one of two routes. With the audio service bound, it repairs download
         * flags and also rewrites stale playing states and writes the current item's live state.
         * Without the service, it repairs download flags only.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record is changed, which tells onPostExecute to
            // refresh the adapter.
            boolean requiresUiUpdate = false;
            boolean playerPlaylist = false;

            // The whole pass is skipped unless both a playlist and the cache service exist.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // When caching is off, savedItems is false, so cacheExists stays false for every
                // record. As a result, every record marked downloaded is set back to not
                // downloaded.
                boolean savedItems = CacheSettings.isCacheEnabled();
                // Queued items are started here only when auto download is enabled.
                boolean queuedItems = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;

                if (activity.audioService != null) {
                    // When the service is playing some other list, currentItem is replaced by
                    // AudioItem.empty(), and the live-state step near the end of the loop is
                    // skipped because playerPlaylist is false.
                    playerPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    currentItem = (playerPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    // The isCancelled test lets onStop's cancel(true) end the loop between items
                    // instead of only after the whole list has been processed.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);

                            // Items with no cache record skip all of the repair steps, but they
                            // can still reach the live-state step below if they are the player's
                            // current item.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                // The record claims a saved file, so the pass checks the file path
                                // from getFilePath. If the file is missing or has no name, the
                                // flag is cleared. For example, a file deleted from storage causes
                                // setItemDownloaded(url, false).
                                if (ci.downloaded) {
                                    // Check whether the saved file is still present.
                                    boolean cacheExists = false;
                                    if (savedItems && activity.cacheService != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            String cacheFilePath = activity.cacheService.getFilePath(ci.fileName);
                                            File file = new File(cacheFilePath);
                                            cacheExists = file.exists();
                                        }
                                    }

                                    if (!cacheExists) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        requiresUiUpdate = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = false;
                                    if (savedItems && activity.cacheService != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            String cacheFilePath = activity.cacheService.getFilePath(ci.fileName);
                                            File file = new File(cacheFilePath);
                                            cacheExists = file.exists();
                                        }
                                    }

                                    // Mark the item as saved if its file exists, otherwise reset its state.
                                    if (cacheExists) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    requiresUiUpdate = true;
                                }

                                // The status is read from the CacheItem fetched at the top of this
                                // item, not from any value written by the repairs above.
                                CacheItem.CacheState status = ci.state;
                                if (queuedItems && status == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued items that can be downloaded.
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        // Streams and items that cannot be downloaded stay queued
                                        // and are not started.
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // Make sure nothing is marked as playing if it is not the player's current item.
                                    if (!(playerPlaylist && itemIsCurrent)) {
                                        // A PLAYING or STREAMING record is set to STOPPED unless
                                        // this row is the current item of the list the service is
                                        // playing. This clears states left behind by an earlier
                                        // session.
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        requiresUiUpdate = true;
                                    }
                                }
                            }

                            // Writes the player's live state onto its current row. A streaming
                            // track gets STREAMING, other playing tracks get PLAYING, a paused
                            // track gets PAUSED, and a stopped player leaves the record unchanged.
                            if (playerPlaylist && itemIsCurrent) {
                                AudioCacheService cache = null;
                                CacheItem.CacheState status = CacheItem.CacheState.NONE;

                                // isPlaying is tested before isPaused, so if both reported true
                                // the row would be marked PLAYING or STREAMING.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.cacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cache = activity.cacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                        cache = activity.cacheService;
                                        status = CacheItem.CacheState.PAUSED;
                                }

                                if (cache != null) {
                                    cache.setItemStatus(url, status);
                                    requiresUiUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service is bound here, so only the two file-presence repairs run. Queued
                    // and playing states are left unchanged until a later pass runs with the
                    // service bound.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.downloaded) {
                                    // Check whether the saved file is still present.
                                    boolean cacheExists = false;
                                    if (savedItems && activity.cacheService != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            String cacheFilePath = activity.cacheService.getFilePath(ci.fileName);
                                            File file = new File(cacheFilePath);
                                            cacheExists = file.exists();
                                        }
                                    }

                                    if (!cacheExists) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        requiresUiUpdate = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = false;
                                    if (savedItems && activity.cacheService != null) {
                                        if (ci.fileName != null && ci.fileName.length() > 0) {
                                            String cacheFilePath = activity.cacheService.getFilePath(ci.fileName);
                                            File file = new File(cacheFilePath);
                                            cacheExists = file.exists();
                                        }
                                    }

                                    // Mark the item as saved if its file exists, otherwise reset its state.
                                    if (cacheExists) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    requiresUiUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            // The boolean is boxed to a Boolean here, and onPostExecute casts it back.
            return requiresUiUpdate;
        }

        /**
         * Runs on the main thread after the pass. It redraws every row when something changed and
         * the task was not cancelled, so a pass cancelled by onStop does not touch the views.
         */
        @Override
        protected void onPostExecute(Object obj) {
            Boolean updated = (Boolean)obj;

            // Tell the adapter it needs to update its item views.
            if (!isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item. A title is followed by whichever of artist, album and
     * year are present, in parentheses separated by ", ", and the URI is appended for remote
     * items. For example, title "Song", artist "A", year "1999" with no album gives "Song (A,
     * 1999)". With no title, the URI alone is used. In every case the label is wrapped in the
     * listening_to string, including an empty label for a null item.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                label = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The first field present opens the parentheses, and each later field is added
                // after ", ". With only an album "B" the result is "Song (B)", and with album and
                // year it is "Song (B, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    label += " (";
                    if (haveArtist) {
                        label += artist;
                        if (haveAlbum) {
                            label += ", " + album;
                        }

                        if (haveYear) {
                            label += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        label += album;
                        if (haveYear) {
                            label += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        label += year;
                    }
                    label += ")";

                }

                // This step runs only when the item has a title. A remote item then gets a space
                // and its URI, as in "Song (A) " followed by the URI.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Dispatches on the id of the clicked view. The transport buttons act only when the service is
     * bound. Previous and next move the service when it is playing this list and otherwise move
     * only the local selection, while shuffle and repeat switch to the next mode and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this list to the service before sending the play intent, so the service
            // starts from the current index of this screen's list, or from index 0 when there is
            // no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The player type 3 set on the service matches the PLAYER_TYPE extra placed in the
                // intent below.
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index);
                intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // The service handles previous only when it is playing this list. Otherwise only the
            // local selection moves and the rows are redrawn, and no playback starts.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Next follows the same rule as previous. The local move uses AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                playlist.advance(reason);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL is
            // treated as on and switches back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String statusLabel = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, statusLabel);
            }
            else {
                String statusLabel = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, statusLabel);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The next mode is chosen from the playlist's current mode.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The three repeat modes are cycled in order: OFF goes to ONE_TRACK, ONE_TRACK goes to
            // ALL_TRACKS, and ALL_TRACKS goes back to OFF. Each step shows a toast naming the new
            // mode.
            switch (mode) {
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

    /**
     * Stores the first fully visible row under "listIndex", mapping NO_POSITION to 0. When a list
     * exists it also stores the playback state name and the current index. The values go to this
     * activity's private preferences, and commit writes them before the method returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved. It does
     * nothing until the layout manager exists.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Gives the fixed string "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * When an ad load is delayed, the ad is loaded into the same container that onCreate already
     * filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return defaultParentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // Return the class names of the parent activities.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This layout must contain the music_controls stub, the recycler, and the contentAdLayout
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio177058_activity_title);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system screen for
     * modifying settings. On return, the pending sound action is resumed only if permission was
     * granted and an action is still recorded; otherwise the pending state is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system "modify system settings" screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order of setup matters. The controls are inflated before the buttons are looked up, the
     * recycler and layout manager exist before any list is built, and saved state is restored
     * before the max-age choice and the auto-play decision that depend on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a reference to the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Configure the app bar title.
        setToolbarTitle(R.string.Radio177058_activity_title);

        // Inflate the radio controls.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // Passing NO_ID to setInflatedId leaves the inflated root's own id in place instead of
        // replacing it. If inflation gives no view, the stub is hidden.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);

            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The buttons may have been found earlier by updatePlayPauseButtons, so they are looked up
        // only when still null, and a listener is attached only to those that exist.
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

        // Set up the RecyclerView for the playlist.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The audio_main layout must contain R.id.recycler, because the recycler is used here
        // without a null check.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Station title used for sharing when there is nothing else to share.
        if (fallbackTitleId == -1) {
            fallbackTitleId = StationNames.getDefaultId(this);
        }

        // This flag becomes true when the screen is recreated while track info was being shown or
        // fetched. It forces a zero max age below, so the saved list is always reloaded.
        boolean refreshListFromSave = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshListFromSave = showingTrackInfo;
            // Each key read here must match the key written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refreshListFromSave = true;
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
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is considered only on a fresh launch that did not come from the notification.
        // A rotation or a tap on the playback notification never starts a track by itself.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Load or build the playlist unless the playlist manager is already loading it.
        if (!Radio177058_PlaylistManager.isLoading(this)) {
            // When the playlist manager is already loading, no new request is sent here. The list
            // arrives through PlaylistManagerReceiver instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177058_track_types, R.array.Radio177058_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // If track info is being shown, use a zero max age so the list is always reloaded.
                long maxAgeMillis = (showingTrackInfo || refreshListFromSave ? 0 : 24 * 60 * 60 * 1000);  // Update once per day.
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Build the playlist directly from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This branch builds the list synchronously from the resource arrays and shows it
                // at once, so no broadcast from the manager is needed.
                builder.folder = "Radio177058/radio_playlist_629043_504518_177058";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio177058_track_files, R.array.Radio177058_track_titles, R.array.Radio177058_track_descriptions, R.array.Radio177058_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // A recreated screen keeps its restored playlistExpandable and needRefresh values. A
            // fresh screen computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio177058_track_types, R.array.Radio177058_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio177058_PlaylistManager.isExpanding(this)) {
                // Show the progress icon while the playlist is expanding.
                startRefreshAnimation();
            }
        }

        // Adjust the volume controls appropriately.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the ad view.
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // The current rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Picks a text color and tints the play, pause and stop buttons and the title and time text
     * with it. -1 means the color should be resolved from the toolbar theme. Because -1 is also
     * the int value of opaque white (0xFFFFFFFF), passing white takes the same theme path. When
     * the theme cannot be resolved, textColor keeps its earlier value.
     */
    private void applyThemeColors(int newColor) {
        // A value of -1 means the color is taken from the toolbar theme.
        if (newColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = newColor;
            }
        }
        else {
            textColor = newColor;
        }

        // The accent color defaults to the text color and is replaced only when a toolbar theme
        // resolves.
        accentColor = textColor;
        int customThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (customThemeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, customThemeResId), textColor);
        }

        // Setup the button tinting.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps the icon's alpha shape and replaces its pixels with textColor, so the
        // buttons are drawn in a single color.
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * An opaque white swatch does not change the controls' background. The primary color is always
     * passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor) {
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Share is pinned to the toolbar when shareOnToolbar is set and removed from the menu
     * otherwise. Refresh stays in the menu only for expandable lists, and refreshItem is captured
     * here so a spinner requested before the menu existed can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each menu id maps to one action. Shuffle items report handled as false, so
     * super.onOptionsItemSelected also sees them. Repeat items count as handled only when a list
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.share:
                String msg = "";
                // The share text prefers the service's current title, unless that title equals the
                // no_track string, and adds the URI for a remote item. If the service has no track
                // but the list has a current index, formatTrackLabel is used instead. For example,
                // a remote stream titled "Live" shares the listening_to text for "Live" followed
                // by a space and the stream URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    msg = formatTrackLabel(current);
                }

                // Default to the station name if the message is blank.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only ever shows the no_current_track toast. The list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.refresh:
                // Save current list state before the list is replaced.
                saveListState();

                // Expanding replaces the list with a fresh expansion from the resources, and the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop item sends the stop intent to the service only when it is bound,
                    // but the item counts as handled either way.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // The superclass sees the item only when this method did not handle it.
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Does nothing unless the service is playing this list. A position of -1 is shown as "0:00".
     * While the service is playing, progressUpdater is scheduled once after 1000 ms and keeps
     * itself running from then on.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is copied from the service only when the view reference was cleared,
                // which happens after playTrack or onStop, so broadcast titles are not overwritten
                // on every update.
                if (titleView == null) {
                    setTitleText(audioService.getCurrentTitle());
                }

                int pos = audioService.getPosition();
                String posText = (pos != -1 ? TimeFormatter.format(pos) : "0:00");
                setTimeText(posText);

                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // Update the play/pause buttons.
            boolean isPlaying = audioService.isPlaying();
            // The buttons follow the service's playing flag even when it has no track.
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Compares the lists with matches rather than identity, so a reloaded copy of the same list
     * still counts as the one being played.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * statusText is updated before the view lookup, so the text survives in the saved state even
     * when the title view cannot be found.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is looked up once and cached, and the method does nothing when the layout has no
     * time view.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The current index is set first, so the list shows the selection even when playback cannot
     * start. The item is read from the adapter, and the method returns quietly when the adapter,
     * the item or the service is missing.
     */
    private void playTrack(int index) {
        // Update the selected item in the playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the desired item.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        // Reading the item from the adapter means this method requires refreshPlaylistView to have
        // attached an adapter.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // Auto-play is turned off so that only this explicit request starts playback.
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Clearing the reference makes the next updatePlaybackUi copy the new track's title from
        // the service.
        titleView = null;
        // If the service is not bound yet, it is bound with the same play intent, and the UI
        // update waits for onServiceConnected.
        if (!serviceBound) {
            bindPending = true;

            // Bind to Service
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updatePlaybackUi();
    }

    /**
     * Shows the pause button and hides play only when playback is on and the service is playing
     * this list; in every other case the two swap. For example, a service playing a different list
     * still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hasTrack = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Handles the status broadcasts of the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the service's broadcasts only while the service's playlist matches this screen's
         * list, so a different screen's playback never changes these views. STATE_CHANGED updates
         * the buttons, blinking and progress and then redraws every row.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String praw = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of an AudioService.PlaybackState
                // constant, because valueOf throws on any other name and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(praw);
                switch (state) {
                    // When a new track is being prepared, the title is set from the service, the
                    // controls are shown as playing, any pause blinking stops with the time made
                    // visible, and progress and time are reset to zero.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // On stop, progress and time are reset and blinking is ended. The title is
                    // blanked unless it already shows the no_track text.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Pausing starts the blink timer, so the time text flashes until another state
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so each row's play state icon
                // follows the player. This line requires the recycler to exist.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPos = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                // An empty now-playing text becomes the no_track string. Real text is blanked
                // while the service is stopped and the title is not already no_track. For example,
                // "Song A" arriving after a stop, while the title still reads "Song A", sets the
                // title to "".
                setTitleText(title);
            } else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are handled through the state change broadcast.
            } else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                // Error messages replace the title only when the broadcast carries a message.
                String msg = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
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

    /**
     * Handles the playlist manager's results. Loaded and expanded lists replace this screen's
     * list, keep its repeat and shuffle modes, and are synced into the service. A failed load
     * starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.Radio177058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // inSync is computed before the list is replaced. It is true when the service has
                // no list or holds the old version of this one, and in that case the new list is
                // handed to the service. It stays false when no service is bound, which keeps the
                // service call below from running on a null reference.
                boolean inSync = false;
                if (audioService != null) {
                    Playlist loaded = audioService.getPlaylist();
                    inSync = (loaded == null || loaded.matches(playlist));
                }
                // Both modes are taken from the list being replaced. When there is no list yet,
                // repeat falls back to OFF and shuffle falls back through getPlaylistMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the loaded playlist from the playlist manager.
                Playlist loadedPlaylist = Radio177058_PlaylistManager.getLoadedPlaylist();
                // A null result from the manager leaves the current list and views unchanged.
                if (loadedPlaylist != null) {
                    // The loaded list keeps this screen's repeat and shuffle modes,
                    // replacing whatever the manager loaded.
                    playlist = loadedPlaylist;
                    // Both modes are copied onto the new list before it is synced, so the service
                    // receives them too.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved back through the manager right away, while the
                    // expanded branch below leaves the saving to the manager through
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // When playback on this list is paused, the blink timer is restarted so the
                    // time keeps flashing after the list is swapped.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.elnovan.melbourne.Radio177058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so expand it from the resources.
                expandPlaylist();
            } else if ("com.elnovan.melbourne.Radio177058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list takes the same path as a loaded list, except that it is not
                // saved here. The spinner is stopped even when no list arrived.
                boolean inSync = false;
                if (audioService != null) {
                    Playlist loaded = audioService.getPlaylist();
                    inSync = (loaded == null || loaded.matches(playlist));
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the expanded playlist from the playlist manager.
                Playlist loadedPlaylist = Radio177058_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    refreshPlaylistView();

                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.elnovan.melbourne.Radio177058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.melbourne.Radio177058.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the refresh spinner; other errors leave it running.
                String statusVal = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusVal != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
                    switch(status) {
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
     * This named preference file holds PLAYLIST_MODE and REPEAT_MODE. It is a different file from
     * the one saveListState writes through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the mode of this list, or else the service's mode, or else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null ) {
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
     * Writes the mode to this screen's list and to the service's list, which may be the same
     * object, and stores it under PLAYLIST_MODE. A toast appears only for a non-empty message, so
     * the menu items, which pass null, show none.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through its setRepeatMode method and to this list
     * as a field. The mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Carries the player's current track and state over to a newly loaded playlist and hands it to the service.
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. When the service holds no list,
        // the new list is handed over directly with no index or state transfer.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service already holds this screen's current list, only the playback
                // state is copied. A service list that neither equals the current list nor matches
                // the new one ends the sync early, and the new list is not handed to the service.
                if (!current.equals(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // If the service list's index still points at the service's current item, that
                    // index is kept. Otherwise the item is searched for in the new list, first as
                    // an item and then by URI. For example, a reloaded list where the track moved
                    // from row 2 to row 4 gives index 4.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A stale or unfound index of -1 is not applied, so the new list keeps its own
                    // selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so saved state and row icons
                // agree with the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds a list with the folder, modes and id but without the resource arrays, passes it to
     * the manager through its static slot, and sends the array resource ids in the intent. The
     * manager expands it and saves it to the JSON file, and the result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Expand a new playlist from the resource arrays, replacing the current one.
        Intent expandIntent = new Intent("com.elnovan.melbourne.Radio177058.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio177058_PlaylistManager.class);

        // The repeat mode here starts at OFF, but PlaylistManagerReceiver replaces it with this
        // screen's mode when the expanded list arrives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177058/radio_playlist_629043_504518_177058";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist loadedPlaylist = builder.build();

        // Hand the playlist to the playlist manager.
        Radio177058_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

        // These four resource ids must refer to arrays of matching length and order, the same
        // arrays onCreate passes to withResources.
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177058_track_files);
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177058_track_titles);
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177058_track_descriptions);
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177058_track_types);
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177058_playlist.json");
        expandIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Start the refresh icon's animation.
        startRefreshAnimation();
    }

    /**
     * The list travels through the manager's static slot rather than in the intent, and the file
     * name must match the one used by loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        // Hand the playlist to the playlist manager and ask it to save it.
        Intent saveIntent = new Intent("com.elnovan.melbourne.Radio177058.PlaylistManager.action.SAVE", null, this, Radio177058_PlaylistManager.class);
        saveIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177058_playlist.json");

        Radio177058_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps the list inside it, so scroll
     * state and listeners stay in place. It then restores the saved scroll position and may start
     * auto-play.
     */
    private void refreshPlaylistView() {
        // Don't refresh the view if it isn't constructed.
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177058);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the current list position, if we can.
        restoreListScroll();

        // Start the requested track, or the first track, if the player is stopped or paused on another list.
        if (playlist != null && audioService != null) {
            // The requested track, or else track 0, is started only while the service is still
            // stopped or is paused on a different list. The request is consumed even when nothing
            // plays.
            if (autoPlayIndex >= 0) {
                // autoPlayIndex takes precedence over autoPlayPending. onServiceConnected applies
                // the same rule, so whichever of the two first runs with both a list and a service
                // consumes the request.
                boolean sameQueue = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                boolean sameQueue = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(0);
                }
            }
            else {
                // With no request pending, the method ends here and autoPlayPending is left
                // unchanged.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION from a row that is being removed, are
     * ignored. Any other position starts that track.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which is
     * how onContextItemSelected decodes the choice. The ringtone entry also needs telephony, and
     * no entries are added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }

        // Use the title of the selected entry as the title of the context menu.
        AudioItem item = playlist.getItem(pos);
        // Only a row with an item gets the track info entry, group 6, and its title as the menu
        // header.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6,
                    pos,
                    0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1,
                    pos,
                    0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2,
                    pos,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3,
                    pos,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4,
                    pos,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row position. Every known group
     * returns true even when its guards skip the action, and an item id of -1 or an unknown group
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int pos = menuItem.getItemId();

        if (pos == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        switch(menuItem.getGroupId()) {
            case 1:
                // Groups 1 to 3 set sounds. When system settings can already be written, they go
                // on to the storage permission check; otherwise the user is first asked for the
                // write-settings permission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSIONS_WRITE_RINGTONE, pos);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSIONS_WRITE_RINGTONE, pos);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSIONS_WRITE_NOTIFICATION, pos);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSIONS_WRITE_NOTIFICATION, pos);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSIONS_WRITE_ALARM, pos);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSIONS_WRITE_ALARM, pos);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Sharing a row uses formatTrackLabel and falls back to the station name. A
                    // missing list or item shows a toast instead.
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            String msg = formatTrackLabel(item);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", msg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // If we successfully produced an intent, start it.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        // Save the current selection for the track info dialog.
                        pendingItem = item;
                        // Dialog 3 is the loading dialog, and its onPrepareDialog starts the fetch
                        // for pendingItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download the item and play it when the download is done.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        // Two separate IdGenerator codes keep the play PendingIntent and the load
                        // PendingIntent from colliding with each other or with earlier requests.
                        int requestCode = IdGenerator.next();
                        Playlist queue = playlist;
                        String title = item.title;
                        // After the download, the play intent starts this row in the service. The
                        // playlist id, the manager prefix and a PendingIntent that loads the saved
                        // JSON list let the service rebuild the list if it has none.
                        Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                        if (queue != null) {
                            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", queue.id);
                        }
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177058_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio177058_PlaylistManager.newLoadIntent(this, "Radio177058_playlist.json");
                        playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // The download with auto-play goes straight to the bound cache service
                        // when it exists; otherwise the same request is sent as a DOWNLOAD intent
                        // carrying the auto-play PendingIntent.
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the item in the background.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    // A background download follows the same rule: a direct call when the cache
                    // service is bound, and an intent with AUTOPLAY set to false when it is not.
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", item.uri);
                            intent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadDefault(item.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download requires the bound cache service. No intent fallback is
                // used.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(pos);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean sameQueue = playlist.matches(audioService.getPlaylist());
                    // Pause applies only when the service is playing this list and the chosen row
                    // is its current index. For any other row, the action does nothing.
                    boolean nowQueued = sameQueue && playlist.isCurrentIndex(pos);
                    if (nowQueued) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean sameQueue = playlist.matches(audioService.getPlaylist());
                    // Stop follows the same rule as pause and only affects the row the service is
                    // currently on.
                    boolean nowQueued = sameQueue && playlist.isCurrentIndex(pos);
                    if (nowQueued) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean sameQueue = playlist.matches(audioService.getPlaylist());
                    boolean nowQueued = sameQueue && playlist.isCurrentIndex(pos);
                    boolean refreshView = false;
                    // For the current row, the player is reset and the saved progress is set to 0.
                    // For any other row only the saved progress is reset, and that needs the cache
                    // service.
                    if (nowQueued) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();

                        // Reset the item's play position.
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(pos), 0);
                        }
                        refreshView = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(pos), 0);
                        refreshView = true;
                    }

                    // Update the playlist view if we have to.
                    if (refreshView) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file.
                if (playlist != null) {
                    // Deleting the cached file also falls back to an intent to AudioCacheService
                    // when the service is not bound.
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elnovan.melbourne.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The sound action and row are recorded first, so the permission callbacks can resume them.
     * There are three outcomes: an explanation dialog whose OK button requests the permission, a
     * direct permission request, or an immediate setRingtone when storage permission is already
     * granted.
     */
    private void setRingtoneWithPermission(int requestCode, int pos) {
        // Ask for external storage permission before setting the sound, explaining why if needed.
        permissionRequestCode = requestCode;
        permissionItemIndex = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // clicked. A cancel that has already cleared it to -1 would reach
                                // the default branch of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio177058.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, onCancelListener);
                return;
            }

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            // Permission has already been granted
            switch(requestCode) {
                // An unknown request code sets no sound, but the pending state is still cleared
                // below.
                case REQUEST_PERMISSIONS_WRITE_RINGTONE:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSIONS_WRITE_NOTIFICATION:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSIONS_WRITE_ALARM:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the state variables.
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Records the pending action, then asks before opening the system write-settings screen for
     * this package. The answer returns through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos) {
        permissionRequestCode = requestCode;
        permissionItemIndex = pos;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, onCancelListener);
    }

    /**
     * Uses the row stored in permissionItemIndex rather than anything in the result. The pending
     * state is cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_WRITE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSIONS_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSIONS_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear the state variables.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value. Dismissing the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Empty messages are ignored. Otherwise the shared toast's text is replaced and the toast is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error messages. Any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String value;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                value = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                value = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                value = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return value;
    }

    private void setRingtone(int pos, int type) {
        // Make sure external storage is mounted.
        if (!isExternalStorageMounted()) {
            // The checks run in a fixed order: external storage, list, valid index, not a live
            // stream, and telephony for ringtones. Each failure shows its own toast, and only a
            // request that passes them all reaches SetRingtoneService.
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // Get the selected media item.
            AudioItem item = (playlist.isValidIndex(pos) ? playlist.getItem(pos) : null);
            if (item != null) {
                if (item.type.isStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item, the playlist folder and the sound type. The
                // folder is needed to locate asset-backed files.
                Intent peIntent = new Intent(this, SetRingtoneService.class);
                peIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
                peIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                peIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", type);
                startService(peIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Before Android 6.0 (API 23, M) there is no runtime write-settings permission, so the answer
     * is true.
     */
    private boolean canWriteSettings() {
        boolean status;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            status = Settings.System.canWrite(this);
        }
        else {
            status = true;
        }

        return status;
    }

    /**
     * A missing TelephonyManager is treated as telephony being present. Only a reported
     * PHONE_TYPE_NONE disables ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The manager answers with PLAYLIST_LOADED when the saved file is recent enough, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list from resources.
     */
    private void loadPlaylist(long maxAge) {
        // Ask the playlist manager to load the saved playlist if it is not older than maxAge.
        Intent loadIntent = new Intent("com.elnovan.melbourne.Radio177058.PlaylistManager.action.LOAD", null, this, Radio177058_PlaylistManager.class);

        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177058_playlist.json");
        loadIntent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Binds both services and registers the three receivers. Each receiver is created only when
     * its field is null, so a second onStart without an onStop never registers it twice, and
     * onStop reverses every step.
     */
    @Override
    public void onStart() {
        super.onStart();
        PlaybackMode type = PodcastPreferences.getPlaybackMode(this);
        playerType = type;

        // Bind to Service
        if (!serviceBound && !bindPending) {
            // bindPending is set before binding, so a play request made before the connection
            // completes does not issue a second bind.
            bindPending = true;
            Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up to receive notifications and updates from the service.
        if (audioReceiver == null) {
            // Only these five service actions reach AudioServiceReceiver, and any new service
            // broadcast must be added here to be handled.
            IntentFilter audioFilter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.elnovan.melbourne.Radio177058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.elnovan.melbourne.Radio177058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.elnovan.melbourne.Radio177058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.elnovan.melbourne.Radio177058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.elnovan.melbourne.Radio177058.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, audioFilter);
            }
        }

        updatePlaybackUi();
    }

    // Connection to the audio service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder and updates the UI. It then either gives the service
        // this list when the service has none, or adopts the service's own list when the two
        // match. When the service holds a different non-empty list, this screen keeps its own.
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder IBinder) {
            // The binder must be a ServiceBinder. Because serviceReference.get() can give null,
            // the uses below check audioService again.
            ServiceBinder myBinder = (ServiceBinder)IBinder;
            audioService = (AudioService)myBinder.serviceReference.get();
            serviceBound = true;

            // Make sure the playback UI is updated appropriately.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                if (list == null || list.size() == 0) {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(list)) {
                    // The lists match, so use the service's list.
                    playlist = list;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }

                // Start playing the track if the activity was launched to do it and the player is
                // stopped or paused on another list.
                boolean sameQueue = playlist.matches(audioService.getPlaylist());
                // A requested index starts only when the service is stopped, or paused on another
                // list. Either way, both auto-play requests are consumed here so
                // refreshPlaylistView does not repeat them.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Local cache access.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Opens the shared cache file, merges in the old per-screen file and deletes it, then
        // starts CacheSyncTask. Because the sync starts after the merge, it sees the merged
        // records.
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder IBinder) {
            ServiceBinder myBinder = (ServiceBinder) IBinder;
            cacheService = (AudioCacheService)myBinder.serviceReference.get();
            cacheBound = true;

            // Open the default cache file.
            cacheService.selectFile("audio_cache.dat");

            // Merge and delete the legacy cache.
            String legacyFileName = "Radio177058_cache.dat";
            cacheService.mergeAndDelete(legacyFileName);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio177058.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the bound flag and the session are cleared. cacheService keeps its reference.
            cacheSession = null;
        }
    };

    // This handles the flashing TextView used to animate the paused state.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible. The Preparing, Stopped and
        // Playing branches stop the timer and set the view back to VISIBLE, so it is not left
        // hidden.
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    } );

    // This runs while the player is playing.
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms for as long as the service reports playing. It posts on
        // the progress bar when there is one and on the time view otherwise. A position of -1
        // shows "0:00", and that -1 is also passed to setProgress.
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    if (pos == -1) {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    } else {
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos == -1) {
                        setTimeText("0:00");
                    } else {
                        setTimeText(TimeFormatter.format(pos));
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable lists are refreshed here. An EXPANDED status expands again, a SAVED status
     * reloads with a one-day limit of 86,400,000 ms, and any other status changes nothing. The ad
     * is refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177058_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000; // Update once per day.
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Saving the list position here covers every way of leaving the screen, because onPause runs
     * before onStop and before the screen is destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the state of the list.
        saveListState();

        configRetained = false;
    }

    /**
     * Runs in a set order: save the list, cancel the sync pass, unbind the cache and player
     * services, unregister all three receivers, drop the cached title and progress views, and stop
     * the spinner. The next onStart rebuilds each of these.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Radio177058_PlaylistManager.isSaving(this)) {
            // The list is saved here only when the manager is not already saving, so two saves of
            // the same file do not overlap.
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
        // Unbind from service.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindPending is cleared only together with a completed binding.
            bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        this.titleView = null;
        this.progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * If the refresh item exists, the spinner layout replaces its icon now. Otherwise the request
     * is recorded, and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        boolean startPending;

        // If we have the menu item, start the progress icon; otherwise start it once the menu is ready.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startPending = false;
        } else {
            startPending = true;
        }

        startProgressWhenReady = startPending;
    }

    /**
     * Clears the recorded request in every case, so a later menu build does not start a spinner
     * that has already been stopped.
     */
    private void stopRefreshAnimation() {
        // If we have the menu item, stop the progress icon.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Each key written here must match the key read in onCreate. The scroll position is read from
     * the live dialog view only while track info is showing; otherwise the last stored value is
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);

        // Save the item whose track info is being loaded.
        if (pendingItem != null) {
            instanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save the track info.
        instanceState.putString("LastBad7Html", lastBadHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);

        instanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        instanceState.putBoolean("NeedRefreshAction", needRefresh);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString("StatusText", statusText);
    }

    /**
     * The retain flag is set before the superclass supplies the retained object, and onPause
     * resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running track info fetch so its callback does not show a dialog after the screen
     * is gone.
     */
    @Override
    public void onDestroy() {
        // Make sure the current track info task is cancelled.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 inflates the track info view and keeps it in trackInfoView for onPrepareDialog and
     * the saved scroll position. Its OK and cancel actions both end showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        ;
                dialog = builder.create();
                break;
            case 3: // DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) creates a new one and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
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

        return (dialog);
    }

    /**
     * Runs every time a dialog is shown. For dialog 2 it fills each field and hides its heading
     * and separator when the field is empty. For dialog 3 it starts the fetch for pendingItem, and
     * both paths end in showDialog(2).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Each field has a heading and a separator line that are hidden when the field is empty.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title is shown as the track_has_no_title string rather than
                        // left blank.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        textView.setText(title);
                    }

                    // Artist.
                    View headView = trackInfoView.findViewById(R.id.artist_heading);
                    // Each field's heading, separator and text are shown or hidden together. A
                    // missing view is skipped, so layouts without a section still work.
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headView != null) {
                            headView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headView != null) {
                            headView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album.
                    headView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headView != null) {
                            headView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headView != null) {
                            headView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year.
                    headView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headView != null) {
                            headView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headView != null) {
                            headView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // ShoutCast status.
                    headView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headView != null) {
                            headView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headView != null) {
                            headView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description.
                    headView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headView != null) {
                            headView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {

                            // Restore the text and scroll it to the last position.
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after layout has measured
                                // the new text. Scrolling before that could stop short of the
                                // saved position.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headView != null) {
                            headView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // DIALOG_LOADING_TRACK_INFO:
                // The item is copied into a final local so that the callbacks below can use it
                // after pendingItem changes.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A stream whose URI equals lastBadHtml is not fetched again. Its dialog opens
                    // at once with empty stream info.
                    if (item.type.isStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
                                public void onResult(final StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                // A page that came but can't be read is remembered, so it is not fetched again.
                                public void onError(final String uri, final int code) {
                                    // Only error codes -3 and -1 record the URI, so other errors
                                    // allow a later retry.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // A non-stream item gets tag data: an asset file is read through its
                        // descriptor, and any other URI is read by StreamTrackInfoTask. The
                        // ShoutCast field is always empty here.
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            // The callback clears the pending state and replaces the progress
                            // dialog with dialog 2. A null result gives empty artist, album and
                            // year.
                            public void onTrackInfo(final TrackInfo info) {
                                pendingItem = null;
                                infoTask = null;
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
                            String path;
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            infoTask = task;
                            try {
                                String file = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // The asset path joins the list folder and the item URI with "/".
                                // For example, folder "f" and URI "a.mp3" give "f/a.mp3", and a
                                // null or empty folder uses the URI alone.
                                path = (folderName == null || "".equals(folderName) ? file : folderName + "/" + file);
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, as after a recreation that lost it, the progress
                    // dialog is removed on the next main-loop turn instead of being left open.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears the pending state at once and does the dialog work on the main handler, because the
     * result listener need not run on the main thread. Stream info adds the song title and a
     * server status block, and every field that was not fetched is emptied.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingItem = null;
        this.infoTask = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String linefeed = System.getProperty("line.separator");
                    // The check compares identity with the shared empty instance, so only info
                    // that was actually fetched fills the ShoutCast section.
                    if (info != null && info != StreamInfo.empty()) {
                        // Title with the song title, followed by the ShoutCast server status.
                        String title = info.getSongTitle();
                        // A non-empty song title goes after the item title, separated by a blank
                        // line. For example, "Station" and "Song" give "Station", an empty line,
                        // then "Song".
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + linefeed + linefeed + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The server status shows online when status is non-zero. Each
                        // listener and bitrate figure goes on its own line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linefeed +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + linefeed +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + linefeed +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Without fetched info, the dialog shows only the item's title and
                        // description.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Finally bring up the dialog.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Gives true for any non-null URI other than the last one recorded as unreadable. For example,
     * with lastBadHtml set to URI X, isNewHtml(X) gives false, while any other URI, or any URI at
     * all while nothing has been recorded, gives true.
     */
    private boolean isNewHtml(String source) {
        // True when the source differs from the last one recorded.
        return (source != null && !source.equals(lastBadHtml));
    }
}
