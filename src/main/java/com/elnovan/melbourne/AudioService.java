/*
 * Owns the single MediaPlayer and everything around it. A PLAY either plays at once or, when it
 * names a playlist not yet held, stores the request and fires the station's load intent.
 * onPlaylistLoaded later brings that list to the main thread, where playLoaded completes the
 * stored request. prepare picks the source in this order: a downloaded file from the bound cache
 * service, then an asset under the playlist's folder, then the uri as a stream. Every state change
 * goes through setState, which updates the playlist, the foreground notification and the
 * STATE_CHANGED broadcast.
 */
package com.elnovan.melbourne;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of the shared playlist, one for all stations. The stations hand it
 * their playlist, send it the play, pause, stop, next and previous actions, and follow its local
 * broadcasts. A downloaded copy from AudioCacheService is played instead of the stream.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.elnovan.melbourne.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.elnovan.melbourne.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.elnovan.melbourne.audio.action.STOP";
    private static final String ACTION_NEXT = "com.elnovan.melbourne.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.elnovan.melbourne.audio.action.PREVIOUS";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** The kind of player the stations ask for, sent back with every state change. */
    public int playerType;

    /**
     * These fields are volatile, so a write on the main thread is seen by getters called on other
     * threads.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private String currentTitle = "";
    private MediaPlayer player;
    /** Whether the service may start playing on its own, as for a pending PLAY of a download. */
    private boolean autoPlay;
    /** The playlist a PLAY waits for while it is loaded, and the track to play then. */
    private String pendingPlaylistId;
    /**
     * pendingIndex is -1 when the PLAY had no TRACK_INDEX; play then changes the current index
     * only if isValidIndex accepts the value.
     */
    private int pendingIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casting the binder to ServiceBinder works only because both services run in the same
            // process.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called on a playlist manager's worker thread when a playlist file was loaded. The playlist
     * is taken up only when a PLAY waits for it; it never replaces the one being played.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The field is read once into a local, because onDestroy may clear it on the main thread
        // while this runs on a worker.
        final AudioService service = instance;
        if (service != null) {
            // Posting to the main handler keeps every player change on one thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called before a playlist manager broadcasts the expanded copy of this playlist. Nothing is
     * kept: a station playing it hands the copy over through setPlaylist, which finds the track.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8, so older versions skip this step;
        // IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Until onServiceConnected runs, cacheService is null, and prepare streams or plays assets
        // without checking for downloads.
        bindService(new Intent("com.elnovan.melbourne.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the previous playerType is kept.
            playerType = intent.getIntExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("com.elnovan.melbourne.extra.TRACK_INDEX", -1);
            String id = intent.getStringExtra("com.elnovan.melbourne.extra.PLAYLIST_ID");
            Playlist list = playlist;
            // A PLAY with no playlist id always uses the playlist already held.
            if (id != null && (list == null || !id.equals(list.id))) {
                // The station's playlist is loaded first; onPlaylistLoaded then plays the track.
                pendingPlaylistId = id;
                pendingIndex = index;
                // Setting autoPlay lets playLoaded accept the list; setAutoPlay(false) before the
                // list arrives cancels the request.
                autoPlay = true;
                PendingIntent load = intent.getParcelableExtra("com.elnovan.melbourne.extra.PLAYLIST_LOAD_INTENT");
                try {
                    if (load != null) {
                        load.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause during Preparing is ignored, because only Playing is checked.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            // stopSelf ends only the started state; the service stays alive while stations remain
            // bound to it.
            stopSelf();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        }
        return START_NOT_STICKY;
    }

    private void playLoaded(Playlist loaded) {
        // A loaded list whose id differs from the awaited one is dropped, so other stations
        // loading their playlists cannot replace the one being played.
        if (autoPlay && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            // Clearing the id first makes the request play only once, even if the same playlist is
            // loaded again.
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingIndex);
        }
    }

    /** Plays the track at index; the paused current track resumes, a playing one goes on. */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        // When isValidIndex rejects index, play continues with the current track.
        if (list.isValidIndex(index)) {
            list.setCurrentIndex(index);
        }
        AudioItem item = list.getCurrentItem();
        if (item == null) {
            return;
        }
        AudioItem current = currentItem;
        // The same object or an equal uri counts as the same track, so a PLAY for the loaded track
        // never restarts it.
        if (player != null && current != null
                && (item == current || item.uri != null && item.uri.equals(current.uri))) {
            currentItem = item;
            // A track that is Preparing or Playing is left alone; onPrepared will start one that
            // is still preparing.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepare(item);
    }

    /** Plays the playlist's current track after a move; past the end playing stops. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            prepare(item);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    private void prepare(AudioItem item) {
        // The old player is released before the new one is made, so two tracks never play
        // together.
        releasePlayer();
        currentItem = item;
        currentTitle = item.title != null ? item.title : item.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        // The title and TRACK_CHANGED go out before the source is set, so stations update even
        // when preparing fails at once.
        broadcastManager.sendBroadcast(new Intent("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT", currentTitle));
        broadcastManager.sendBroadcast(new Intent("com.elnovan.melbourne.broadcast.TRACK_CHANGED"));
        try {
            AudioCacheService cache = cacheService;
            CacheItem cached = cache != null && cache.hasItem(item.uri) ? cache.getItem(item.uri) : null;
            // A cache item is used only when it is marked downloaded and its file still exists; if
            // the file was deleted, playback falls back to the asset or the stream.
            File file = cached != null && cached.downloaded ? new File(cache.getFilePath(cached.fileName)) : null;
            // streaming is true only when neither a downloaded file nor an asset is used; a remote
            // uri with an existing downloaded file gives false.
            streaming = (file == null || !file.exists()) && !item.isAsset();
            if (file != null && file.exists()) {
                player.setDataSource(file.getPath());
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path joins the folder and the uri, so folder songs and uri a.mp3 open
                // songs/a.mp3, while an empty folder uses the uri alone; try-with-resources closes
                // the descriptor once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError reports the result later on the
            // main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        // Each completion moves the playlist on and prepares the next track in a fresh player.
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    /** Stops first, so the station's title shows the error message the stop would clear. */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(new Intent("com.elnovan.melbourne.broadcast.ERROR")
                .putExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, currentTitle)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // A null player is what other methods test to see that no track is loaded.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // The playlist carries the state too, so any station holding the same Playlist object
            // sees it.
            list.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // The notification opens the owning station, whose class name is the playlist id.
            Intent open = new Intent().setClassName(this, list.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_player")
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(currentTitle)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentIntent(PendingIntent.getActivity(this, 0, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build());
        } else if (newState != PlaybackState.Preparing) {
            // Paused leaves the foreground but keeps the notification, while Stopped removes it;
            // Preparing changes nothing, so a track change keeps the notification.
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcastManager.sendBroadcast(new Intent("com.elnovan.melbourne.broadcast.STATE_CHANGED")
                .putExtra("com.elnovan.melbourne.extra.STATE", newState.name())
                .putExtra("com.elnovan.melbourne.extra.PLAYER_TYPE", playerType));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    /** The position in ms, or -1 while no track is prepared. */
    public int getPosition() {
        PlaybackState s = state;
        return player != null && (s == PlaybackState.Playing || s == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is being prepared, played or paused. */
    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** Whether the current track comes from the network rather than a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            // Without a playlist, the mode is dropped rather than kept for the next one.
            list.repeatMode = mode;
        }
    }

    /** false also drops a PLAY still waiting for its playlist: playing then starts from a station. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Stops and releases the player of the current track, its position going back to 0. */
    public void resetPlayer() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // POSITION_CHANGED with 0 follows the Stopped broadcast, for stations that show the
        // position.
        broadcastManager.sendBroadcast(new Intent("com.elnovan.melbourne.broadcast.POSITION_CHANGED")
                .putExtra("com.elnovan.melbourne.extra.SEEK_POSITION", 0));
    }

    public String getPlayAction() {
        // These getters expose the private action strings that onStartCommand matches.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
