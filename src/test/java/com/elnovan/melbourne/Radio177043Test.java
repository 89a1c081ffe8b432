/*
 * Drives the Radio177043 screen through Robolectric as a user would. open starts the radio server,
 * builds the station list, has host choose the station and builds the station activity from the
 * returned intent, then waits for AudioService to play. Tests click and long-click recycler rows
 * and pick menu items, using host.waitFor until each step settles. close shuts host down before
 * stopping the server.
 */
package com.elnovan.melbourne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import radioserver.RadioServer;

/** Radio177043 as a user drives it from the launcher, against the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class Radio177043Test {
    /**
     * Started fresh in open and stopped in close, so each test has its own server.
     */
    private RadioServer server;
    /**
     * Helper for choosing stations, reaching running services, waiting on conditions, running for
     * a duration and clicking menu items; closed before the server stops.
     */
    private AppHost host;
    private ActivityController<StationListActivity> launcher;
    private Radio177043 station;

    /**
     * The server starts before any activity is built, and open returns only once AudioService
     * reports playing, so every test begins with playback under way.
     */
    @Before
    public void open() throws Exception {
        server = AppHost.startRadioServer();
        host = new AppHost();
        launcher = Robolectric.buildActivity(StationListActivity.class).setup();
        // The intent comes from the launcher's choice of the named station and is what the station
        // activity is built with.
        Intent intent = host.choose(launcher.get(), "Radio 177043");
        station = Robolectric.buildActivity(Radio177043.class, intent).setup().get();
        host.waitFor(() -> host.get(AudioService.class).isPlaying());
    }

    @After
    public void close() {
        host.close();
        // The server is stopped only if open got as far as assigning it.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Reads the text of a view in the station screen; the id must name a TextView or the cast
     * fails.
     */
    private String text(int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // use this only for bound positions, here 0 and 1.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void launcherShowsTheStations() {
        ListView list = (ListView) launcher.get().findViewById(R.id.stations);
        assertEquals("Radio 177043", list.getItemAtPosition(0).toString());
    }

    @Test
    public void stationOpensWithItsTitleAndTracks() {
        assertEquals("Radio 177043", ((Toolbar) station.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Radio 177043 live", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Radio 177043 recorded show", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
    }
    /**
     * Row 1 starts the recorded show; after two seconds the clock reads 0:02, pause swaps in the
     * play button, and stop clears the title and resets the clock to 0:00.
     */
    @Test
    public void playsATrackThenPausesAndStops() throws Exception {
        AudioService service = host.get(AudioService.class);
        row(1).performClick();
        // Waiting on the title as well as isPlaying skips the moment when the live stream started
        // in open is still playing.
        host.waitFor(() -> service.isPlaying() && service.getCurrentItem().title.equals("Radio 177043 recorded show"));
        host.run(Duration.ofSeconds(2));
        assertEquals("Radio 177043 recorded show", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

        station.findViewById(R.id.pause).performClick();
        host.waitFor(service::isPaused);
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.pause).getVisibility());

        station.findViewById(R.id.stop).performClick();
        host.waitFor(service::isStopped);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void showsTrackInfoWithTheServersListenersAndSong() throws Exception {
        // Holding this stream open keeps one listener connected while the dialog loads, which is
        // why the server reports Listeners: 1; the try block closes it once the dialog shows.
        try (InputStream listener = new URL("http://localhost:8000/radio177043/").openStream()) {
            assertTrue(row(0).performLongClick());
            host.clickMenuItem("Track info");
            host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        }
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        String stream = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The title field holds the item title, a blank line, then the song the server names for
        // the stream.
        assertTrue(title, title.startsWith("Radio 177043 live\n\nRadio 177043 - Tone 730 Hz"));
        assertTrue(stream, stream.contains("Stream is online\nListeners: 1 ("));
    }

    @Test
    public void showsTheRecordedShowsTags() throws Exception {
        // Registering the artist for the show's URL before asking for Track info lets the dialog's
        // artist field show it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/radio177043/show.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 177043 band");
        assertTrue(row(1).performLongClick());
        host.clickMenuItem("Track info");
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio 177043 band", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void sharesTheNowPlayingText() {
        station.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", the live item's title and its stream URL, since open
        // left the live stream playing.
        assertEquals("Listening to Radio 177043 live http://localhost:8000/radio177043/",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void switchesShuffleAndRepeatAndKeepsThem() {
        // Modes are stored in this preferences file under PLAYLIST_MODE and REPEAT_MODE as
        // enum-style names.
        SharedPreferences prefs = station.getSharedPreferences("com.elnovan.melbourne.AudioActivity", Context.MODE_PRIVATE);
        station.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        station.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // The repeat choice reaches the running service's playlist as well as the stored
        // preference.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.get(AudioService.class).getPlaylist().repeatMode);

        // The indicators go on from the current modes: shuffle turns off, repeat-all turns off.
        station.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        station.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheActionDownloadsTheRecordedShow() throws Exception {
        assertTrue(row(1).performLongClick());
        host.clickMenuItem("Download");
        AudioCacheService cache = host.get(AudioCacheService.class);
        String show = "http://localhost:8000/radio177043/show.wav";
        host.waitFor(() -> cache.getItem(show).downloaded);
        File file = new File(cache.getFilePath(cache.getItem(show).fileName));
        // A WAV header alone is 44 bytes, so a longer file holds audio data.
        assertTrue(file.length() > 44);

        AudioService service = host.get(AudioService.class);
        // A one-element array lets the listener lambda hand back the shadow of the player it sees
        // created, as lambdas capture only effectively final locals.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
        assertTrue(row(1).performLongClick());
        host.clickMenuItem("Play");
        host.waitFor(() -> service.isPlaying() && service.getCurrentItem().uri.equals(show));
        // Playback of a downloaded item uses the cached file's path rather than the stream URL.
        assertEquals(DataSource.toDataSource(file.getPath()), player[0].getDataSource());

        assertTrue(row(1).performLongClick());
        host.clickMenuItem("Delete download");
        host.waitFor(() -> !file.exists());
        assertTrue(row(1).performLongClick());
        host.clickMenuItem("Download");
    }
}
