/*
 * Runs a radio playlist screen: it shows the tracks in a list, drives an AudioService for
 * playback, uses an AudioCacheService for downloads, and fetches track info into dialogs. onCreate
 * either builds the playlist from resource arrays or asks Radio177059_PlaylistManager to load or
 * expand it; the manager answers with local broadcasts that replace the playlist field. onStart
 * binds both services and registers three receivers, and onStop saves, unbinds and unregisters
 * them. When the player connects, its playlist is reconciled with the activity's and autoplay may
 * start. The fields playlist, audioService and audioCacheService are shared by callbacks,
 * receivers and CacheSyncTask, which reads them on a worker thread.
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
 * Receives clicks from the play, pause and stop buttons, plus row clicks and context-menu creation
 * from the PlaylistAdapter built in refreshPlaylistView. All of these route to playTrack or to
 * intents sent to AudioService.
 */
public class Radio177059 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when it gets a real colour, and then painted as the player
     * panel background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in the
     * instance state, and the stop handlers compare it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;
    /**
     * Local broadcasts stay inside the app process. All three receivers are registered through
     * this manager in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio177059_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override protected void onUserLeaveHint() { }
    /**
     * Called when the system write-settings screen returns. If the permission was granted, the
     * ringtone request saved before leaving resumes from the stored type and item index; if it was
     * refused, the pair is cleared. Other request codes are left to super.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See if user has granted permission for settings
        if (requestCode == REQUEST_CODE_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // User granted permission
                if (pendingPermissionRequest != -1 && pendingPermissionRequestCode != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionRequestCode);
                }
            } else {
                // User did not grant permission
                pendingPermissionRequest = -1;
                pendingPermissionRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad container is reloaded after the delayed load so the same contentAdLayout that
        // onCreate filled gets a fresh ad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override protected void setContentView() {
		// audio_main holds the recycler, the ad layout and a music_controls stub, which onCreate
		// replaces with radio_controls.
		setContentView(R.layout.audio_main);
	}

	@Override public void onBackPressed() { super.onBackPressed(); }

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and it is
     * later passed to StationNames.getName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Kept apart from the ringtone request codes 1 to 3, so onActivityResult can tell the settings
     * screen's result from others.
     */
    private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;
    private int pendingPermissionRequest = -1, pendingPermissionRequestCode = -1;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * A single Toast is reused by showToast, so tapping the shuffle or repeat indicator quickly
     * replaces the message instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarTheme whenever the theme resolves; the initial value only remains
     * if no toolbar_theme attribute is found.
     */
    private int toolbarThemeColor = -536870913, toolbarTextColor = -536870913;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When the cache service connects, the activity stores the service, gives it the cache file
     * names, and starts a CacheSyncTask. Because onStart binds again after each onStop, the sync
     * runs once per visible session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Pass names of cache files to AudioCacheService
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio177059" + "_cache.dat");
            // The task is stored in a field so that onStop can cancel it; it is given the activity
            // because it reads playlist and both services through it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio177059.this;
            syncTask.execute();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };
    private boolean serviceBound = false, serviceBinding = false;
    private AudioService audioService;
    /**
     * When the player service connects, the activity refreshes the controls, resumes blinking if
     * paused, reconciles the two playlists, and then handles any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            syncPlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Blink the view if playing and paused
                    startBlinking();
                }
            }
            // There are three cases. If the service's non-empty playlist matches ours, the
            // activity adopts the service's object, so its current index and state are shared. If
            // the service has no tracks, it receives ours. If it holds a different playlist, that
            // playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service has a playlist
                    if (playlist.matches(servicePlaylist)) {
                        // Same playlist as the service - use the service's copy
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Autoplay starts a track only when the service is stopped, or paused on another
                // playlist, so it never interrupts what is playing. The flags are cleared whether
                // or not it plays. refreshPlaylistView runs the same check, and clearing the flags
                // stops the second path from playing the track again.
                if (autoPlayTrackIndex >= 0) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // A fresh launch without an index starts row 0. For example, a cold start with
                    // a stopped service plays track 0, and then autoPlayPending becomes false.
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared, so the next playTrack call binds again instead of
            // assuming a live connection.
            serviceBound = false;
        }
    };
    /**
     * An empty string hides a section in onPrepareDialog just as null does, because each section
     * is shown only when its text has a length above zero.
     */
    private static final String TRACK_INFO_NO_INFO = "";
    /**
     * True while dialog 2 is open. Both its OK button and cancel reset it, and onSaveInstanceState
     * stores it so that onCreate can tell a dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * saved state, so a recreated activity resumes the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URI whose info page failed. isNewHtml compares against it so that the same
     * stream is not fetched again, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * These fields are the content of the info dialog. They are filled by showTrackInfo or the
     * file-info callback and saved in onSaveInstanceState, so that dialog 2 can be rebuilt after
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2) and filled by onPrepareDialog; onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    @Override protected boolean isDetailActivity() { return false; }
	
	/**
	 * Creates two managed dialogs: id 2 shows the track info and id 3 shows an indeterminate
	 * progress spinner while the info is fetched. Other ids go to super.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;

        switch (id) {
            case 2: {
                // The view is inflated without a parent because the AlertDialog adds it itself;
                // the reference is kept for onPrepareDialog and for reading the scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch and forgets the item.
                        // removeDialog drops the cached dialog, so the next showDialog(3) builds a
                        // fresh one and runs onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown, including when it is restored after recreation.
	 * For id 2 it copies the info fields into the view; for id 3 it starts the fetch for
	 * pendingTrackItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2 ) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View line;
				ScrollView scrollLayout;
				View heading;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string, so
                    // the title row is never blank.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section is a heading, a divider line and a text view, all shown or
                // hidden together. For example, an empty trackInfoArtist sets all three artist
                // views to GONE.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // For stream tracks this section shows the five-line status block built in
                // showTrackInfo; for file tracks it holds TRACK_INFO_NO_INFO and stays hidden.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Set scroll position after layout has happened
                        scrollLayout = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollLayout != null) {
                            final ScrollView scrollView = scrollLayout;
                            scrollLayout.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
			}
		} else if (id == 3) {
			// Getting track info
			final AudioItem audioItem = pendingTrackItem;
			// With no pending item, for example a spinner restored without one, the spinner is
			// simply closed on the main thread.
			if (audioItem != null) {
				// There are three fetch paths. Streams read a remote info page through
				// RemoteTrackInfoTask. Bundled assets read tags through AssetTrackInfoTask. Other
				// files read tags from their URI through StreamTrackInfoTask.
				if (audioItem.type.isStream()) {
					// Stream
					if (isNewHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						RemoteTrackInfoTask.ResultListener streamInfoListener = new RemoteTrackInfoTask.ResultListener() {
							@Override public void onResult(StreamInfo streamInfo) {
								// A null result marks this stream as bad, so asking again for the
								// same station opens the title-only dialog at once.
								if (streamInfo == null) {
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, streamInfo);
							}

							// A page that came but can't be read is remembered, so it is not fetched again.
							@Override public void onError(String uri, int code) {
								if (code == -3 || code == -1) {
									lastBadHtml = uri;
								}
							}
						};
						RemoteTrackInfoTask streamInfoTask = new RemoteTrackInfoTask(streamInfoListener);
						// The running task is kept so that cancelling the spinner or destroying
						// the activity can stop it.
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					TrackInfoCallback trackInfoTaskListener = new TrackInfoCallback() {
						// The task state is cleared first, and the UI update is posted to
						// mainHandler so that it runs on the main thread. The title falls back to
						// the playlist title when the tags have none, and the scroll starts at the
						// top.
						@Override public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override public void run() {
										removeDialog(3);
										trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
										trackInfoAlbum = info != null ? info.album : null;
										trackInfoArtist = info != null ? info.artist : null;
										trackInfoYear = info != null ? info.year : null;
										trackInfoShoutcast = TRACK_INFO_NO_INFO;
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						// Local asset
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoTaskListener);
						trackInfoTask = assetTrackInfoTask;
						try {
                            // An asset path is the playlist folder plus the item URI when a folder
                            // is set. For example, the folder
                            // Radio177059/radio_playlist_629043_504518_177059 with uri a.mp3 opens
                            // Radio177059/radio_playlist_629043_504518_177059/a.mp3.
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
							assetTrackInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									showTrackInfo(audioItem, StreamInfo.empty());
								}
							});
						}
					} else {
						// Remote file
						StreamTrackInfoTask remoteTrackInfoTask = new StreamTrackInfoTask(trackInfoTaskListener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				if (mainHandler != null) mainHandler.post(new Runnable() {
					@Override public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Shared end point for stream info and for the fallbacks. It clears the fetch state, and on
	 * the main thread it closes the spinner, fills the dialog fields and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) mainHandler.post(new Runnable() {
			@Override public void run() {
				removeDialog(3);
				// StreamInfo.empty() is compared by identity, so only that shared instance (or
				// null) counts as "no info".
				if (streamInfo == null || streamInfo == StreamInfo.empty()) {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = TRACK_INFO_NO_INFO;
				} else {
					String lineBreak = System.getProperty("line.separator");
					// Record for dialog
					if (streamInfo.getSongTitle().length() > 0) {
						// The station title and the current song are joined with two platform line
						// breaks. For example, "Station" and "Song" become "Station", a blank
						// line, then "Song".
						trackInfoTitle = audioItem.title + lineBreak + lineBreak + streamInfo.getSongTitle();
					} else {
						trackInfoTitle = audioItem.title;
					}
					// The Shoutcast block has five lines: online or offline status, current and
					// unique listeners, peak, max and bitrate. A status of 0 means offline.
					trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
						+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineBreak
						+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineBreak
						+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineBreak
						+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
				}
				// These are blanked so that values from an earlier file-track dialog do not appear
				// beside stream info.
				trackInfoArtist = TRACK_INFO_NO_INFO;
				trackInfoAlbum = TRACK_INFO_NO_INFO;
				trackInfoYear = TRACK_INFO_NO_INFO;
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
                isNewHtml(audioItem.uri);
			}
		});
	}

    /**
     * Returns false for null and for the last failed URI. For example, with lastBadHtml "u1", "u2"
     * is new and "u1" is not.
     */
    private boolean isNewHtml(String newHtml) { return newHtml != null && !newHtml.equals(lastBadHtml); }

    /**
     * Builds the "listening to" text. An untitled item uses its URI, or "" if that is empty too. A
     * titled item gets whichever of artist, album and year are present in parentheses, separated
     * by commas, and a remote item then gets its URI appended.
     */
    private String describeItem(AudioItem item) {
		String description = "", artistString = "", albumString = "", genreString = "";

		if (item != null) {
			description = item.title;
			if (description == null || description.length() <= 0) {
				description = item.uri;
				if (description == null || description.length() <= 0) {
					description = "";
				} else {
                    description = item.uri;
                }
			} else {
                artistString = item.artist;
                albumString = item.album;
                genreString = item.year;
                boolean hasArtist = artistString != null && artistString.length() > 0;
                boolean hasAlbum = albumString != null && albumString.length() > 0;
                boolean hasGenre = genreString != null && genreString.length() > 0;

                // For example, title "Morning" with artist "A", an empty album and an empty year
                // gives "Morning (A)"; with album "L" as well it gives "Morning (A, L)".
                if (hasArtist || hasAlbum || hasGenre) {
                    description += " (";
                    if (hasArtist) {
                        description += artistString;
                        if (hasAlbum) {
                            description += ", " + albumString;
                            if (hasGenre) {
                                description += ", " + genreString;
                            }
                        } else if (hasGenre) {
                            description += ", " + genreString;
                        }
                    } else if (hasAlbum) {
                        description += albumString;
                        if (hasGenre) {
                            description += ", " + genreString;
                        }
                    } else {
                        description += genreString;
                    }
                    description += ")";
                }
                // The URI is appended only on the titled branch; an untitled item already uses the
                // URI as its whole description.
                if (item.isRemote()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }
            }
		}
		
		return getString(R.string.listening_to, description);
	}

    /**
     * The menu group picks the action and the item id carries the playlist index, both set by
     * onCreateItemContextMenu. Groups 1 to 3 set a sound, 4 shares, 6 shows track info, and 11 to
     * 19 start cache or playback actions. An index of -1 goes to super.
     */
    @Override public boolean onContextItemSelected(MenuItem menuItem) {
		final int groupId = menuItem.getGroupId();
        final int index = menuItem.getItemId();
        Intent intent;
		
		if (index != -1) {
			switch (groupId) {
				case 1: {
					// Setting a sound needs two grants: on API 23 and later the system
					// write-settings permission, then storage access through
					// requestRingtonePermission. The ringtone, notification and alarm flags
					// default to false, which skips these groups.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_CODE_SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_CODE_SET_ALARM_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
						}
					}
					break;
				}
				case 4: {
					// If the playlist or the item is missing, a toast explains this and no share
					// sheet opens.
					if (shareAllowed) {
						String itemDescription = "";
						AudioItem audioItem;
						intent = null;

						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								itemDescription = describeItem(audioItem);
								if (itemDescription.length() == 0) {
									itemDescription = getString(R.string.listening_to, StationNames.getName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Downloads the track and then plays it. A PLAY PendingIntent for AudioService,
				// which carries the track index, playlist id, manager prefix and a PendingIntent
				// that reloads the playlist file, is handed to the cache service to fire once the
				// download is done. Only downloadable non-stream items qualify.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
							// Each PendingIntent gets a new request code from IdGenerator.
							// Otherwise intents that differ only in their extras would be matched
							// as equal and the system would reuse the old one.
							int requestCode = IdGenerator.next();
							Playlist listRef = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
							if (listRef != null) {
								playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", listRef.id);
							}
							playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177059_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.elnovan.melbourne.extra.TITLE", title);
							}

							Intent loadIntent = Radio177059_PlaylistManager.createLoadIntent(this, "Radio177059_playlist.json");
							playIntent.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

							PendingIntent playerIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (playerIntent != null) {
                                // If the cache service is not bound yet, it is started with a
                                // DOWNLOAD intent that carries the same autoplay PendingIntent;
                                // otherwise it is called directly.
                                if (audioCacheService == null) {
                                    Intent serviceIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", playerIntent);
                                    startService(serviceIntent);
                                } else {
                                    // Service already running
                                    audioCacheService.download(audioItem.uri, false, true, playerIntent);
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
				// Downloads without playing; it takes the same two routes as group 11, but with
				// autoplay set to false.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
							Intent serviceIntent;
							if (audioCacheService == null) {
								serviceIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
								startService(serviceIntent);
							} else {
								// Service already running
								audioCacheService.downloadDefault(audioItem.uri);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs a bound cache service; if it is not bound, the request is
					// dropped.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing, so another row's menu cannot halt playback.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Resets the saved position of a track to 0. The current playing track also has
				// its player reset, while other rows only have their cache progress cleared; the
				// list is then redrawn to show the new progress.
				case 18: {
					boolean needRefresh = false;
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayer();
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUri(index), 0);
							}
							needRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
							needRefresh = true;
						}
						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Removes the cached copy, either through a DELETE intent when the cache service
				// is not bound or by calling it directly.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							Intent serviceIntent;
							if (audioCacheService == null) {
								serviceIntent = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.elnovan.melbourne.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// The item is stored before showDialog(3) because onPrepareDialog for
							// the spinner reads pendingTrackItem to start the fetch.
							pendingTrackItem = item;
							showDialog(3);
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		// Every handled group returns true, even when its action was skipped by a missing
		// playlist, service or flag.
		return true;
	}

    /**
     * Handles the control buttons and the two mode indicators. Play sends the playlist's current
     * index to the service. Prev and next go through the service when it plays this playlist, and
     * otherwise only move the playlist's own index. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * back to OFF.
     */
    @Override public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;
			
			if (id == R.id.play) {
				// Start playback
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the play intent asks for index 0.
					intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Send pause action
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// Send stop action
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlayingThisPlaylist also guarantees audioService is not null before it is used
				// here.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentMode = getRepeatMode();

				switch (currentMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * These keys name stored values, so renaming one loses what users have saved. The list keys
	 * live in getPreferences, repeat and shuffle live in the shared getPrefs file, and the
	 * track-info keys are only used in the instance Bundle.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
	private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PREF_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREF_STATUS_TEXT = "StatusText";

	/**
	 * playlistExpandable means the playlist comes from the manager service, and it controls the
	 * refresh item, saving in onStop and reloading in onRestart. autoPlayPending asks for row 0 to
	 * start once both the playlist and the service are ready.
	 */
	private boolean playlistExpandable, autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheLoader cacheServiceHandle;
	/**
	 * Null until the menu exists or when the refresh item is removed; showRefreshItem then defers
	 * the spinner through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady, needRefreshAction;
	
	/**
	 * The order is: inflate the controls, find the buttons, set up the list, restore saved dialog
	 * and menu state, read the autoplay extras, then obtain the playlist. While the manager is
	 * busy, the playlist arrives later by broadcast.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio177059_activity_title);

		// Modify music controls layout
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
			// being given a new one.
			musicControlsStub.setInflatedId(-1);
			View view = musicControlsStub.inflate();
			if (view == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already found, and this activity handles their clicks
		// in onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

        // Start the recycler view layout
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }
        boolean gettingTrackInfo = false;
        // Check for previously saved instance
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            // A restored info dialog, or a fetch still pending, counts as getting track info.
            // onCreate then passes a max age of 0 when it loads the playlist.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
            if (statusText != null) {
                // The restored status text is shown straight away, so the title does not flash
                // empty before the service reports.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(PREF_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
        }

        boolean autoPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACKINDEX, -1);
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of row 0 applies only to a fresh launch that did not come from the
        // notification. A rotation restores saved state, so it gives false.
        autoPlayPending = savedInstanceState == null && !autoPlay;

        if (!Radio177059_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio177059_track_types, R.array.Radio177059_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. It is passed to the manager as the
                // maximum age of the saved playlist file, and 0 is passed while a track info
                // dialog is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built straight from the resource arrays.
                // The id is the class name, and matches() finds the service's copy by that id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio177059/radio_playlist_629043_504518_177059";
                // The resource arrays are passed in a fixed order: files, titles, descriptions,
                // then types; the rows are built from them in that order.
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio177059_track_files, R.array.Radio177059_track_titles, R.array.Radio177059_track_descriptions, R.array.Radio177059_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Unique id for playlist
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // A fresh launch works out from the arrays whether the list is expandable; a
                // recreated one keeps the flags restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio177059_track_types, R.array.Radio177059_track_files);
            }
            // If the manager is expanding, the spinner is asked for now; it waits in
            // startProgressWhenReady until the menu exists.
            if (Radio177059_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take its colours from the theme instead of from a palette.
        applyToolbarTheme(-1);
	}

    /**
     * The share item is forced into the toolbar when it is visible. The refresh item is kept only
     * for manager-built playlists, and a spinner requested before the menu existed is applied
     * here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshItem();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Puts a progress view on the refresh item. If the item does not exist yet, the request is
	 * remembered and onCreateOptionsMenu applies it later.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred request, so a menu created later will not show a spinner that is no
	 * longer needed.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

    /**
     * Refresh saves the scroll and then asks the manager to expand. Share prefers the service's
     * current track, then the playlist's current item, then a station fallback. Items not handled
     * here return false so that super can try them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
                getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.share: {
				String shareString = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();
					// The no_track placeholder is not shared as a title; a remote track still
					// shares its URI.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (shareString.length() > 0) shareString += " ";
						shareString += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareString = describeItem(playlist.getCurrentItem());
				}
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(sendIntent);
				break;
			}
			default: {
				handled = false;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Each entry's group is the action and its item id is the row index, which
     * onContextItemSelected reads back. The track info entry needs a real item, and the ringtone
     * entry also needs telephony.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int index) {
	
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
				if (hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True whenever the service's playlist matches ours, whether it is playing, paused or stopped.
	 * It also guards every audioService use made after it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A shared preferences file for repeat and shuffle, separate from the activity-private
	 * preferences used for list state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Shuffle comes from the activity's playlist first, then from the service, and defaults to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode playbackMode = null;

		if (playbackMode == null) {
			if (playlist != null) {
				playbackMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playbackMode = audioService.getShuffleMode();
			} else {
				playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Gives the manager an empty playlist carrying the folder, modes and id, then sends EXPAND
	 * with the resource array ids and file name so it can fill and save the list. The result
	 * returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one hides the
	 * spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elnovan.melbourne.Radio177059.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177059_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio177059/radio_playlist_629043_504518_177059";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Unique id for playlist
        builder.id = getClass().getName();
        // Pass the playlist to the playlist manager for later retrieval
        Radio177059_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177059_track_files);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177059_track_titles);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177059_track_descriptions);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177059_track_types);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177059_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.elnovan.melbourne.Radio177059.PlaylistManager.action.LOAD", null, this, Radio177059_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177059_playlist.json");
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, using 0 when the list is empty and gives NO_POSITION.
	 * With a playlist it also stores the playback state name and the current index. commit writes
	 * at once, before the activity can be stopped.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, itemIndex);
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
	 * Without a saved row the list scrolls to position 0.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Before API 23, WRITE_SETTINGS was granted at install time, so the result is true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * True when no TelephonyManager is available; a device whose phone type is NONE, such as a
	 * Wi-Fi-only tablet, gives false.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Saves the pending request, then asks the user. OK opens this package's system write-settings
	 * page, and its result returns to onActivityResult with code 50. Any other button, or
	 * cancelling, clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		pendingPermissionRequest = requestCode;
		pendingPermissionRequestCode = itemId;
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elnovan.melbourne"));
						startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
						break;
					}
					case Dialog.BUTTON_NEGATIVE: {
						pendingPermissionRequest = -1;
						pendingPermissionRequestCode = -1;
						break;
					}
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionRequestCode = -1;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionRequestCode = -1;
			}
		};
		showChoiceDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

    /**
     * These are used as permission request codes and as switch keys, so onRequestPermissionsResult
     * and requestRingtonePermission must agree on them.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1, REQUEST_CODE_SET_NOTIFICATION_SOUND = 2, REQUEST_CODE_SET_ALARM_SOUND = 3;

    private boolean ringtoneAllowed = false, notificationSoundAllowed = false, alarmSoundAllowed = false, shareAllowed = true;
    private boolean shareMenuVisible = true;
	/**
	 * Checks storage access. If it is missing, it shows a rationale dialog when the system asks
	 * for one, and otherwise the system prompt, whose answer arrives in
	 * onRequestPermissionsResult. If access is already granted, it sets the sound at once and
	 * clears the pending pair.
	 */
	private void requestRingtonePermission(final int requestCode, final int itemId) {
		pendingPermissionRequest = requestCode;
		pendingPermissionRequestCode = itemId;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is missing
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Give rationale for requesting permission in a dialog
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								// Show the built-in permission dialog
								ActivityCompat.requestPermissions(Radio177059.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							}
							case Dialog.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingPermissionRequestCode = -1;
								break;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionRequestCode = -1;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionRequestCode = -1;
					}
				};
				showChoiceDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			} else {
				// Show the built-in permission dialog
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is available - do it now
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE: {
					setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
					setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_SET_ALARM_SOUND: {
					setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingPermissionRequestCode = -1;
		}
	}

	/**
	 * One listener handles both OK and Cancel and tells them apart by the which argument; the
	 * separate cancel listener covers the back button and outside taps.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener positiveListener,
								  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Only the first grant result is checked, since one permission is requested at a time. The
	 * item index comes from pendingPermissionRequestCode, and the pending pair is cleared whatever
	 * the result. For example, a grant for code 2 with index 5 sets row 5 as the notification
	 * sound.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
													 int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionRequestCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionRequestCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionRequestCode = -1;
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other type throws
	 * IllegalArgumentException, so callers must pass one of those.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}
		return getString(resId);
	}

	/**
	 * Only the MEDIA_MOUNTED state counts, so read-only storage is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		boolean result = false;
		result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return result;
	}

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and telephony is present when a ringtone is wanted; each failure shows
     * its own toast. Passing items go to SetRingtoneService with their folder, so that asset paths
     * can be resolved.
     */
    private void setAsRingtoneOrSound(int itemId, int type) {

		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemId)) {
					audioItem = playlist.getItem(itemId);
				}
				if (audioItem != null) {
					if (audioItem.type.isStream()) {
						// Cannot set live stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Cannot set phone ringtone without telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 means take the text colour of the toolbar_theme attribute; any other value is a contrast
	 * colour from the palette. The play, pause and stop icons are tinted, and the title and time
	 * text are coloured with the result.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				toolbarThemeColor = color;
			}
		} else {
			toolbarThemeColor = color;
		}
		toolbarTextColor = toolbarThemeColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarThemeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarThemeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarThemeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override public void onItemClick(int viewIndex) {
		// A negative index, such as a row that was removed during a click, is ignored.
		if (viewIndex < 0) return;

		playTrack(viewIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override protected void onToolbarSwatchReady(int color, int contrastColor) {
		// -1 means the palette gave no colour, so the panel background is left as it is; the icons
		// are still re-tinted with the contrast colour.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout playerPanel = (LinearLayout)findViewById(R.id.music_controls);
			if (playerPanel != null) playerPanel.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(contrastColor);
	}

	/**
	 * Moves the playlist's current index even if the adapter has no item there, then sends a PLAY
	 * intent for that index. Clearing trackTitleView makes syncPlayerUi fetch the title again, and
	 * binding when unbound lets onServiceConnected update the UI afterwards.
	 */
	private void playTrack(int viewIndex) {
		PlaylistAdapter adapter;
		AudioItem item;

		if (playlist != null) {
			playlist.setCurrentIndex(viewIndex);
		}
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		item = adapter != null ? (AudioItem) adapter.getItem(viewIndex) : null;
		if (item == null) return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", viewIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted from
     * fetch callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

	/**
	 * The two binding flags stop a second bind while one is in progress; BIND_AUTO_CREATE starts
	 * each service if needed. Receivers are registered only when their field is null. syncPlayerUi
	 * does nothing until the player connects.
	 */
	@Override public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		syncPlayerUi();
	}

	/**
	 * Saves a manager-built playlist unless the manager is already saving or expanding, then
	 * cancels the cache sync, unbinds both services and unregisters the receivers. It also drops
	 * the cached views and the spinner, so nothing updates while hidden.
	 */
	@Override public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio177059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
        if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		hideRefreshItem();
	}

	/**
	 * Cancels an info fetch so its callback does not reopen dialogs for a destroyed activity.
	 */
	@Override public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For manager-built playlists it reads the manager's stored status: EXPANDED expands again and
	 * SAVED reloads with a one-day maximum age; other statuses do nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio177059_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is open; otherwise
	 * the key is absent and onCreate restores 0.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(PREF_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(PREF_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(PREF_STATUS_TEXT, statusText);
	}

	/**
	 * Acts only while the service plays this playlist. The title is fetched only when
	 * trackTitleView is null, a position of -1 shows 0:00, and during playback progressTask starts
	 * ticking after one second. It ends by switching the play and pause buttons.
	 */
	private void syncPlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressTask, 1000L);
                    }
                }
			} else {
				setTimeText("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

    /**
     * -1 means no autoplay track; onCreate reads the index from the AutoPlayTrack extra.
     */
    private int displayRotation = -1, autoPlayTrackIndex = -1;

	private static final String EXTRA_AUTOPLAY_TRACKINDEX = "AutoPlayTrack";

	/**
	 * Each tick flips the time view between visible and invisible to signal a paused track;
	 * stopBlinking restores VISIBLE.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if (timeCurrentView != null) {
				int visibility;
				if (titleVisibleState) visibility = View.VISIBLE; else visibility = View.INVISIBLE;
				timeCurrentView.setVisibility(visibility);
				titleVisibleState = !titleVisibleState;
			}
		}
	});

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopBlinking() {
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service position once a second and posts itself again only while the service is
	 * playing, so the loop ends on its own after a pause or stop. It updates the seek bar when one
	 * exists and the time text either way.
	 */
	private Runnable progressTask = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000L);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressTask, 1000L);
					}
				}
			}
		}
	};

	private boolean titleVisibleState = false;

	private static String getEventName() {
		// Lower-cases "Radio" to give "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Needs a bound cache service and a non-empty name, then checks that the file exists at the
	 * path the service reports.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * If the service holds a playlist that is neither our current object nor a match for the new
	 * one, it is left alone. For a matching edited list, the playing track is found again: its old
	 * index is kept if still right, otherwise it is looked up by item and then by URI. For
	 * example, track 3 becomes 4 after an insert above it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Same playlist but edited, so find the playing track's new position
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem playing = audioService.getCurrentItem();
						if (playing != null) {
							position = newPlaylist.indexOf(playing);
							if (position == -1) {
								position = newPlaylist.indexOfUri(playing.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The service's playback state is copied so that the new playlist reports the same
				// playing, paused or stopped state before it is handed over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Pass playlist to service
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist, so another screen's
			// player cannot change these controls.
			if (!isPlayingThisPlaylist()) return;
			if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for null or an
                // unknown value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        syncPlayerUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
                int position = -1;
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra defaults to 0, which shows 0:00.
                    position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
                // Not handled
            } else if ("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no_track placeholder; real text is blanked
                // while the service is stopped, unless the title is already the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A service error message replaces the track title until the next state or
                    // text broadcast.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

    private void setTrackTitle(String title) {
		// statusText is updated even when no view is found, so saved state and the stop handlers
		// still see the latest title.
		statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
			} else if ("com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
			}
		}
	}

    /**
     * LOADED and EXPANDED both take the manager's playlist while keeping the repeat and shuffle
     * modes from the old list, sync it with the service and refresh the list. LOADED also saves it
     * and updates the controls. NOT_LOADED falls back to expansion, and an ERROR carrying
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced; a service with no
                // playlist counts as ours, so it receives the new list.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Both modes are read before the playlist field changes, because getRepeatMode and
                // getPlaybackMode read from it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist updatedPlaylist = Radio177059_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    updatedPlaylist.repeatMode = repeatMode;
                    updatedPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blink the view if playing and paused
                        startBlinking();
                    }
                }
            } else if ("com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist updatedPlaylist = Radio177059_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    updatedPlaylist.repeatMode = repeatMode;
                    updatedPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.elnovan.melbourne.Radio177059.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
	}

	/**
	 * Creates the adapter the first time, with this activity as its click and context-menu
	 * listener; later calls only swap its playlist. It then restores the scroll and runs the same
	 * autoplay check as onServiceConnected, and whichever path runs first clears the flags.
	 */
	private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177059));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

	/**
	 * The playlist is placed in the manager's static slot before SAVE is sent, because the manager
	 * reads the list from that slot rather than from the intent.
	 */
	private void savePlaylist() {
        // Ask playlist manager to save the playlist
        Intent intent = new Intent("com.elnovan.melbourne.Radio177059.PlaylistManager.action.SAVE", null, this, Radio177059_PlaylistManager.class);
        intent.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177059_playlist.json");
        // Pass the playlist to the playlist manager for later retrieval
        Radio177059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so restoreListScroll finds it after a
        // reload or an expand.
        saveListState();
        retainingConfig = false;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void updatePlayControls(boolean isPlaying) {
		// Pause shows only while playing this playlist; in every other case, including playback of
		// another list, Play is shown.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the service and to our playlist, then stores its name under REPEAT_MODE.
	 * Menu choices pass a null message and so show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set repeat mode on service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Set repeat mode on playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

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
	 * Writes the mode to our playlist and to the service's playlist, which may be the same object
	 * after reconciliation, then stores its name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Set shuffle mode on playlist
        Playlist servicePlaylist;
        if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
        if (message != null && message.length() > 0) showToast(message);
    }

	private void setTimeText(String timeText) {
        // The view is looked up only if not already found; onStop leaves timeCurrentView in place.
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

	private CacheSyncTask syncTask;
	@SuppressWarnings("rawtypes")
	final class CacheSyncTask extends AsyncTask {
		Radio177059 activity;

		@Override protected Object doInBackground(Object[] params) {
			boolean needUpdate = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCacheItems = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in, so matches()
					// always has an argument and no row counts as current.
					AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					String entryName;
					int j, playlistSize = activity.playlist.size();
					for (j = 0; j < playlistSize; j++) {
						if (isCancelled()) break;
						AudioItem playlistItem = activity.playlist.getItem(j);
						if (playlistItem != null) {
							entryName = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.matches(playingItem);
							if (activity.audioCacheService.hasItem(entryName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(entryName);
								// A record marked downloaded is cleared when caching is off or its
								// file is gone. A record in the DOWNLOADED state without the flag
								// gets the flag when its file exists, or is reset to NONE
								// otherwise.
								if (cacheItem.downloaded) {
									if (!(keepCacheItems && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(entryName, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCacheItems && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(entryName, true);
									} else {
										activity.audioCacheService.setItemStatus(entryName, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-stream tracks
								// start downloading.
								if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isStream()) {
										activity.audioCacheService.downloadDefault(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isPlayingThisPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(entryName, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}
							// The current track's record is set to STREAMING, PLAYING or PAUSED to
							// match the service.
							if (isPlayingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(entryName, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(entryName, CacheItem.CacheState.PLAYING);
									}
									needUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(entryName, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the downloaded flags are reconciled, and no
					// play states are touched.
					String entryName;
					int j = 0, playlistSize = activity.playlist.size();
					for (; j < playlistSize; j++) {
						if (isCancelled()) break;
						AudioItem playlistItem = activity.playlist.getItem(j);
						if (playlistItem != null) {
							entryName = playlistItem.uri;
							if (activity.audioCacheService.hasItem(entryName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(entryName);
								if (cacheItem.downloaded) {
									if (!(keepCacheItems && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(entryName, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCacheItems && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(entryName, true);
									} else {
										activity.audioCacheService.setItemStatus(entryName, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return needUpdate;
		}

		/**
		 * Runs on the main thread and redraws the list only when a record changed and the task was
		 * not cancelled.
		 */
		@Override protected void onPostExecute(Object result) {
			Boolean needRefresh = (Boolean)result;

			if (!isCancelled()) {
				if (needRefresh && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override protected void onCancelled() {
		}
	}

}
