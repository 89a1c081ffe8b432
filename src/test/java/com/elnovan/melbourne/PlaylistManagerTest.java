/*
 * Drives Radio177044_PlaylistManager with LOAD and EXPAND intents and checks the broadcasts it
 * sends back. handle registers a receiver, builds the service with the intent and calls
 * onHandleIntent on the test thread. It then idles the main looper so the local broadcasts arrive,
 * and returns the last one. Playlists pass from one step to the next through the manager's static
 * getLoadedPlaylist and setLoadedPlaylist, so a test clears that static state before a load it
 * wants to observe on its own. Expansion needs the radio server running; without it the same
 * intent ends in ERROR_EXPANDING.
 */
package com.elnovan.melbourne;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import radioserver.RadioServer;

/** Drives Radio177044's playlist manager with the intents its station sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions carry the station's own prefix, while extras use a prefix shared by all stations.
     */
    private static final String PREFIX = "com.elnovan.melbourne.Radio177044.PlaylistManager.";
    private static final String EXTRA = "com.elnovan.melbourne.PlaylistManager.extra.";
    private static final String FILE = "Radio177044_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Handles the intent as the manager's worker does and returns the broadcast it sent last. */
    private Intent handle(Intent intent) {
        // A new receiver is registered on every call and never removed. After a second handle in
        // one test, each broadcast is therefore added once per receiver, which is why the expand
        // test reads indexes 0 and 1 before handling anything else.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                broadcasts.add(i);
            }
        }, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));
        ServiceController<Radio177044_PlaylistManager> controller =
                Robolectric.buildService(Radio177044_PlaylistManager.class, intent).create();
        // onHandleIntent is called directly, so the work runs on the test thread and is finished
        // when the call returns.
        controller.get().onHandleIntent(intent);
        // LocalBroadcastManager delivers its broadcasts on the main looper, so nothing reaches
        // broadcasts until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        // If no broadcast arrived, this throws IndexOutOfBoundsException instead of returning.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static IntentFilter filter(String... names) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : names) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        return filter;
    }

    private Intent load() {
        // A maximum age of 86400000 ms is one day; a saved file older than that loads with the
        // status STALE.
        return new Intent(PREFIX + "action.LOAD", null, context, Radio177044_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    private Intent expand() {
        // The manager is given an empty playlist that has only a folder and an id, so the
        // expansion fills in the tracks from the four resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = "Radio177044/radio_playlist_629043_504518_177044";
        builder.id = "com.elnovan.melbourne.Radio177044";
        Radio177044_PlaylistManager.setLoadedPlaylist(builder.build());
        // SAVE_AFTER_EXPANDING makes the manager write FILE after expanding, which the
        // PLAYLIST_SAVED broadcast then confirms.
        return new Intent(PREFIX + "action.EXPAND", null, context, Radio177044_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio177044_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio177044_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio177044_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio177044_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Renders each item as its type, uri and title on one line, so two playlists can be compared
     * as plain text.
     */
    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(item.type).append(' ').append(item.uri).append(' ').append(item.title).append('\n');
        }
        return text.toString();
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        // No file has been written in this test, so LOAD reports NOT_FOUND.
        Intent result = handle(load());
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesThePlsAndSavesWhatLoadsBackFreshThenStale() throws Exception {
        RadioServer server = AppHost.startRadioServer();
        try {
            handle(expand());
        } finally {
            // The null check allows for startRadioServer returning null.
            if (server != null) {
                server.stop();
            }
        }
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        String expanded = tracks(Radio177044_PlaylistManager.getLoadedPlaylist());
        assertEquals("STREAM http://localhost:8000/radio177044/ Radio 177044 live\n"
                + "FILE http://localhost:8000/radio177044/show.wav Radio 177044 recorded show\n"
                + "STREAM http://localhost:8000/radio177044/ Radio 177044 live\n", expanded);

        // Clearing the static playlist means the loaded result can come only from the saved file.
        Radio177044_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", handle(load()).getAction());
        assertEquals(PlaylistStatus.FRESH, Radio177044_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Radio177044_PlaylistManager.getLoadedPlaylist();
        assertEquals(expanded, tracks(loaded));
        assertEquals("com.elnovan.melbourne.Radio177044", loaded.id);

        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moving the timestamp back two days (2 × 86400000 ms) puts the file past the one-day
        // maximum age, so the next LOAD reports STALE.
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("STALE", handle(load()).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandOfAPlsThatCannotBeFetchedIsAnError() {
        // No server is running here, so the fetch fails and the last broadcast is ERROR with
        // status ERROR_EXPANDING.
        Intent result = handle(expand());
        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
    }
}
