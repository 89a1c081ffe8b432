/*
 * Drives one radio station screen: it shows the station's track list, controls a bound playback
 * service, and keeps a bound cache service's records in step with that list. The playlist is
 * either built at once from resource arrays or loaded asynchronously by a playlist manager
 * service, whose broadcasts reach PlaylistManagerReceiver. Whichever of the service connection and
 * the playlist arrives last performs any pending auto-play. Playback state arrives as local
 * broadcasts handled by AudioServiceReceiver, which updates the title, time, seek bar and
 * play/pause buttons, and blinks the time display while paused. Context-menu actions cover track
 * info dialogs, sharing, caching and downloads, and setting a track as a system sound; service
 * bindings and receivers are taken in onStart and released in onStop.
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

public class Radio177060 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Resource id of the station name used in the fallback share text; it stays -1 until onCreate
     * replaces it with StationNames.getDefaultId.
     */
    int stationNameRes = -1;

    /**
     * Request code (one of the REQUEST_PERMISSION_WRITE_* values) of a sound-setting request that
     * is waiting on the settings screen or a permission dialog, paired with pendingTrackPosition
     * below; -1 in both means nothing waits, and each path that ends the request resets the two
     * together.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Set true when a non-configuration instance is retained, and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Replaced in onStart with the mode read from PodcastPreferences.
     */
    private PlaybackMode streamingMode = PlaybackMode.STREAM;
    /**
     * Last text passed to setTrackTitle. The Stopped and now-playing handlers compare it with the
     * no_track string, and it is saved in the instance state so the title survives recreation.
     */
    private String statusText;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * The list the adapter shows. After the service connects this may become the very object the
     * service holds, so index and mode changes made here are then seen by the service as well.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Tint for the control icons and texts, replaced by applyToolbarTheme; toolbarAccentColor is
     * derived from it there.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Refresh action item, kept only while needRefreshAction holds. While it is null the spinner
     * cannot be attached and the request is remembered in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Builds plain text for an ACTION_SEND intent. Preference order: the service's current title
     * plus, for a remote item, its uri; else describeTrack of the playlist's current item; else
     * the listening_to text with the station name. For example, a remote item titled T with uri U
     * gives the listening_to text for T followed by a space and U.
     */
    private void share() {
        String shareText = "";

        // Get the current audio item, if any.
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getCurrentTitle();
            // The no_track placeholder counts as no title, so it is never shared as a song name.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null && currentAudioItem.isRemote()) {
                String uri = currentAudioItem.uri;
                if (shareText.length() > 0) {
                    shareText += ' ';
                }
                shareText += uri;
            }
        } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
            shareText = describeTrack(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    StationNames.getName(this, stationNameRes));
        }

        Intent shareTextIntent = new Intent(Intent.ACTION_SEND);
        shareTextIntent.setType("text/plain");
        shareTextIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareTextIntent);
    }

    /**
     * Formats the title as "title (artist, album, year)", leaving out empty parts and dropping the
     * parentheses when all three are empty, then appends the uri for remote items. With no title,
     * only the uri is used. For example title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". The result is always wrapped in the listening_to string, even when both
     * title and uri are empty.
     */
    private String describeTrack(AudioItem item) {
        String titleAndDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null  &&  title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistExists = (artist != null) && (artist.length() > 0);
                boolean albumExists = (album != null) && (album.length() > 0);
                boolean yearExists = (year != null) && (year.length() > 0);

                if (artistExists || albumExists || yearExists) {
                    title += " (";
                    if (artistExists) {
                        title += artist;
                        if (albumExists) {
                            title += ", " + album;
                        }
                        if (yearExists) {
                            title += ", " + year;
                        }
                    } else if (albumExists) {
                        title += album;
                        if (yearExists) {
                            title += ", " + year;
                        }
                    } else if (yearExists) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                titleAndDescription = title;
            } else {
                String uri = item.uri;
                if (uri != null  &&  uri.length() > 0) {
                    titleAndDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleAndDescription);
    }

    /**
     * Set by audioServiceConnection and cleared in onDestroy. Most playback paths check it for
     * null because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;

    /**
     * serviceBinding marks a bindService call in flight, so onStart and playTrack do not bind
     * twice; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Context-menu switches: the ringtone, notification and alarm entries are added only while
     * their flag is true, and the share entry and the toolbar share action follow the two share
     * flags.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick applies to the time display; each tick flips it.
     */
    private boolean blinkVisible = false;
    private boolean playlistExpandable;
    /**
     * Created with the activity, so posted work runs on the main thread; track-info results and
     * progress-dialog removal go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display read in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Stores the pending request, then asks through a rationale dialog to open the system
     * write-settings screen for this package. OK starts that screen with REQUEST_WRITE_SETTINGS,
     * and onActivityResult continues with the storage permission step. Cancel, the back key or a
     * touch outside clear the pending pair, so a later result does nothing.
     */
    private void requestWriteSettingsThenSet(final int ringtoneType, final int trackPosition) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackPosition = trackPosition;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elnovan.melbourne"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                Radio177060.this.pendingPermissionType = -1;
                                Radio177060.this.pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio177060.this.pendingPermissionType = -1;
                        Radio177060.this.pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * Task fetching information for the track-info dialog; cancelled from the progress dialog and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri whose info page could not be used. hasNewHtml returns false for it, so it is not fetched
     * again, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. onPrepareDialog reads it to start the fetch, and it is
     * saved in the instance state so a fetch in progress can start again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the info dialog is open; it makes onPrepareDialog fill the dialog. The trackInfo*
     * strings below are the dialog's content, filled by setTrackInfo or the track-info callback
     * and saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Clears the fetch state at once. Then, on the main thread, it removes the progress dialog,
     * fills the info fields, resets the scroll to the top and opens the info dialog, whose
     * onPrepareDialog reads those fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_TRACK_INFO_TASK_DIALOG);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * For a StreamInfo other than StreamInfo.empty() (compared by reference), the title gains the
     * current song after a blank line, and the stream text lists status, listeners, peak, maximum
     * and bitrate. Otherwise only the item's title is used and the stream text is empty, which
     * hides that section. Artist, album and year are always cleared here.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastInfo;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + streamInfo.getSongTitle()
                    : item.title;

            // Any non-zero status reads as online and 0 as offline. Each figure is formatted
            // through its own string resource and placed on its own line.
            shoutcastInfo =
                    getString(streamInfo.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline
                    ) + newline +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(streamInfo.currentListeners),
                                    Integer.valueOf(streamInfo.uniqueListeners)) + newline +

                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(streamInfo.peakListeners)) + newline +

                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(streamInfo.maxListeners)) + newline +

                            getString(R.string.metadata_bitrate,
                                    Integer.valueOf(streamInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused session must start with the time display blinking, matching the
            // Paused broadcast handling.
            if (audioService != null  &&  isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                pauseBlink();
            }

            // Update the service's playlist to this activity's, and update to track currently
            // playing, if service is currently playing.
            if (playlist != null && audioService != null) {
                // If the service has no playlist, it takes this one. If its playlist matches this
                // one, the activity adopts the service's instance, so both share the current index
                // and playback state, and the adapter is pointed at it. A different non-empty
                // service playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist, so an ongoing session is not restarted. An explicit track from the
                // intent wins over the fresh-launch start at track 0. Both requests are cleared
                // here, so refreshList does not repeat them.
                if (autoPlayTrack >= 0) {
                    boolean equivalent = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !equivalent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    boolean equivalent = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !equivalent)) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It then stores the enum name under PREF_PLAYLIST_MODE in the shared preferences
     * file and shows a non-empty message as a toast.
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
        SharedPreferences sharedPrefs = getAppPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name()).commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is updated through setRepeatMode rather than
     * by writing a field of its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs = getAppPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name()).commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back-key and outside-touch dismissal, which press no button.
     */
    private void showPermissionRationale(
            String rationale,
            DialogInterface.OnClickListener positiveNegativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, positiveNegativeListener)
                .setNegativeButton(android.R.string.cancel, positiveNegativeListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when playing and the service's
     * playlist matches this one, so playback of a different playlist leaves play showing. Buttons
     * are looked up on demand because the fields may still be null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it maps the name to;
     * null or empty names count as absent.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * False for null and for the uri recorded in lastBadHtml, so a page that failed once is not
     * requested again.
     */
    private boolean hasNewHtml(String url) {
        return url != null  &&  !url.equals(lastBadHtml);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service
     * holds a different playlist that matches the new one, the new list's current index comes from
     * the service's playlist if that index still points at the service's current item. Otherwise
     * the item is searched for in the new list, first as an item and then by uri. For example, if
     * index 2 no longer holds the item being played and that item is found at 5, 5 becomes
     * current. A non-matching service playlist is left untouched, and nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Both callers assign the new playlist to the playlist field before calling, so
                // this compares the service's list with the new list itself.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Point the new playlist at the track the service is playing.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The new list takes over the service's playback state, so its recorded state
                // agrees with the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick messages replace each other rather than
     * stacking up; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null  &&  text.length() > 0) {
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
     * The view is looked up on first use and again after onStop; a missing view drops the text
     * silently.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * A value of -1 asks for the text color of the toolbar theme; when that attribute is missing,
     * the previous color stays. The accent color is then derived from the chosen color within the
     * toolbar theme. The play, pause and stop icons are tinted with SRC_IN, which keeps each
     * icon's shape and replaces its color, and the title and time text take the same color.
     */
    private void applyToolbarTheme(int backgroundColor) {
        if (backgroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                backgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarThemeColor = backgroundColor;
            }
        } else {
            toolbarThemeColor = backgroundColor;
        }

        toolbarAccentColor = toolbarThemeColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), toolbarThemeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refuses with a toast in each of these cases: external storage is not mounted, there is no
     * playlist or no item at the position, the item is a live stream, or a ringtone is requested
     * on a device without telephony. Otherwise the copy is handed to SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(final int trackPosition, final int ringtoneType) {
        // Verify external storage available.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackPosition) ?
                playlist.getItem(trackPosition) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Show an error message if the user is trying to set a ringtone or notification
        // to a live stream.
        if (item.type.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // This device cannot be used to make phone calls so setting the ringtone will
            // not work.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Use a Service to do the time-consuming work of copying
        // the files. This has to be done in order to set the
        // ringtone, notification, and alarm for a track.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * Records the text in statusText even when the view is not found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Makes the position current, reads the item through the adapter and, if the item and the
     * service exist, hands the playlist to the service and sends the play action with the index.
     * trackTitleView is cleared because updatePlaybackUi sets the title only while that field is
     * null, so this makes it show the new track's title. When the service is not yet bound, the
     * same play intent is used to bind, and onServiceConnected refreshes the screen.
     */
    private void playTrack(final int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(trackPosition);
        if (item != null  &&  audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackPosition);
            startService(playIntent);

            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private static boolean defaultEnabled = true;

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types, not a
     * REQUEST_PERMISSION_* code.
     */
    private String describeRingtoneType(int ringtoneType) {
        int typeStringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeStringId);
    }

    /**
     * Takes one of the REQUEST_PERMISSION_WRITE_* codes, which also serves as the permission
     * request code, so onRequestPermissionsResult can tell which sound was asked for. If
     * write-storage is not granted, it asks (through a rationale dialog when the system says one
     * is due) and returns, and the answer arrives in onRequestPermissionsResult. If the permission
     * is already granted, it starts at once. The codes 1, 2 and 3 are not RingtoneManager types,
     * so the switch maps each to its type.
     */
    private void requestStoragePermissionThenSet(final int ringtoneType, final int trackPosition) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackPosition = trackPosition;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String [] permissions = {
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        };
                                        // pendingPermissionType still holds the ringtoneType
                                        // stored above, so this request uses the same code as the
                                        // direct request below.
                                        ActivityCompat.requestPermissions(
                                                Radio177060.this,
                                                permissions,
                                                pendingPermissionType);
                                        break;
                                    default:
                                        Radio177060.this.pendingPermissionType = -1;
                                        Radio177060.this.pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio177060.this.pendingPermissionType = -1;
                                Radio177060.this.pendingTrackPosition = -1;
                            }
                        }
                );
                return;
            } else {
                String [] permissions = {
                        permission
                };
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
                return;
            }
        }

        switch (ringtoneType) {
            case REQUEST_PERMISSION_WRITE_RINGTONE_STORAGE:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_WRITE_NOTIFICATION_STORAGE:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_WRITE_ALARM_STORAGE:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Clearing here ends a request that found the permission already granted.
        this.pendingPermissionType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager service to read Radio177060_playlist.json within the given age
     * limit. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadPlaylistIntent = new Intent(
                "com.elnovan.melbourne.Radio177060.PlaylistManager.action.LOAD",
                null,
                this,
                Radio177060_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
                "Radio177060_playlist.json");
        loadPlaylistIntent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Returns "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist skeleton through setCurrentPlaylist before starting the service. The
     * skeleton carries the folder, load mode, current shuffle mode, repeat off and this class name
     * as id. The EXPAND intent passes the four resource arrays and asks for a save after
     * expanding. The spinner started at the end runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.elnovan.melbourne.Radio177060.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio177060_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177060/radio_playlist_629043_504518_177060";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio177060_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177060_track_files);
        expandPlaylistIntent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177060_track_titles);
        expandPlaylistIntent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio177060_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177060_track_types);
        expandPlaylistIntent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177060_playlist.json");
        expandPlaylistIntent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the saved
     * first row, then performs any auto-play still pending. Auto-play needs both the playlist and
     * the service, and either may come last, so this mirrors the check in onServiceConnected and
     * clears the same flags.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio177060);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean equivalent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equivalent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no fresh-launch start pending there is nothing left to do; the return also
                // skips clearing the flag below.
                if (!autoStartPending) {
                    return;
                }
                boolean equivalent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equivalent)) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. autoStartPending
     * is set in onCreate only on a fresh launch that does not come from the notification, and it
     * asks for track 0.
     */
    private int autoPlayTrack = -1;
    private boolean autoStartPending;

    /**
     * PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK go to this activity's own
     * preferences; the two mode keys go to the shared file from getAppPreferences.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";

    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Instance-state keys for the failed uri and for the track-info dialog contents and scroll
     * position.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * A private preferences file shared under the audio activity's name, used for the shuffle and
     * repeat modes, unlike getPreferences(0), which is private to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.elnovan.melbourne.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode from the activity's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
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
     * Scrolls to the row stored by saveListState, or to row 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as with an
     * empty list, and that is stored as 0. The playlist's playback state name and current index
     * are written alongside, all in one commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the ticks and forces the time visible, since a tick may have left it invisible.
     */
    private void resumeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * matches it. Broadcasts are ignored, and prev/next act locally, when this is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result =
                audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * From API 23 (M) on, writing system settings needs a grant from the user, checked with
     * Settings.System.canWrite; before that it is always allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Puts the seek bar and the time text back to zero, for example after a stop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Shows the service position, then reschedules itself after 1000 ms only while the service is
     * playing, so the loop ends by itself when playback stops. A position of -1 shows 0:00, and
     * the seek bar, if present, is set to that raw value. Without a seek bar the next run is
     * posted on the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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
     * Analytics labels: the type is the fixed string "Radio", and the title comes from the
     * activity title resource.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Read from app resource file.
        return getString(R.string.Radio177060_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A device whose phone type is NONE cannot place calls, so a ringtone would not apply there.
     * When TelephonyManager is unavailable, the device counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * then, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Replaces the refresh item with a progress layout when the item exists, otherwise remembers
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * True for an expandable playlist; only then does the menu keep the refresh item.
     */
    private boolean needRefreshAction;

    /**
     * Removes the progress view and clears any remembered request, so a menu built later does not
     * start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the ticks that blink the time display while playback is paused.
     */
    private void pauseBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only when the service plays this playlist. The title is set here only if trackTitleView
     * is null, which holds after onStop or playTrack cleared it or before the first lookup; later
     * titles come from broadcasts. The time comes from the service position, with -1 showing 0:00,
     * and the once-a-second updater starts when playback is running.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int rawPosition = audioService.getPosition();
                setTimeText(rawPosition != -1 ?
                        TimeFormatter.format(rawPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            // Cache broadcasts need no handling here.
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles the playback service's local broadcasts only while the service plays this playlist,
     * so events for a different list leave this screen untouched. State changes set the title,
     * buttons, blinking and progress, then redraw the list. Position broadcasts move the seek bar
     * and time, and now-playing text and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = i.getStringExtra("com.elnovan.melbourne.extra.STATE");
                i.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold a PlaybackState name; a null or unknown
                // name throws.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // A new track starts from zero with blinking stopped and the pause button
                    // already shown while it prepares.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resumeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resumeBlink();

                        // If stopping after playback reached end of file, set trackTitle to "".
                        // If stop button was pressed, trackTitle will already be "".
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resumeBlink();
                        break;

                    // Paused shows the play button and starts blinking the time, matching what
                    // onServiceConnected does for a session found paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        pauseBlink();
                        break;
                    default:
                        // Do nothing.
                        break;
                }
                // Any state change redraws every row, so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int position = i.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = i.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = i.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");

                // After a stop has cleared the title, further now-playing text is blanked rather
                // than shown. For example, with the service Stopped and statusText "", an incoming
                // text becomes "". Missing or empty text shows the no_track string.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing.
            } else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place.
                String errorMessage = i.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingCacheSession;

    /**
     * Runs in the background after the cache service connects and reconciles each playlist item's
     * cache record. A record marked downloaded whose file is gone, or whose caching is disabled,
     * is unmarked; a DOWNLOADED state becomes downloaded or NONE depending on the file. With the
     * playback service present, it also starts queued downloads when auto-download is on, marks
     * stale PLAYING or STREAMING records STOPPED, and gives the service's current item STREAMING,
     * PLAYING or PAUSED. It returns whether anything changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Assigned by the creator before execute; the task reads the activity's fields through it.
         */
        Radio177060 activity;

        @Override
        protected Boolean doInBackground(Object... ignored) {
            boolean dataSetChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, playlistMatches is false and
                    // AudioItem.empty() is compared instead of the service's item, so no record
                    // from this list is marked as playing.
                    AudioItem serviceItem = playlistMatches
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isSameItem = item.matches(serviceItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                    // Pinned item no longer has its file.
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    dataSetChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Downloads start only for queued, downloadable, non-stream items, and
                            // only while auto-download is on.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()  &&  !item.type.isStream()) {
                                    activity.cacheService.downloadDefault(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatches || !isSameItem)) {
                                // A record still PLAYING or STREAMING for an item the service is
                                // not playing from this list is set to STOPPED.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                dataSetChanged = true;
                            }
                        }

                        if (playlistMatches && isSameItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // record state.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, newState);
                            dataSetChanged = true;
                        }
                    }
                } else {
                    // Without the playback service, only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            dataSetChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return dataSetChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both replace the activity's
     * playlist with the manager's current one, keep the repeat and shuffle modes chosen here, pass
     * the list to the service and rebind the list view. LOADED also saves it, updates the playback
     * UI and resumes blinking when paused. NOT_LOADED falls back to expanding from resources.
     * EXPANDED and an ERROR_EXPANDING status stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ignored, Intent i) {
            String action = i.getAction();
            if ("com.elnovan.melbourne.Radio177060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: true when the service has
                // no playlist or its playlist matches the old one. In that case the service gets
                // the new list directly below, even where syncServicePlaylist handed nothing over.
                boolean playlistEqualsService =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                // Preserve repeat and shuffle modes.
                Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Read before the replacement, so it is the previous list's mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Radio177060_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // savePlaylist publishes this list as the manager's current one before
                    // requesting the save.
                    savePlaylist();

                    if (playlistEqualsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        pauseBlink();
                    }
                }
            } else if ("com.elnovan.melbourne.Radio177060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.elnovan.melbourne.Radio177060.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistEqualsService =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                // Preserve repeat and shuffle modes.
                Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Radio177060_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistEqualsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Called whether or not a playlist came back, so the spinner also stops when none
                // was returned.
                stopRefreshAnimation();
            } else if ("com.elnovan.melbourne.Radio177060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elnovan.melbourne.Radio177060.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue =
                        i.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws for a status name that PlaylistStatus lacks; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither changes
     * this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if (!"com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * On connecting, selectFile with audio_cache.dat runs before mergeAndDelete with
     * Radio177060_cache.dat, and only then does the sync task start, so it reads the store as left
     * by those two calls. Each connection starts a new task, and onStop cancels the running one.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio177060_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio177060.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheSession = null;
        }
    };

    /**
     * Each tick flips the time display between visible and invisible. pauseBlink and resumeBlink
     * start and stop the ticks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(Radio177060.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        Radio177060.this.blinkVisible = !Radio177060.this.blinkVisible;
                    }
                }
            }
    );

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info state (a pending fetch item, the failed uri, the dialog flag and
     * contents), the spinner and refresh flags, the expandable flag and the title; onCreate reads
     * them all back. The scroll position is read from the open dialog's scroll view at save time,
     * so the reopened dialog lands on the same line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * On coming back to a stopped screen with an expandable playlist, this calls AdManager.refresh
     * and lets the manager's stored status pick the next step. EXPANDED expands again. SAVED
     * reloads the file if it is no older than one day (24 * 60 * 60 * 1000 = 86,400,000 ms,
     * computed as long). Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio177060_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Releases what onStart took: the cache task is cancelled, both services are unbound and the
     * three receivers are unregistered, so broadcasts stop reaching a hidden screen. The playlist
     * is saved only when the manager is not already saving or expanding. The title and seek bar
     * views are dropped, so the next update looks them up again and updatePlaybackUi sets the
     * title afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Only save playlist if it is not being saved or expanded.
            if (!Radio177060_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running track-info fetch and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Instance-state keys for the pending track-info item, the dialog flag, the spinner and
     * refresh flags, and the expandable flag.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String STATE_START_PROGRESS_WHEN_READY =
            "StartProgressWhenActionReady";

    private static final String STATE_NEED_REFRESH_ACTION =
            "NeedRefreshAction";

    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Permission request codes 1, 2 and 3 name the sound a storage request is for; they also
     * travel through pendingPermissionType and the settings-screen detour.
     */
    private static final int REQUEST_PERMISSION_WRITE_RINGTONE_STORAGE = 1;
    private static final int REQUEST_PERMISSION_WRITE_NOTIFICATION_STORAGE = 2;
    private static final int REQUEST_PERMISSION_WRITE_ALARM_STORAGE = 3;
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Inflates the radio controls into the stub, wires play, pause and stop to onClick, sets up
     * the list, restores the track-info and title state, reads the auto-play request from the
     * intent, and then obtains the playlist before tinting the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio177060_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameRes == -1) {
            stationNameRes = StationNames.getDefaultId(this);
        }

        // Restore the track info state, if it is available.
        boolean gettingTrackInfo;
        // gettingTrackInfo starts from the saved showing flag and turns true when a fetch was
        // pending; below it only chooses the playlist age limit.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);

            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(AUDIO_ACTIVITY_EXTRA_FROM_NOTIFICATION, false);
        }
        // Only a fresh launch that does not come from the playback notification asks for a start,
        // so recreation or a return from the notification does not restart playback.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // When no load or expansion is under way, an expandable playlist is loaded asynchronously
        // and arrives through PlaylistManagerReceiver, while a fixed one is built from the
        // resource arrays at once and shown by refreshList.
        if (!Radio177060_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio177060_track_types, R.array.Radio177060_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the stored playlist; while track info is shown or being fetched,
                // any stored playlist is accepted regardless of age.
                long maxAgeMilliSecs;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int before
                    // widening to long.
                    maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                } else {
                    maxAgeMilliSecs = 0;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // This station can use its full playlist as is.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177060/radio_playlist_629043_504518_177060";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio177060_track_files,
                        R.array.Radio177060_track_titles,
                        R.array.Radio177060_track_descriptions,
                        R.array.Radio177060_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Do not save or reload---another task is loading or expanding the playlist.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio177060_track_types,
                                R.array.Radio177060_track_files);
            }

            if (Radio177060_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is kept; a null display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Use the toolbar theme's color for the player controls.
        applyToolbarTheme(-1);
    }

    /**
     * Loads the content ad again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Shared by every instance of this activity for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The SAVE intent carries only the file name; the list itself is published through
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.elnovan.melbourne.Radio177060.PlaylistManager.action.SAVE",
                null, this,
                Radio177060_PlaylistManager.class);
        saveIntent.putExtra(
                "com.elnovan.melbourne.PlaylistManager.extra.FILENAME",
                "Radio177060_playlist.json");
        Radio177060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do when the user leaves.
    }

    /**
     * A background of -1 leaves the controls unpainted. The foreground color, -1 included, goes to
     * applyToolbarTheme, where -1 means the toolbar theme's own text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Managed dialog ids: the info dialog shows results, and the task dialog is the progress
     * dialog whose preparation starts the fetch.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG = 2;
    private static final int AUDIO_TRACK_INFO_TASK_DIALOG = 3;

    /**
     * Intent extras: fromNotification suppresses the fresh-launch start, and AutoPlayTrack names a
     * track to play once the service and playlist are ready.
     */
    private static final String AUDIO_ACTIVITY_EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Managed dialogs are built once per id and cached until removeDialog, and onPrepareDialog
     * runs on each showDialog. The info dialog keeps its inflated view in trackInfoView, so
     * preparation and state saving can reach it, and closing it either way clears
     * showingTrackInfo. Cancelling the progress dialog cancels the fetch and removes the dialog,
     * so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            }

            case AUDIO_TRACK_INFO_TASK_DIALOG: {
                ProgressDialog infoProgressDialog = new ProgressDialog(this);
                dialog = infoProgressDialog;
                infoProgressDialog.setMessage(getString(R.string.getting_track_info));
                infoProgressDialog.setIndeterminate(true);
                infoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(AUDIO_TRACK_INFO_TASK_DIALOG);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream status, description) shows
     * its heading, line and text only when its string is non-empty, and an empty title shows the
     * track_has_no_title text. For the progress dialog, being shown is what starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        final ScrollView scrollView;
        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    String trackInfoCaption = getString(R.string.track_has_no_title);

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        textView.setText(title != null  &&  title.length() > 0 ?
                                title : trackInfoCaption);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String artist = trackInfoArtist;
                    if (artist != null  &&  artist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(artist);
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
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    String album = trackInfoAlbum;
                    if (album != null  &&  album.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(album);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    String year = trackInfoYear;
                    if (year != null  &&  year.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(year);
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
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcast = trackInfoShoutcast;
                    if (shoutcast != null  &&  shoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(shoutcast);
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

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    String description = trackInfoDescription;
                    if (description != null  &&  description.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(description);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position after the layout has been done.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Stream items fetch their remote page unless it failed before, in which case the info
            // dialog opens at once without stream details. Other items read their tags: assets
            // through a descriptor opened under the playlist folder, anything else by uri. The
            // callback fills artist, album and year and opens the info dialog.
            case AUDIO_TRACK_INFO_TASK_DIALOG: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            RemoteTrackInfoTask.ResultListener infoFinished =
                                    new RemoteTrackInfoTask.ResultListener() {
                                        @Override
                                        public void onResult(StreamInfo result) {
                                            // instanceof is false for null, so a null result
                                            // becomes StreamInfo.empty() and setTrackInfo shows no
                                            // stream details.
                                            showTrackInfo(item, result instanceof StreamInfo
                                                    ? (StreamInfo) result : StreamInfo.empty());
                                        }

                                        // A page that came but can't be read is remembered, so it is not fetched again.
                                        @Override
                                        public void onError(String uri, int code) {
                                            // Any other code leaves lastBadHtml unchanged, so that
                                            // uri can be tried again later.
                                            if (code == -3 || code == -1) {
                                                lastBadHtml = uri;
                                            }
                                        }
                                    };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoFinished);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback infoFinished =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onTrackInfo(TrackInfo result) {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        removeDialog(AUDIO_TRACK_INFO_TASK_DIALOG);
                                        trackInfoTitle = item.title;
                                        // A null result leaves artist, album and year empty, which
                                        // hides their sections.
                                        trackInfoArtist = result != null ? result.artist : "";
                                        trackInfoAlbum = result != null ? result.album : "";
                                        trackInfoYear = result != null ? result.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(AUDIO_TRACK_INFO_DIALOG);
                                    }
                                };

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoFinished);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String parentAssetFolder = playlist != null ? playlist.folder : null;
                                // With a non-empty folder the asset path is folder + "/" + uri;
                                // for example, uri x.mp3 in folder
                                // Radio177060/radio_playlist_629043_504518_177060 opens
                                // Radio177060/radio_playlist_629043_504518_177060/x.mp3.
                                if (parentAssetFolder != null && !"".equals(parentAssetFolder)) {
                                    url = parentAssetFolder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the fetch. Removal is posted
                                // because this runs while the progress dialog itself is being
                                // prepared.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(AUDIO_TRACK_INFO_TASK_DIALOG);
                                            showingTrackInfo = false;
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(infoFinished);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, and the progress dialog is
                    // removed the same way.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(AUDIO_TRACK_INFO_TASK_DIALOG);
                                showingTrackInfo = false;
                            }
                        });
                    }
                }

                break;
            }

        }
    }

    /**
     * Stores the list position, playback state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed. The refresh item is
     * kept and referenced only for expandable playlists, and a spinner requested earlier is
     * started now that the item exists.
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
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh stores the list position and re-expands the playlist from resources. The repeat
     * items need a playlist. The shuffle items set the mode but leave handled false, so the base
     * class also receives the selection. The stop item sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                share();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The request code tells which sound was asked for, and pendingTrackPosition tells which
     * track. A grant starts the copy, a denial does nothing, and the pending pair is cleared in
     * every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] Permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_RINGTONE_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_WRITE_NOTIFICATION_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_WRITE_ALARM_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, Permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Returning from the write-settings screen continues to the storage step only when the grant
     * is now in place and both pending values are still set; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1  &&  pendingTrackPosition != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Each menu entry carries the track position as item id and the action as group id, and an
     * item id of -1 goes to the base class. The track-info group is handled first: it needs only a
     * playlist and opens the progress dialog, which starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_SHOW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackPosition);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(AUDIO_TRACK_INFO_TASK_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            case CONTEXT_MENU_SET_AS_RINGTONE:
                // When the app may already write system settings, this goes straight to the
                // storage permission step; otherwise it visits the settings screen first. The
                // notification and alarm cases below follow the same path.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_PERMISSION_WRITE_RINGTONE_STORAGE, trackPosition);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_WRITE_RINGTONE_STORAGE, trackPosition);
                    }
                }
                break;

            case CONTEXT_MENU_SET_AS_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_PERMISSION_WRITE_NOTIFICATION_STORAGE, trackPosition);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_WRITE_NOTIFICATION_STORAGE, trackPosition);
                    }
                }
                break;

            case CONTEXT_MENU_SET_AS_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_PERMISSION_WRITE_ALARM_STORAGE, trackPosition);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_WRITE_ALARM_STORAGE, trackPosition);
                    }
                }
                break;

            // Shares one chosen track through describeTrack, with the station-name text as
            // fallback; errors are shown as toasts and no chooser opens.
            case CONTEXT_MENU_SHARE_AUDIO_ITEM:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackPosition);
                        if (item2 != null) {
                            String shareText = describeTrack(item2);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationNameRes));
                            }

                            Intent shareTextIntent = new Intent(Intent.ACTION_SEND);
                            shareTextIntent.setType("text/plain");
                            shareTextIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            intent = shareTextIntent;
                        } else {
                            int errorStringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads a downloadable non-stream track and plays it afterwards. A play intent for
            // AudioService carries the index, player type, playlist id, manager prefix, title and
            // a pending intent that reloads this playlist, and it is wrapped in an immutable
            // PendingIntent handed to the download. Each PendingIntent gets a fresh IdGenerator
            // request code, because the system treats pending intents that differ only in extras
            // as the same one.
            case CONTEXT_MENU_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null  &&  audioItem.isDownloadable()  &&
                            !audioItem.type.isStream()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Builds an AudioService intent that plays the track after it is downloaded.
                        Intent playIntent = new Intent(
                                "com.elnovan.melbourne.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.elnovan.melbourne.extra.TRACK_INDEX",
                                trackPosition);
                        playIntent.putExtra(
                                "com.elnovan.melbourne.extra.PLAYER_TYPE",
                                3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.elnovan.melbourne.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra(
                                "com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio177060_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                        }
                        Intent playlistIntent =
                                Radio177060_PlaylistManager.createLoadIntent(this, "Radio177060_playlist.json");
                        playIntent.putExtra(
                                "com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        playlistIntent,
                                        PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                requestId,
                                playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // With the cache service bound, the download is requested directly;
                        // otherwise the same request goes out as a DOWNLOAD start command carrying
                        // the autoplay intent.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same download without playback: a direct call when the cache service is bound,
            // otherwise a DOWNLOAD start command with autoplay off.
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null  &&  audioItem.isDownloadable()  &&
                            !audioItem.type.isStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.elnovan.melbourne.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Calls cancelDownload for the item's uri, and only while the cache service is bound.
            case CONTEXT_MENU_PIN: {
                if (playlist != null  &&  cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_TRACK: {
                playTrack(trackPosition);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Only the service's current track in this playlist can be paused from its row; other
            // rows do nothing. The stop case below uses the same test.
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null  &&  playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case CONTEXT_MENU_STOP: {
                if (audioService != null  &&  playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case CONTEXT_MENU_RESET: {
                if (audioService != null  &&  playlist != null) {
                    boolean playlistChanged = false;
                    // Resets the player position only when the service plays this playlist and the
                    // track is its current one. The stored cache progress is reset in either case when
                    // the cache service is bound.
                    if (playlist.matches(audioService.getPlaylist())  &&
                            playlist.isCurrentIndex(trackPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackPosition), 0);
                        }
                        playlistChanged = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(trackPosition), 0);
                        playlistChanged = true;
                    }
                    // The list is redrawn only when a position or stored progress was actually
                    // reset.
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file directly, or through a DELETE start command when the cache
            // service is not bound.
            case CONTEXT_MENU_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.elnovan.melbourne.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Each handled group reports the selection as consumed, even when its feature flag made it
        // do nothing.
        return true;
    }

    /**
     * Group ids shared by onCreateItemContextMenu and onContextItemSelected; this class adds only
     * 1 to 4 and 6 to the menu.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE_AUDIO_ITEM = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_PIN = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Tapping a row plays that track; a negative position is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * viewId is the row position and becomes the item id of each entry, which
     * onContextItemSelected reads back. Only positions valid in the playlist get a menu, and a
     * null item gets the generic title and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if (playlist != null && playlist.isValidIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, viewId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A phone calling device must be available to set a ringtone.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_SET_AS_RINGTONE, viewId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION, viewId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_ALARM, viewId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE_AUDIO_ITEM, viewId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the playback mode, binds the playback service with a START intent unless it is bound
     * or binding, binds the cache service, and registers the three local receivers, each guarded
     * so a repeated onStart does not register twice. The final updatePlaybackUi covers a service
     * that is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound  &&  !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elnovan.melbourne.Radio177060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovan.melbourne.Radio177060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovan.melbourne.Radio177060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovan.melbourne.Radio177060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go to the service only when it plays this list; otherwise they just
     * move this list's selection and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Just get the current playlist index and decrement it.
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Just get the current playlist index and increment it.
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
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }
}
