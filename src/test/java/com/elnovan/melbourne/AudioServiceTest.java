/*
 * Runs AudioService on its own under Robolectric. setUp does four things before each test: it
 * gives the media player shadow three data sources, blocks binding to the cache service, collects
 * the service's local broadcasts into events, and hands the service a three-track playlist. Each
 * test drives the service only through send, which calls onStartCommand directly and then idles
 * the main looper. That way the player's preparation and the queued broadcasts finish before
 * anything reads events, so each asserted list shows the exact order of states, titles and error
 * messages.
 */
package com.elnovan.melbourne;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String LIVE = "http://localhost:8000/live";
    private static final String BAD = "http://localhost:8000/missing.mp3";
    private static final String SHOW = "http://localhost:8000/show.mp3";

    /** STATE_CHANGED states, now-playing texts and error messages, in the order they came. */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to AudioCacheService is refused, so the service runs these cases without a cache
        // connection.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        // MediaInfo takes a duration and a preparation delay in milliseconds: an hour for the live
        // source, a minute for the show, and a 100 ms prepare delay for both.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SHOW), new ShadowMediaPlayer.MediaInfo(60000, 100));
        // Setting BAD as the data source throws this IOException, which is the failure
        // failingDataSourceStopsWithError depends on.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("refused"));
        IntentFilter filter = new IntentFilter("com.elnovan.melbourne.broadcast.STATE_CHANGED");
        filter.addAction("com.elnovan.melbourne.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.elnovan.melbourne.broadcast.ERROR");
        // A broadcast that carries categories matches only a filter that lists all of them, so the
        // default category is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.elnovan.melbourne.extra.STATE");
                String text = intent.getStringExtra("com.elnovan.melbourne.extra.NOW_PLAYING_TEXT");
                // Each broadcast adds one entry: the state if present, otherwise the now-playing
                // text, otherwise the error message; a broadcast with none of these adds null.
                events.add(state != null ? state : text != null ? text : intent.getStringExtra("com.elnovan.melbourne.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // The service is only created, never started, so every command reaches it through send.
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = buildPlaylist();
        service.setPlaylist(playlist);
    }

    private static Playlist buildPlaylist() {
        return new Playlist.PlaylistBuilder("com.elnovan.melbourne.Radio177043", "Radio177043/radio")
                .addTracks(new String[] {LIVE, BAD, SHOW}, new String[] {"Live", "Bad", "Show"},
                        new String[] {"", "", ""}, new String[] {"stream", "file", "file"})
                .build();
    }

    /** Sends an action as a station does and lets the player and the broadcasts run. */
    private void send(String action, int index) {
        // Every call passes flags 0 and start id 1.
        service.onStartCommand(new Intent(action).putExtra("com.elnovan.melbourne.extra.TRACK_INDEX", index), 0, 1);
        // Idling one second of looper time covers the 100 ms prepare delay and delivers the
        // broadcasts queued by the command.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void playShowsPreparingThenPlayingAndPauseThenPlayResumes() {
        // The first play gives Preparing, the title and then Playing. Every later pause or play
        // adds only Paused or Playing with no new Preparing, so the player is resumed rather than
        // prepared again, even after the playlist is replaced.
        send(service.getPlayAction(), 2);
        send(service.getPauseAction(), 2);
        send(service.getPlayAction(), 2);
        // A station hands over its expanded copy of the list while paused; the show still resumes.
        send(service.getPauseAction(), 2);
        service.setPlaylist(buildPlaylist());
        send(service.getPlayAction(), 2);

        assertEquals(Arrays.asList("Preparing", "Show", "Playing", "Paused", "Playing", "Paused", "Playing"), events);
        assertEquals("Show", service.getCurrentTitle());
    }

    @Test
    public void nextAtTheLastTrackStopsUnlessRepeatingAll() {
        send(service.getPlayAction(), 2);
        events.clear();
        // Next takes no track index, so -1 is sent; from the last track with repeat off, the only
        // event is Stopped.
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("Stopped"), events);

        send(service.getPlayAction(), 2);
        // With ALL_TRACKS, next from index 2 wraps round to index 0, so Live is prepared and
        // started.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        events.clear();
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Live", "Playing"), events);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void failingDataSourceStopsWithError() {
        send(service.getPlayAction(), 1);

        // A failing source still broadcasts Preparing and the title, then Stopped before the error
        // message, and the position afterwards reads -1.
        assertEquals(Arrays.asList("Preparing", "Bad", "Stopped", "Unable to play Bad"), events);
        assertEquals(-1, service.getPosition());
    }
}
