/*
 * Tests the two track-info tasks under Robolectric. RemoteTrackInfoTask runs against a throwaway
 * local HTTP status page, and StreamTrackInfoTask against tags primed into
 * ShadowMediaMetadataRetriever. Each test waits for the background work, then drains the main
 * looper so callbacks land before asserting. The shared listener puts successes and error codes in
 * one list, so their order can be checked.
 */
package com.elnovan.melbourne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private final List<Object> results = new ArrayList<>();
    /**
     * Mixes StreamInfo objects and Integer codes in arrival order; the uri given to onError is
     * dropped.
     */
    private final RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
        public void onResult(StreamInfo info) {
            results.add(info);
        }

        public void onError(String uri, int code) {
            results.add(code);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the page at /radio177054/7.html and returns the stream's address. */
    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.createContext("/radio177054/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Returns the directory, not the page: the task must itself request 7.html there, and any
        // other path gets the server's 404.
        return "http://localhost:" + server.getAddress().getPort() + "/radio177054/";
    }

    /** Runs the task as a station's dialog starts it, then lets the result reach the main thread. */
    private void run(AsyncTask<String, Void, ?> task, String param) throws Exception {
        // get waits at most 20 seconds for the background work; idle then runs what that work
        // posted to the main looper, which is where the listener is reached.
        task.execute(param).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusLineGivesStreamInfo() throws Exception {
        // The fields are current 3, status 1, peak 5, max 32, unique 4 and bitrate 128, then the
        // title, whose own comma must survive.
        run(new RemoteTrackInfoTask(listener), serve("<html><body>3,1,5,32,4,128,Artist - Song, live</body></html>"));
        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals(1, results.size());
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void pageWithoutStatusLineGivesMinusOneThenEmpty() throws Exception {
        run(new RemoteTrackInfoTask(listener), serve("<html><body>Server busy</body></html>"));
        // A page with no status line gives code -1, then still the shared empty StreamInfo,
        // compared by identity.
        assertEquals(-1, results.get(0));
        assertSame(StreamInfo.empty(), results.get(1));
    }

    @Test
    public void unreachableServerGivesNoAnswerCodeThenEmpty() throws Exception {
        String uri = serve("");
        // With the server stopped the connection fails; the test pins only that its code is
        // neither -1 nor -3.
        server.stop(0);
        run(new RemoteTrackInfoTask(listener), uri);
        assertNotEquals(-1, results.get(0));
        assertNotEquals(-3, results.get(0));
        assertSame(StreamInfo.empty(), results.get(1));
    }

    @Test
    public void fileTagsGiveTrackInfo() throws Exception {
        DataSource file = DataSource.toDataSource("/sdcard/radio177054/show.mp3");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live Set");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackInfo[] got = new TrackInfo[1];
        // The array carries the result out, since a lambda can't assign a local variable.
        run(new StreamTrackInfoTask(info -> got[0] = info), "/sdcard/radio177054/show.mp3");
        assertEquals("Band", got[0].artist);
        assertEquals("Live Set", got[0].album);
        assertEquals("1999", got[0].year);
    }
}
