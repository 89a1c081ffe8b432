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

public class Radio177043 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean ready = true;
   /**
    * A single checker is shared by every instance of this activity through the static field;
    * isParentReachable asks it with the key material.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Looked up lazily by setTrackTitle and setTimeText; playTrack and onStop set titleView back to
    * null, which makes the next updatePlayerUi read the title from the service again.
    */
   private TextView titleView;
   private TextView timeView;
   /**
    * Only assigned when a Stopped broadcast looks up R.id.seekbar, and cleared again in onStop, so
    * the progress code has to cope with it being null.
    */
   private SeekBar seekBar;

   /**
    * Background colour of the controls bar, taken from the toolbar swatch when one is delivered.
    */
   private int accentColor;

   private LocalBroadcastManager broadcastManager;
   /**
    * The three receivers are created and registered in onStart and unregistered and set to null in
    * onStop; a non-null field means that receiver is currently registered.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Background reconciliation of cache states, started each time the cache service connects and
    * cancelled in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
    * and onSaveInstanceState; null until dialog 2 has been created.
    */
   private View trackInfoView;
   /**
    * Text shown by the track info dialog. These fields, not the dialog, hold the content: they are
    * saved to the bundle and restored in onCreate, so the dialog shows the same text after the
    * activity is recreated.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;

   /**
    * Item whose details are being fetched while the progress dialog is up; saved as a parcelable
    * and restored in onCreate.
    */
   AudioItem pendingTrackItem;
   /**
    * The lookup that is running, kept so the progress dialog's cancel handler and onDestroy can
    * cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URI of the last stream page whose info could not be read; a lookup for that same URI is
    * skipped. Marked volatile so a write from a task callback is seen on the UI thread.
    */
   volatile String lastHtml;

   /**
    * True when the resource track types allow expansion; the list is then kept in the manager's
    * JSON file rather than built from resources on each start.
    */
   private boolean playlistExpandable;
   /**
    * Set in onCreate for a fresh launch that did not come from a notification; cleared once auto
    * play has been tried with both a playlist and a service present.
    */
   private boolean autoPlayPending;

   private boolean configChanging;
   /**
    * Station name id used as the fallback share text; -1 until onCreate asks StationNames for the
    * default.
    */
   int appNameId = -1;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Null when the menu has not been built or holds no refresh item, which is why
    * startRefreshAnimation may only record a pending request.
    */
   private MenuItem refreshMenuItem;
   /**
    * Ringtone flow state: the request code 1 (ringtone), 2 (notification) or 3 (alarm) and the row
    * position, both -1 when no request is under way. They must outlive the permission dialogs and
    * the system settings screen, so each dismissal path resets them to -1.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackPosition = -1;
   /**
    * Remembers a refresh animation asked for before the menu existed; saved in the bundle and
    * acted on in onCreateOptionsMenu.
    */
   private boolean progressStartPending;
   /**
    * Keeps the refresh entry in the options menu; when false, onCreateOptionsMenu removes it.
    */
   private boolean needRefresh;
   /**
    * True while the track info dialog is meant to be visible; the dialog's OK and cancel clear it,
    * and onCreate restores it from the bundle.
    */
   boolean showingTrackInfo;
   private PlaybackMode playerMode = PlaybackMode.STREAM;

   /**
    * The list this screen shows. It can be replaced by the service's own instance or by the
    * manager's loaded copy, so other code should read this field again rather than keep an old
    * reference.
    */
   private Playlist playlist;
   private CacheLoader pendingLoader;
   /**
    * One Toast reused for every short message, so rapid taps replace the text instead of queueing
    * several toasts.
    */
   private Toast toast = null;
   /**
    * Both start as white with 0xdf alpha and are replaced by applyToolbarColors from onCreate
    * onward.
    */
   private int textColor = 0xdfffffff;
   private int toolbarColor = 0xdfffffff;

   /**
    * cacheConnected and serviceBound mirror the connection callbacks; serviceBindRequested stops
    * onStart and playTrack from binding twice while a bind is still waiting for its callback.
    */
   private boolean cacheConnected;
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * Null until the connection callback runs and set to null again in onDestroy; several callers
    * copy it into a local before use so one check covers the whole block.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Last title text shown, kept even when the view is missing so it can be saved in the bundle
    * and compared with the no_track text.
    */
   private String statusText;

   /**
    * Feature switches for the context menu. Nothing in this class assigns them, so as initialised
    * only the track info and share entries are offered.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Alternates on each blink tick: the view takes the current value and then the value flips.
    */
   private boolean blinkVisible = false;
   /**
    * Created on the thread that constructs the activity, so runnables posted to it run on the UI
    * thread.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Row index from the AutoPlayTrack intent extra, -1 for none; it takes precedence over
    * autoPlayPending, which would start row 0.
    */
   private int autoPlayTrack = -1;

   /**
    * Connection to AudioService. On connect it reconciles the two playlists and then performs any
    * pending auto play, since this is the first point where both a list and the service may exist.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder service) {
         // The binder carries the service in serviceReference; the result is still checked for
         // null below before it is used.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceReference.get();
         serviceBound = true;
         // Refreshes the widgets first, so a track already playing in the service shows its title
         // and time at once.
         updatePlayerUi();

         // A service found paused on this list starts the blinking time display that marks the
         // pause.
         if(audioService != null && isPlayingPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               if (blinker != null) {
                  blinker.start();
               }
            }
         }

         if (playlist != null && audioService != null) {
            final Playlist pl = audioService.getPlaylist();

            if(pl != null && pl.size() != 0) {
               // When the service already holds an equivalent list, its instance replaces ours, so
               // current index and playback state are shared rather than copied.
               if (playlist.matches(pl)) {
                  // adopt service's playlist
                  playlist = pl;

                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(pl);
                  }
               }
            } else {
               // service has no playlist
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // check if we should perform auto play
            boolean playlistChanged = playlist.matches(audioService.getPlaylist()) == false;
            // A row index from the intent wins over the generic flag. For example, AutoPlayTrack=4
            // with a stopped service calls playTrack(4). Both flags are cleared whether or not
            // playback started, so the attempt is made once per launch.
            if (autoPlayTrack >= 0) {
               if(audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               if(audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
         // Only the flag is cleared; audioService keeps pointing at the last instance until
         // onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Connection to AudioCacheService. Each connect selects the shared cache file, merges the
    * per-activity cache file into it and starts a fresh CacheSyncTask.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceReference.get();
         cacheConnected = true;
         // Order matters: the shared file is selected before the per-activity file is merged into
         // it.
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Radio177043_cache.dat");
         // The task reads the playlist and both services through this activity reference from its
         // background thread, so it must be set before execute.
         cacheTask = new CacheSyncTask();
         cacheTask.activity = Radio177043.this;
         cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
         cacheConnected = false;
         pendingLoader = null;
      }
   };

   /**
    * Flashes the time display. It is started when playback pauses and stopped, with the view made
    * visible again, when playback prepares, plays or stops and when the activity stops.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(timeView != null) {
            timeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Polls the service once a second while it plays. Each run reposts itself only if the service
    * still reports playing, so the loop ends by itself on pause or stop; a position of -1 is shown
    * as 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if(audioService != null) {
            if(seekBar != null) {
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
            }
            else {
               int position = audioService.getPosition();

               if (position != -1) {
                  setTimeText(TimeFormatter.format(position));
               } else {
                  setTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  timeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };


   /**
    * Builds share text. Non-empty album, artist and year are joined in that order inside brackets
    * after the title: title Song, no album, artist Band and year 1999 give Song (Band, 1999). With
    * no title only the URI is used. The result always goes through the listening_to format string.
    */
   private String buildNowPlayingText(AudioItem track) {
      String data = "";

      if (track != null) {
         String title = track.title;
         if(title != null && title.length() > 0) {
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean showAlbum = album != null && album.length() > 0;
            boolean showArtist = artist != null && artist.length() > 0;
            boolean showYear = year != null && year.length() > 0;

            if (showAlbum || showArtist || showYear) {
               data = title + " (";
               if (showAlbum) {
                  data += album;
                  if (showArtist) {
                     data += ", " + artist;
                  }
                  if (showYear) {
                     data += ", " + year;
                  }
               } else if (showArtist) {
                  data += artist;
                  if (showYear) {
                     data += ", " + year;
                  }
               } else if (showYear) {
                  data += year;
               }
               data += ")";
            } else {
               data = title;
            }

            // Remote tracks get a space and their URI after the title part, for example Song
            // (Band) followed by the stream address.
            if(track.isRemote()) {
               if (data.length() > 0) {
                  data += " ";
               }

               data += track.uri;
            }
         } else {
            // no title, try the URI
            String uri = track.uri;
            if(uri != null && uri.length() > 0) {
               data = track.uri;
            }
         }
      } // if (track != null)

      return getString(R.string.listening_to, data);
   }

   /**
    * Returns false for a null URI or one equal to lastHtml, the page that last failed, so callers
    * do not fetch it again.
    */
   private boolean isNewHtml(String uri) {
      boolean isNewHtml = true;

      if(uri == null || uri.equals(lastHtml)) {
         isNewHtml = false;
      }

      return isNewHtml;
   }

   /**
    * True only with the cache service bound and a non-empty name whose resolved path exists on
    * disk; this touches the file system, and CacheSyncTask calls it from its background thread.
    */
   private boolean cachedFileExists(String path) {
      return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getFilePath(path)).exists();
   }

   /**
    * Writes the new mode to this list and to the service's list, which may be a separate object,
    * then stores its name under PLAYLIST_MODE with commit, which writes synchronously. A toast
    * appears only for a non-empty message; menu callers pass null.
    */
   private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = newMode;
      }
      final AudioService service = audioService;
      final Playlist target = service != null ? service.getPlaylist() : null;

      if(target != null) {
         target.shuffleMode = newMode;
      }

      SharedPreferences prefs = getAppPreferences();

      if(prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();

         if(edit != null) {
            edit.putString("PLAYLIST_MODE", newMode.name());
            edit.commit();
         }
      }

      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Same pattern as setShuffleMode: the service is told through setRepeatMode, the local list
    * field is set, and the mode name is stored under REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
      if(audioService != null) {
         audioService.setRepeatMode(newMode);
      }
      if(playlist != null) {
         playlist.repeatMode = newMode;
      }
      SharedPreferences prefs = getAppPreferences();

      if(prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();

         if(edit != null) {
            edit.putString("REPEAT_MODE", newMode.name());
            edit.commit();
         }
      }

      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * setRingtone refuses to continue unless external storage reports MEDIA_MOUNTED.
    */
   private static boolean isStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Caches the view on first use; while the layout lacks it the text is dropped.
    */
   private void setTimeText(String text) {
      if(timeView == null) {
         timeView = (TextView) findViewById(R.id.time_current);
      }
      if (timeView != null) {
         timeView.setText(text);
      }
   }

   /**
    * Starts a row through the service. The item is read through the adapter, so index is a row
    * position; a row with no item returns after only the list's current index has moved, and with
    * no service yet nothing is sent.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

      if(track == null) {
         return;
      }
      if(audioService != null) {

         // The list is handed over on every call, since the service may be holding a different
         // list.
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         // A started service, unlike a merely bound one, keeps running after this activity unbinds
         // in onStop.
         Intent play = new Intent(audioService.getPlayAction(), null, Radio177043.this, audioService.getClass());
         play.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index);
         startService(play);
         // Forces the next updatePlayerUi to take the new title from the service.
         titleView = null;

         // If the binding was dropped, the play intent itself is used to bind again; otherwise the
         // widgets are refreshed right away.
         if(!serviceBound) {
            serviceBindRequested = true;
            bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            updatePlayerUi();
         }
      }
   }

   /**
    * Only the three RingtoneManager types used in this class are accepted; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   /**
    * The guard for most UI updates: a bound service whose list matches ours. Copying the field
    * first keeps the whole check on one instance.
    */
   private boolean isPlayingPlaylist() {
      final AudioService service = audioService;

      return service != null && playlist != null && playlist.matches(service.getPlaylist());
   }

   /**
    * Before API 23 the write settings permission is granted at install, so only API 23 and later
    * ask Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
      boolean hasPermission = true;

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         hasPermission = Settings.System.canWrite(this);
      }
      return hasPermission;
   }

   private void setTrackTitle(String text) {
      statusText = text;

      if(titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if(titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * Second step of the ringtone flow, after write settings is allowed. It records the request,
    * then without storage permission either explains first or asks directly, and the answer
    * arrives in onRequestPermissionsResult under the same code; with permission already granted it
    * sets the sound at once and clears the pending state.
    */
   private void requestRingtonePermission(final int requestCode, final int position) {
      pendingRequestCode = requestCode;
      pendingTrackPosition = position;

      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

         // Should we show an explanation?
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case Dialog.BUTTON_POSITIVE:
                              // Passes the recorded code, which equals requestCode at this point,
                              // so onRequestPermissionsResult can map it back to a sound type.
                              ActivityCompat.requestPermissions(Radio177043.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                              break;
                           // Any button other than positive is treated like cancel and drops the
                           // pending request.
                           default:
                           case Dialog.BUTTON_NEGATIVE:
                              pendingRequestCode = -1;
                              pendingTrackPosition = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                     }
                  });
         } else {
            // no explanation needed, so directly ask the user.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      } else {
         // Permissions have already been granted
         switch (requestCode) {
            // Request codes map to types: 1 ringtone, 2 notification sound, 3 alarm sound; any
            // other code sets nothing.
            case 1:
               setRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequestCode = -1;
         pendingTrackPosition = -1;
      }
   }

   /**
    * Return from the system write settings screen opened by requestWriteSettingsPermission. If
    * permission is now granted and a request is still recorded, the flow continues with the
    * storage permission; otherwise the recorded request is dropped.
    */
   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {
      // 50 is the request code of the write settings screen
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
               requestRingtonePermission(pendingRequestCode, pendingTrackPosition);
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, resultIntent);
   }

   /**
    * Checks run in order: storage mounted, a playlist, a valid position, a file rather than a live
    * stream, and for ring tones a phone radio. Each failure shows its own toast; only when all
    * pass is SetRingtoneService started with the item, the list folder and the sound type.
    */
   private void setRingtone(final int position, final int ringtoneType) {
      if (isStorageMounted()) {
         Playlist playlist = this.playlist;
         if (playlist != null) {
            final AudioItem playlistItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (playlistItem != null) {
               if (playlistItem.type.isStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else {
                  // A device without telephony refuses only the ring tone case; notification and
                  // alarm sounds still go ahead.
                  if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  } else {
                     Intent setRingtone = new Intent(this, SetRingtoneService.class);
                     setRingtone.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", playlistItem);
                     setRingtone.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     setRingtone.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(setRingtone);
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Lower-casing the literal yields radio_event.
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }


   /**
    * Asks the manager service to read Radio177043_playlist.json with a maximum age in
    * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    * PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAge) {
      Intent load = new Intent("com.elnovan.melbourne.Radio177043.PlaylistManager.action.LOAD",
            null, Radio177043.this, Radio177043_PlaylistManager.class);
      load.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177043_playlist.json");
      load.putExtra("com.elnovan.melbourne.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(load);
   }

   /**
    * Rebuilds the list from its resource arrays through the manager service. A template list with
    * folder, modes and id is placed in the manager's static slot before the service starts, and
    * the extras name the four arrays and ask for a save when done. The refresh animation runs
    * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist() {
      Intent expand = new Intent("com.elnovan.melbourne.Radio177043.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Radio177043_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio177043.this);
      builder.folder = "Radio177043/radio_playlist_629043_504518_177043";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      // Shuffle is carried over from the current state while repeat starts OFF;
      // PlaylistManagerReceiver copies the old repeat mode onto the new list once it arrives.
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      // The id is the class name, the same id onCreate gives a list built from resources, so a
      // list carries one id however it was built.
      builder.id = Radio177043.this.getClass().getName();

      Radio177043_PlaylistManager.setCurrentPlaylist(builder.build());

      expand.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177043_track_files);
      expand.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177043_track_titles);
      expand.putExtra("com.elnovan.melbourne.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177043_track_descriptions);
      expand.putExtra("com.elnovan.melbourne.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177043_track_types);
      expand.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177043_playlist.json");
      expand.putExtra("com.elnovan.melbourne.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expand);
      startRefreshAnimation();
   }

   /**
    * Preference file for the playback modes, separate from getPreferences, which holds this
    * activity's list position.
    */
   private SharedPreferences getAppPreferences() {
      return getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Source order: this list, then the service, then SEQUENTIAL when neither exists.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode shuffleMode = null;

      if(shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if(audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Scrolls back to the row stored under listIndex by saveListState; row 0 when nothing was
    * stored.
    */
   private void restoreListPosition() {
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
         int index = preferences.getInt("listIndex", 0);

         if(layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Attaches or updates the adapter, then runs any auto play that is still pending. Auto play
    * only fires when the service is stopped, or is paused on a different list, so playback the
    * user already started elsewhere is not interrupted.
    */
   private void refreshList() {
      // Before onCreate has found the RecyclerView there is nothing to fill.
      if (recyclerView == null) {
         return;
      }
      // The first call creates the adapter with this activity as click and context menu listener;
      // later calls only swap its list.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177043));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();
      // Without a service, auto play stays pending until onServiceConnected handles it.
      if (playlist != null && audioService != null) {
         if(autoPlayTrack >= 0) {
            boolean playlistChanged = playlist.matches(audioService.getPlaylist()) == false;

            if(audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if(autoPlayPending) {
            boolean playlistChanged = playlist.matches(audioService.getPlaylist()) == false;

            if(audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
               playTrack(0);
            }
         } else {
            // No auto play was requested, so there is no flag to clear.
            return;
         }
         autoPlayPending = false;
      }
   }

   /**
    * With the menu not built yet, the request is remembered and onCreateOptionsMenu starts the
    * animation once the refresh item exists.
    */
   private void startRefreshAnimation() {
      if(refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         progressStartPending = false;
      } else {
         progressStartPending = true;
      }
   }

   /**
    * Clears the pending flag as well, so a later menu rebuild does not restart the animation.
    */
   private void stopRefreshAnimation() {
      if(refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      progressStartPending = false;
   }

   /**
    * Stores the first fully visible row, using 0 when no row is fully visible, and, when a list
    * exists, its playback state name and current index, all in the activity's own preferences.
    */
   private void saveListState() {
      if(layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(index == RecyclerView.NO_POSITION) {
            index = 0;
         }

         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", index);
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
    * The manager takes the list from its static slot, so the slot is filled before the service is
    * started.
    */
   private void savePlaylist() {
      Intent save = new Intent("com.elnovan.melbourne.Radio177043.PlaylistManager.action.SAVE", null, Radio177043.this,  Radio177043_PlaylistManager.class);
      save.putExtra("com.elnovan.melbourne.PlaylistManager.extra.FILENAME", "Radio177043_playlist.json");
      Radio177043_PlaylistManager.setCurrentPlaylist(playlist);
      startService(save);
   }

   /**
    * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
    * reports a device without a phone.
    */
   private boolean hasTelephony() {
      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      boolean hasTelephony = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      return hasTelephony;
   }

   /**
    * Colours the controls. A toolbarText of -1 means no swatch colour is known, so the text colour
    * comes from the toolbar theme; otherwise the given colour is used. toolbarColor starts as the
    * text colour and becomes the theme's accent when the theme resolves, while the buttons and
    * texts below are tinted with textColor.
    */
   private void applyToolbarColors(int toolbarText) {
      if (toolbarText == -1) {
         int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

         if(themeId != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
         }
      } else {
         textColor = toolbarText;
      }
      toolbarColor = textColor;

      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(themeId != 0) {
         toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
      }
      // SRC_IN recolours the icon shape with the text colour while keeping its transparent areas.
      ImageView play = (ImageView)findViewById(R.id.play);
      if(play != null) {
         play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView)findViewById(R.id.pause);
      if(pause != null) {
         pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView)findViewById(R.id.track_title);
      if(title != null) {
         title.setTextColor(textColor);
      }
      TextView time = (TextView)findViewById(R.id.time_current);
      if(time != null) {
         time.setTextColor(textColor);
      }
      ImageView stop = (ImageView)findViewById(R.id.stop);
      if(stop != null) {
         stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Syncs the controls with the service, but only while it plays this list. The title is read
    * only when titleView is null, which playTrack and onStop arrange; the time is shown at once
    * and the once-a-second updater is started while playing.
    */
   private void updatePlayerUi() {
      final AudioService service = audioService;

      if(service != null && isPlayingPlaylist()) {
         if (service.hasTrack()) {
            if (titleView == null) {
               setTrackTitle(service.getCurrentTitle());
            }

            int position = service.getPosition();

            if (position != -1) {
               setTimeText(TimeFormatter.format(position));
            } else {
               setTimeText("0:00");
            }

            if (service.isPlaying() && timeView != null) {
               // The updater is posted through timeView, so without a time view it is not started
               // here.
               timeView.postDelayed(progressUpdater, 1000);
            }
         } else {
            setTimeText("0:00");
         }

         updatePlayPauseButtons(service.isPlaying());
      }
   }

   /**
    * Pause is shown only when the service is playing this very list; in every other case play is
    * shown. One of the two buttons is visible and the other is GONE, so it takes no space.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean displayPause;

      if (playing && isPlayingPlaylist()) {
         displayPause = true;
      } else {
         displayPause = false;
      }
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (displayPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (displayPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * One listener serves both buttons and tells them apart by its which argument; back or an
    * outside touch goes to the cancel listener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, onClickListener).
            setNegativeButton(android.R.string.cancel, onClickListener).
            setOnCancelListener(onCancelListener).
            create().
            show();
   }

   /**
    * First step of the ringtone flow where write settings is not yet allowed. OK opens the system
    * screen for this package with request code 50, which onActivityResult watches for; cancel or
    * dismissal clears the recorded request.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int position) {
      pendingRequestCode = requestCode;
      pendingTrackPosition = position;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case Dialog.BUTTON_POSITIVE:
                        Intent permit = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        permit.setData(Uri.parse("package:com.elnovan.melbourne"));
                        Radio177043.this.startActivityForResult(permit, 50);
                        break;
                     default:
                     case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackPosition = -1;
               }
            });
   }

   // Hands the playlist to the service, keeping the service's current track when it is the same list.
   private void syncServicePlaylist(Playlist target) {
      // Does nothing until both the service and a target list exist.
      if (audioService != null && target != null) {
         Playlist existingPlaylist = audioService.getPlaylist();

         // When the service has no list yet, the target is simply handed over.
         if (existingPlaylist != null) {
            Playlist.prepare();

            // If the service already holds our own instance, no index has to be carried over. If
            // it holds a list that does not match the target, the method returns and leaves the
            // service on that list.
            if(!existingPlaylist.equals((Object) playlist)) {
               if (!existingPlaylist.matches(target)) {
                  return;
               }
               // Preserve existing track
               int currentIndex = existingPlaylist.getCurrentIndex();

               // The old current index is trusted only if its item is the one the service is
               // playing; otherwise the playing item is searched in the target, first as an item
               // and then by URI. A track at index 3 of the old list that sits at index 5 after
               // expansion makes 5 the target's current index; -1 leaves the target's own index.
               if(currentIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if(currentItem != null) {
                     currentIndex = target.indexOf(currentItem);
                     if(currentIndex == -1) {
                        currentIndex = target.indexOfUri(currentItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               if (target.isValidIndex(currentIndex)) {
                  target.setCurrentIndex(currentIndex);
               }
            }
            // The playback state is copied so the new list reports the service's actual state.
            target.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(target);
         audioService.playerType = 3;
      }
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio177043_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Null or empty text shows nothing.
    */
   private void showToast(String text) {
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
    * Fills the track info fields for an item and shows dialog 2. Task bookkeeping is cleared at
    * once, while the dialog work is posted to the handler so it runs on the UI thread whichever
    * thread delivered the result.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo stream) {
      trackInfoTask = null;
      pendingTrackItem = null;

      if(handler == null) {
         return;
      }
      handler.post(new Runnable() {
         @Override
         public final void run() {
            // Removing the progress dialog makes the next lookup build a fresh one.
            Radio177043.this.removeDialog(3);
            AudioItem trackItem = item;
            String shoutcast;

            // StreamInfo.empty() is compared by identity and marks a result without stream data.
            if(stream != null && stream != StreamInfo.empty()) {
               String LS = System.getProperty("line.separator");

               // With a song title, the dialog title becomes the track title, a blank line, then
               // the song. The stats block starts with online for any non-zero status, followed by
               // listener counts, peak, maximum and bitrate on separate lines.
               trackInfoTitle = stream.getSongTitle().length() > 0 ? trackItem.title + LS + LS + stream.getSongTitle() : trackItem.title;
               shoutcast = getString(stream.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                     LS + getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners) +
                     LS + getString(R.string.metadata_peak_listeners, stream.peakListeners) +
                     LS + getString(R.string.metadata_max_listeners, stream.maxListeners) +
                     LS + getString(R.string.metadata_bitrate, stream.bitrate);
            } else {
               trackInfoTitle = trackItem.title;
               shoutcast = "";
            }

            trackInfoShoutcast = shoutcast;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = trackItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            Radio177043.this.showDialog(2);
            Radio177043.this.isNewHtml(trackItem.uri);
         }
      });
   }

   /**
    * A backgroundColor of -1 means no swatch colour; then only the text colours are applied.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
      if (backgroundColor != -1) {
         accentColor = backgroundColor;

         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(accentColor);
         }
      }
      applyToolbarColors(titleTextColor);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Local broadcasts stay inside this process; this one manager registers and unregisters all
      // three receivers.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio177043_activity_title);

      // The controls layout is inflated into the stub and a null result hides the stub; NO_ID
      // keeps whatever id the inflated layout's root declares.
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         controlsStub.setInflatedId(View.NO_ID);
         if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // Play, pause and stop all report to onClick on this activity.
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

      // Fixed size tells RecyclerView its own size does not depend on the adapter contents, so it
      // can skip re-measuring when rows change.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameId == -1) {
         appNameId = StationNames.getDefaultId(this);
      }

      // True when track info was showing or a lookup was in flight before recreation; it decides
      // below which maximum age the saved list is loaded with.
      boolean trackInfoPending;
      if (savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         // Restores the URI that last failed, so recreation does not retry it.
         lastHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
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
         // The title is put back right away so it shows before the service connects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      Intent intent = getIntent();
      boolean fromNotification;
      if (intent != null) {
         // AutoPlayTrack picks a row to start; a launch flagged fromNotification does not trigger
         // the generic auto play.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      } else {
         fromNotification = false;
      }
      // Auto play of row 0 is wanted only on a fresh launch; a recreated activity, recognised by
      // the bundle, or a notification launch does not auto play.
      autoPlayPending = savedInstanceState == null && !fromNotification;

      // If the manager is already loading or expanding, its broadcast will deliver the list, so no
      // new request is started here.
      if (!Radio177043_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio177043_track_types,
               R.array.Radio177043_track_files);
         // needRefresh keeps the refresh item in the menu; the loaded list arrives later through
         // PlaylistManagerReceiver.
         if (playlistExpandable) {
            needRefresh = true;
            // a day old playlist is reloaded, unless track info is being restored
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            // A non-expandable list is built synchronously from the four resource arrays and shown
            // at once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.folder = "Radio177043/radio_playlist_629043_504518_177043";
            Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio177043_track_files,
                  R.array.Radio177043_track_titles,
                  R.array.Radio177043_track_descriptions,
                  R.array.Radio177043_track_types);
            resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();
            refreshList();
         }
      } else {
         // On a fresh start the expandable flag is worked out here; after recreation it came from
         // the bundle.
         if (savedInstanceState == null) {
            needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio177043_track_types,
                  R.array.Radio177043_track_files);
         }
         // Only a running expansion shows the refresh animation, not a plain load.
         if (Radio177043_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // The hardware volume keys then adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         displayRotation = defaultDisplay.getRotation();
      }
      // -1 makes applyToolbarColors take the text colour from the toolbar theme until a swatch
      // arrives.
      applyToolbarColors(-1);
   }

   /**
    * Builds the menu: share is pinned to the action bar or removed, and refresh is kept only when
    * needRefresh is set, in which case a remembered animation request starts now that the item
    * exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();

      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if(shareMenuEnabled) {
         MenuItem share = menu.findItem(R.id.share);

         if(share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null) {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(progressStartPending) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Fills the managed dialogs each time they are shown. Dialog 2 renders the stored track info
    * fields; dialog 3 starts the lookup whose result later opens dialog 2.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if(id == 2) {
         // Every section below follows one rule: heading, underline and text are shown only when
         // the field is non-empty and are all GONE otherwise.
         if(showingTrackInfo && trackInfoView != null) {
            View titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               ((TextView) titleView).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            TextView textView;
            View header = trackInfoView.findViewById(R.id.artist_heading);
            View underline = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (underline != null) {
                  underline.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (underline != null) {
                  underline.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            underline = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (underline != null) {
                  underline.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (underline != null) {
                  underline.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            underline = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (underline != null) {
                  underline.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (underline != null) {
                  underline.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            underline = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (underline != null) {
                  underline.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (underline != null) {
                  underline.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            underline = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (underline != null) {
                  underline.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // The scroll is posted so the restored offset is applied after the description
                  // has been laid out.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (underline != null) {
                  underline.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // Dialog 3 works on pendingTrackItem, set by the track info context entry or restored
         // from the bundle.
         final AudioItem track = pendingTrackItem;

         if(track != null) {
            // Live streams are queried for station stats unless the same URI failed last time, in
            // which case the dialog opens without stats.
            if(track.type.isStream()) {
               boolean newHtml = isNewHtml(track.uri);

               if(newHtml) {
                  // Kept recorded while the task runs, so it is saved if the activity is recreated
                  // mid-lookup.
                  pendingTrackItem = track;
                  RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
                     @Override
                     public final void onResult(final StreamInfo stream) {
                        showTrackInfo(track, stream);
                     }

                     // A page that came but can't be read is remembered, so it is not fetched again.
                     @Override
                     public final void onError(final String uri, final int code) {
                        if (code != -2) {
                           lastHtml = uri;
                        }
                     }
                  };
                  RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(listener);

                  // Kept so cancelling the progress dialog can stop the request.
                  trackInfoTask = streamTask;
                  streamTask.execute(track.uri);
               } else {
                  showTrackInfo(track, StreamInfo.empty());
               }
            } else {
               // Files are read for tags; the callback fills artist, album and year, using empty
               // strings when no info came back.
               pendingTrackItem = track;
               TrackInfoCallback streamListener = new TrackInfoCallback() {
                  @Override
                  public final void onTrackInfo(final TrackInfo info) {
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(3);
                     trackInfoTitle = track.title;
                     trackInfoArtist = info != null ? info.artist : "";
                     trackInfoAlbum = info != null ? info.album : "";
                     trackInfoYear = info != null ? info.year : "";
                     trackInfoShoutcast = "";
                     trackInfoDescription = track.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                  }
               };

               // Bundled asset tracks are opened from the app's assets with the playlist folder in
               // front of the URI, so URI a.mp3 in folder f opens f/a.mp3; an empty or absent
               // folder leaves the URI as is.
               if(track.isAsset()) {
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(streamListener);

                  trackInfoTask = assetTask;

                  try {
                     String uri = track.uri;
                     String path = playlist != null ? playlist.folder : null;
                     if (path != null && !"".equals(path)) {
                        uri = path + "/" + uri;
                     }
                     AssetFileDescriptor afd = getAssets().openFd(uri);
                     assetTask.execute(afd);
                  } catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     Handler handler = this.handler;
                     if(handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              showTrackInfo(track, StreamInfo.empty());
                           }
                        });
                     }
                  }
               } else {
                  // Other files are read from their URI by the stream task.
                  StreamTrackInfoTask streamTask = new StreamTrackInfoTask(streamListener);

                  trackInfoTask = streamTask;
                  streamTask.execute(track.uri);
               }
            }
         } else {
            Handler handler = this.handler;
            if(handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     showTrackInfo(null, StreamInfo.empty());
                  }
               });
            }
         }
      }
   }

   /**
    * Managed dialogs are created once per id and reused, with content set in onPrepareDialog.
    * Dialog 2 wraps the inflated track info view; dialog 3 is an indeterminate progress dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch(id) {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder trackBuilder = new android.support.v7.app.AlertDialog.Builder(this).
                  setView(trackInfoView).
                  setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     // Closing the info dialog either way clears showingTrackInfo, so it is not
                     // reopened after recreation.
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  }).
                  setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  });
            dialog = trackBuilder.create();

            break;
         case 3:
            final ProgressDialog progress = new ProgressDialog(this);

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Only with a lookup running: it is cancelled and the pending item forgotten;
                  // otherwise the dialog simply closes.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;

                     pendingTrackItem = null;
                     Radio177043.this.removeDialog(3);
                  }
               }
            });
            dialog = progress;
            break;
         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored; a valid row starts that
    * track.
    */
   @Override
   public final void onItemClick(final int position) {
      if(position < 0) {
         return;
      }
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds a row's long-press menu. Each entry stores the action in its group id and the row
    * position in its item id, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
    * notification sound, 3 alarm sound, 4 share. Nothing is added for an invalid position.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);

         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ring tones also need a phone radio, the same check setRingtone makes.
         if (ringtoneEnabled && hasTelephony()) {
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
    * Handles the control buttons. Play sends the list's current index, or 0 with no list, to the
    * service; pause and stop are plain intents; previous and next go to the service when it plays
    * this list and otherwise only move the local cursor and redraw the rows.
    */
   @Override
   public void onClick(View view) {
      if(view == null) {
         return;
      }

      int id = view.getId();
      if(id == R.id.play) {
         AudioService service = audioService;

         if (service != null) {
            service.setPlaylist(playlist);
            service.playerType = 3;
            Intent play = new Intent(service.getPlayAction(), null, Radio177043.this, service.getClass());

            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            play.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", trackIndex);
            play.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            startService(play);

            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         AudioService service = audioService;
         if(service != null) {
            Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
            startService(intent);
         }
      } else if(id == R.id.stop) {
         AudioService service = audioService;
         if(service != null) {
            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
            startService(intent);
         }
      } else if(id == R.id.prev) {
            if(isPlayingPlaylist()) {
               Intent service = new Intent(audioService.getPreviousAction(), null, Radio177043.this, audioService.getClass());
               startService(service);
            } else if(playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
      } else if(id == R.id.next) {
            if(isPlayingPlaylist()) {
               Intent service = new Intent(audioService.getNextAction(), null, Radio177043.this, audioService.getClass());
               startService(service);
            } else if(playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
      } else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between the two modes and toasts the new state.
         if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }

      } else if (id == R.id.indicator_repeat) {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list it steps on as
         // if the mode were OFF.
         switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * found false hands the item on to the base class: the shuffle entries always do so after
    * applying the mode, and the repeat entries do so only when there is no list.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean found = true;

      switch (menuItem.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.refresh:
            // The scroll row is saved before expanding, so the rebuilt list can return to it.
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            found = false;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            found = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               found = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               found = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               found = false;
            }
            break;
         case R.id.stop:
            AudioService service = audioService;

            if (service != null) {
               Intent intent = new Intent(service.getStopAction(), null, Radio177043.this, service.getClass());
               startService(intent);
            }
            break;
         case R.id.share:
            String nowPlaying = "";

            // Share text prefers the service's current title, skipping the no_track placeholder,
            // and appends the URI of a remote track. Without a track in the service it falls back
            // to the list's current item, and finally to the station name.
            if(audioService != null && audioService.hasTrack()) {
               String title = audioService.getCurrentTitle();
               if(title != null && title.length() > 0) {
                  if(title.equals(getString(R.string.no_track)) == false) {
                     nowPlaying = getString(R.string.listening_to, title);
                  }
               }
               AudioItem track = audioService.getCurrentItem();
               if (track != null && track.isRemote()) {
                  if(nowPlaying.length() > 0) {
                     nowPlaying += " ";
                  }
                  nowPlaying += track.uri;
               }
            } else {
               int index = playlist != null ? playlist.getCurrentIndex() : -1;

               if (playlist != null && index != -1) {
                  AudioItem track = playlist.getCurrentItem();
                  nowPlaying = buildNowPlayingText(track);
               }
            }

            if (nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.listening_to, StationNames.getName(this, appNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(shareIntent);
            break;
         default:
            found = false;
            break;
      }
      return found ? true : super.onOptionsItemSelected(menuItem);
   }

   /**
    * Dispatches context entries: the item id is the row position and the group id picks the
    * action. Groups 1 to 3 check write settings first and storage second; 4 shares the row; the
    * higher groups handle cache downloads, playback and progress reset. Unknown groups and a
    * position of -1 go to the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      boolean required = true;
      final int position = menuItem.getItemId();

      if (position != -1) {
         final int category = menuItem.getGroupId();

         switch (category) {
            case 6:
               if (playlist != null) {
                  AudioItem track = playlist.getItem(position);
                  if (track != null) {
                     pendingTrackItem = track;
                     showDialog(3);
                  }
               }
               break;
            case 1:
               if (ringtoneEnabled) {
                  if(canWriteSettings()) {
                     requestRingtonePermission(1, position);
                  } else {
                     requestWriteSettingsPermission(1, position);
                  }
               }
               break;
            case 2:
               if (notificationSoundEnabled) {
                  if(canWriteSettings()) {
                     requestRingtonePermission(2, position);
                  } else {
                     requestWriteSettingsPermission(2, position);
                  }
               }
               break;
            case 3:
               if (alarmSoundEnabled) {
                  if(canWriteSettings()) {
                     requestRingtonePermission(3, position);
                  } else {
                     requestWriteSettingsPermission(3, position);
                  }
               }
               break;
            case 4:
               if (shareEnabled) {
                  Intent shareIntent = null;

                  if (playlist != null) {
                     AudioItem track = playlist.getItem(position);
                     if (track != null) {
                        String nowPlaying = buildNowPlayingText(track);
                        if (nowPlaying.length() == 0) {
                           nowPlaying = getString(R.string.listening_to, StationNames.getName(this, appNameId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;
            // Group 12 downloads without playing, through the bound cache service when connected,
            // otherwise by starting it with a DOWNLOAD intent.
            case 12:
               if (playlist != null) {
                  AudioItem playlistItem = playlist.getItem(position);
                  if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isStream()) {
                     if(audioCacheService != null) {
                        audioCacheService.downloadDefault(playlistItem.uri);
                     } else {
                        Intent download = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.elnovan.melbourne.extra.FROM_URI", playlistItem.uri);
                        download.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", false);
                        startService(download);
                     }
                  }
               }
               break;
            // Group 11 downloads and then plays. The play request is wrapped in a PendingIntent
            // that the cache service fires once the file is in place; it carries the row, the list
            // id, the manager's action prefix and a second PendingIntent that reloads the saved
            // list.
            case 11:
               if (playlist != null) {
                  AudioItem playlistItem = playlist.getItem(position);
                  if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isStream()) {
                     // Fresh request codes keep these PendingIntents distinct; equal intents under
                     // equal codes would resolve to the same PendingIntent.
                     int requestCode = IdGenerator.next();
                     Playlist currentPlaylist = playlist;
                     String title = playlistItem.title;

                     Intent action = new Intent("com.elnovan.melbourne.audio.action.PLAY", null, this, AudioService.class);
                     action.putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", position);
                     action.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);

                     if(currentPlaylist != null) {
                        action.putExtra("com.elnovan.melbourne.extra.PLAYLIST_ID", currentPlaylist.id);
                     }
                     action.putExtra("com.elnovan.melbourne.extra.PLAYLIST_MANAGER_PREFIX", Radio177043_PlaylistManager.getActionPrefix());

                     if (title != null && !title.isEmpty()) {
                        action.putExtra("com.elnovan.melbourne.extra.TITLE", title);
                     }
                     Intent load = Radio177043_PlaylistManager.createLoadIntent(this, "Radio177043_playlist.json");
                     action.putExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
                     PendingIntent onCacheDownloaded = PendingIntent.getService(this, requestCode, action, PendingIntent.FLAG_IMMUTABLE);

                     if (onCacheDownloaded != null) {
                        if (audioCacheService != null) {
                           audioCacheService.download(playlistItem.uri, false, true, onCacheDownloaded);
                        } else {
                           // cache service will run autoplay intent.
                           Intent download = new Intent("com.elnovan.melbourne.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
                           download.putExtra("com.elnovan.melbourne.extra.FROM_URI", playlistItem.uri);
                           download.putExtra("com.elnovan.melbourne.extra.AUTOPLAY", true);
                           download.putExtra("com.elnovan.melbourne.extra.AUTOPLAY_INTENT", onCacheDownloaded);
                           startService(download);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            // Group 13 cancels a running download and needs the bound cache service.
            case 13:
               if (playlist != null) {
                  if (audioCacheService != null) {
                     AudioItem item = playlist.getItem(position);

                     if(item != null) {
                        audioCacheService.cancelDownload(item.uri);
                     }
                  }
               }
               break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
               playTrack(position);

               getEventName();
               getActivityTitleForAnalytics();
               break;
            // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
            case 19:
               if (playlist != null) {
                  AudioItem playlistItem = playlist.getItem(position);

                  if (playlistItem != null) {
                     if(audioCacheService != null) {
                        audioCacheService.deleteCachedFile(playlistItem.uri);
                     } else {
                        Intent download = new Intent("com.elnovan.melbourne.AudioCache.action.DELETE", null,
                              this.getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.elnovan.melbourne.extra.FROM_URI", playlistItem.uri);
                        startService(download);
                     }
                  }
               }
               break;
            // Groups 16 and 17 pause or stop only when the row is the current track of the list
            // the service is playing; other rows are ignored.
            case 16:
               if(audioService != null && playlist != null) {
                  final AudioService service = audioService;
                  boolean isPlayingPlaylist = playlist.matches(service.getPlaylist());

                  if(isPlayingPlaylist && playlist.isCurrentIndex(position)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            case 17:
               if(audioService != null && playlist != null) {
                  final AudioService service = audioService;
                  boolean isPlayingPlaylist = playlist.matches(service.getPlaylist());

                  if(isPlayingPlaylist && playlist.isCurrentIndex(position)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            // Group 18 resets stored progress to 0. For the row now playing the player is reset
            // too; for other rows only the cache entry changes, and the rows are redrawn when
            // anything was updated.
            case 18:
               if(audioService != null && playlist != null) {
                  final AudioService service = audioService;
                  boolean isPlayingPlaylist = playlist.matches(service.getPlaylist());
                  boolean updated = false;

                  if(isPlayingPlaylist && playlist.isCurrentIndex(position)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     service.resetPlayer();
                     if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                     }
                     updated = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.updateProgress(playlist.getUri(position), 0);
                     updated = true;
                  }
                  if (updated) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            default:
               required = super.onContextItemSelected(menuItem);
               break;
         }
      } else {
         required = super.onContextItemSelected(menuItem);
      }
      return required;
   }

   /**
    * Binds and registers what onStop releases. serviceBindRequested stops a second bind while the
    * first still waits for onServiceConnected; the cache service is bound whenever cacheConnected
    * is false.
    */
   @Override
   public void onStart() {
      super.onStart();

      playerMode = PodcastPreferences.getPlaybackMode(this);

      if(!serviceBound) {
         if (!serviceBindRequested) {
            serviceBindRequested = true;
            Intent audio = new Intent("com.elnovan.melbourne.audio.action.START", null, this, AudioService.class);
            audio.putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 3);
            bindService(audio, serviceConnection, BIND_AUTO_CREATE);
         }
      }
      if(!cacheConnected) {
         bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
      }

      if(audioServiceReceiver == null) {
         // Receivers are created only when their field is null, so a repeated onStart without
         // onStop does not register twice.
         IntentFilter audioServiceFilter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
         audioServiceFilter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioServiceFilter.addAction("com.elnovan.melbourne.broadcast.POSITION_CHANGED");
         audioServiceFilter.addAction("com.elnovan.melbourne.broadcast.TRACK_CHANGED");
         audioServiceFilter.addAction("com.elnovan.melbourne.broadcast.ERROR");
         audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = this.new AudioServiceReceiver();

         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
         }
      }

      if(ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = this.new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }

      if(playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.elnovan.melbourne.Radio177043.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.elnovan.melbourne.Radio177043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.elnovan.melbourne.Radio177043.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.elnovan.melbourne.Radio177043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.elnovan.melbourne.Radio177043.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = this.new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Refreshes the controls in case the service is already bound.
      updatePlayerUi();
   }

   /**
    * On return from the background, an expandable list is refreshed by the manager's stored
    * status: a list last expanded is expanded again, one last saved is loaded with a one day
    * limit, and other states do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if(playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Radio177043_PlaylistManager.readStatus(this);

         if(status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      // The scroll row is saved on every pause so restoreListPosition can return to it later.
      saveListState();

      configChanging = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * The keys written here are the ones onCreate reads back. The scroll offset is taken from the
    * live dialog view, so it matches where the user left it.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // Written only while a lookup is in flight; otherwise onCreate reads null.
      if (pendingTrackItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }

      savedInstanceState.putString("LastBad7Html", lastHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if(showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * Releases what onStart set up: an expandable list is saved unless the manager is busy, the
    * sync task is cancelled, both services are unbound, receivers are unregistered, cached views
    * are dropped and the blinker stops with the time made visible again.
    */
   @Override
   public void onStop() {
      super.onStop();

      if(playlistExpandable && !Radio177043_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      CacheSyncTask syncTask = cacheTask;
      if(syncTask != null) {
         syncTask.cancel(true);
         cacheTask = null;
      }

      if(cacheConnected) {
         unbindService(cacheServiceConnection);
         cacheConnected = false;
      }
      // serviceBindRequested is cleared as well, so the next onStart binds again.
      if(serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if(playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cleared so the next start looks the views up again and updatePlayerUi reads the title
      // afresh.
      titleView = null;
      seekBar = null;
      if(blinker != null && timeView != null) {
         blinker.stop();
         timeView.setVisibility(View.VISIBLE);
      }
      stopRefreshAnimation();
   }

   /**
    * Cancels any lookup and drops the service reference before the base class finishes.
    */
   @Override
   public void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;

      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Result of the storage permission request. Codes 1 to 3 set the matching sound for the
    * recorded row when granted; other codes go to the base class. The recorded request is cleared
    * in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingTrackPosition = -1;
   }

   @Override
   protected void onUserLeaveHint() {

   }

   /**
    * Mirrors service broadcasts onto the controls. Every broadcast is ignored unless the service
    * is playing this list, so another list's events leave this screen unchanged.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         if(isPlayingPlaylist() == false) {
            return;
         }
         if ("com.elnovan.melbourne.broadcast.STATE_CHANGED".equals(action)) {
            // The state string must name an AudioService.PlaybackState constant; Enum.valueOf
            // throws for anything else.
            String newState = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
            intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", 0);
            final AudioService service = audioService;

            switch(AudioService.PlaybackState.valueOf(newState)) {
               // Preparing resets the time to 0:00 and already shows pause, since playback is
               // about to start.
               case Preparing:
                  if(service != null) {
                     setTrackTitle(service.getCurrentTitle());
                  }
                  updatePlayPauseButtons(true);
                  if(blinker != null && timeView != null) {
                     blinker.stop();
                     timeView.setVisibility(View.VISIBLE);
                  }
                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               case Playing:
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  if(blinker != null && timeView != null) {
                     blinker.stop();
                     timeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Paused keeps the last time on screen and makes it blink.
               case Paused:
                  updatePlayPauseButtons(false);
                  if(blinker != null) {
                     blinker.start();
                  }
                  break;
               // Stopped resets seek bar and time, shows play and blanks the title unless it
               // already shows the no_track text.
               case Stopped:
                  if(seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if(blinker != null && timeView != null) {
                     blinker.stop();
                     timeView.setVisibility(View.VISIBLE);
                  }

                  if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                     setTrackTitle("");
                  }
                  break;
               default:
            }
            // Rows are redrawn after any state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.elnovan.melbourne.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates set the time text and, when the seek bar exists, its progress.
            if(seekBar != null) {
               int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            } else {
               int position = intent.getIntExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         } else if("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            final String extra = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
            String eventText = extra;

            // Empty text becomes the no_track string. Non-empty text while stopped is blanked,
            // unless the title already shows no_track.
            if(eventText == null || eventText.length() == 0) {
               eventText = getString(R.string.no_track);
            } else {
               final AudioService service = audioService;

               if(service != null &&
                     service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                  if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                     eventText = "";
                  }
               }
            }
            setTrackTitle(eventText);
         } else if ("com.elnovan.melbourne.broadcast.TRACK_CHANGED".equals(action)) {
         } else if("com.elnovan.melbourne.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Reconciles cache entries for this list with the files on disk and with what the service is
    * playing, off the UI thread. It reads the activity's fields directly through activity.
    * onPostExecute redraws the rows when anything changed and the task was not cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio177043 activity;

      @Override
      protected Object doInBackground(Object[] params) {
         boolean listChanged = false;

         if(activity.playlist != null &&
               activity.audioCacheService != null) {
            // With caching off, every entry that claims a file is reset, because keepCached is
            // false in each file check below.
            boolean keepCached = CacheSettings.isCacheEnabled();
            boolean autoMonitor = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
               boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // When the service plays another list, the empty item stands in as the current one.
               AudioItem current = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();

               // Cancellation is checked in the loop condition, so onStop's cancel stops the work
               // between items.
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.matches(current);

                     if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cache = activity.audioCacheService.getItem(uri);

                        // A downloaded flag whose file is gone, or with caching off, is cleared. A
                        // DOWNLOADED state without the flag is repaired both ways: the flag is set
                        // if the file exists, otherwise the state returns to NONE. A file deleted
                        // outside the app with caching on thus ends with downloaded false.
                        if (cache.downloaded) {
                           if (!(keepCached && activity.cachedFileExists(cache.fileName))) {
                              activity.audioCacheService.setItemDownloaded(uri, false);
                              listChanged = true;
                           }
                        } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                           if (keepCached && activity.cachedFileExists(cache.fileName)) {
                              activity.audioCacheService.setItemDownloaded(uri, true);
                           } else {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           listChanged = true;
                        }

                        CacheItem.CacheState state = cache.state;

                        // Queued items start downloading only when auto download is on and the
                        // item is a downloadable file, not a stream.
                        if (autoMonitor && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isStream()) {
                              activity.audioCacheService.downloadDefault(item.uri);
                           }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                           // A PLAYING or STREAMING mark on an item that is not the current one
                           // becomes STOPPED.
                           if (!currentPlaylist || !isCurrent) {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                              listChanged = true;
                           }
                        }
                     }
                     // The current item is then marked STREAMING, PLAYING or PAUSED from the
                     // service state; a stopped service leaves it as it is.
                     if (currentPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           listChanged = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           listChanged = true;
                        }
                     }
                  }
               }
            } else {
               // Service unavailable, only check the cached files.
               int count = activity.playlist.size();

               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null) {
                     String uri = item.uri;

                     if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cache = activity.audioCacheService.getItem(uri);

                        // Same file checks as the branch above; items that need no change skip the
                        // listChanged update with continue.
                        if (cache.downloaded) {
                           if (keepCached && activity.cachedFileExists(cache.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setItemDownloaded(uri, false);
                        } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                           if (keepCached && activity.cachedFileExists(cache.fileName)) {
                              activity.audioCacheService.setItemDownloaded(uri, true);
                           } else {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        } else {
                           continue;
                        }
                        listChanged = true;
                     }
                  }
               }
            }
         } else if(activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         return Boolean.valueOf(listChanged);
      }

      /**
       * Runs on the UI thread; the cast holds because doInBackground always returns a Boolean.
       */
      @Override
      protected void onPostExecute(Object listChanged) {
         Boolean result = (Boolean)listChanged;

         if(isCancelled() == false && result &&
               activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         if (!"com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.elnovan.melbourne.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Receives the manager's results. LOADED and EXPANDED both adopt the list from the manager's
    * static slot while keeping the current repeat and shuffle modes; NOT_LOADED falls back to
    * expanding from resources; an ERROR with status ERROR_EXPANDING stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, final Intent intent) {
         final String action = intent.getAction();

         if("com.elnovan.melbourne.Radio177043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // restoreListState stays true only when a service exists and holds no list or one
            // matching ours; only then is the new list pushed to it again after the sync.
            boolean restoreListState = true;
            final AudioService service = audioService;

            if(service == null) {
               restoreListState = false;
            } else {
               Playlist existingPlaylist = service.getPlaylist();

               if(existingPlaylist != null && !existingPlaylist.matches(playlist)) {
                  restoreListState = false;
               }
            }
            // Modes are read before the field is replaced, since afterwards getPlaylistMode would
            // return the new list's own mode.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // The loaded list is read from the manager's static slot and not from the intent.
            Playlist target = Radio177043_PlaylistManager.getCurrentPlaylist();
            if(target != null) {
               Radio177043.this.playlist = target;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               // A freshly loaded list is saved back; for an expanded list the EXPAND request
               // already asked the manager to save.
               savePlaylist();
               if (restoreListState) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updatePlayerUi();

               // If the service is paused on this list, the time starts blinking as it does on
               // connect.
               final AudioService activeService = audioService;
               if(activeService != null && isPlayingPlaylist()) {
                  if (activeService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if(blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         } else if("com.elnovan.melbourne.Radio177043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved list, so the list is built from resources instead.
            expandPlaylist();
         } else if("com.elnovan.melbourne.Radio177043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean restoreListState = true;
            final AudioService service = audioService;

            if(service == null) {
               restoreListState = false;
            } else {
               Playlist existingPlaylist = service.getPlaylist();

               if(existingPlaylist != null && !existingPlaylist.matches(playlist)) {
                  restoreListState = false;
               }
            }

            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            Playlist target = Radio177043_PlaylistManager.getCurrentPlaylist();
            if(target != null) {
               Radio177043.this.playlist = target;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               if (restoreListState) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The animation stops even when the slot held no list.
            stopRefreshAnimation();
         } else if ("com.elnovan.melbourne.Radio177043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if("com.elnovan.melbourne.Radio177043.PlaylistManager.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.elnovan.melbourne.PlaylistManager.extra.STATUS");
            if(message != null) {
               // The status extra must name a PlaylistStatus constant, as valueOf throws
               // otherwise.
               PlaylistStatus status = PlaylistStatus.valueOf(message);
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, final Intent intent) {

      }
   }
}
