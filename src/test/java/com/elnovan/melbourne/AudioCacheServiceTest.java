/*
 * Runs AudioCacheService against a real local HTTP server. Each test binds a fresh service,
 * selects a cache file, and drives the loader, downloader and saver by hand from the queue of
 * started-service intents, waiting on the local broadcasts they send. The receiver records every
 * cache and loader action, and each wait removes the action it expects, so a later wait cannot be
 * satisfied by an old one.
 */
package com.elnovan.melbourne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The download cache as a station uses it; the services it starts are run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.elnovan.melbourne.AudioCache.broadcast.";
    private static final String LOADER = "com.elnovan.melbourne.AudioCacheLoader.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled as LocalBroadcastManager delivers on the main looper, which happens when a wait idles
     * it.
     */
    private final List<String> actions = new ArrayList<>();
    /**
     * Destroyed in tearDown, except one that a test has already removed and destroyed.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            actions.add(intent.getAction());
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry is static: a station's test run before this one leaves its map in it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // This is the only context, so /missing.wav gets the server's 404; /show.wav returns 20000
        // zero bytes with that exact length.
        server.createContext("/show.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {CACHE + "DOWNLOADED", CACHE + "SAVED", CACHE + "ERROR",
                LOADER + "LOADED", LOADER + "FILE_NOT_FOUND"}) {
            filter.addAction(action);
        }
        // A filter must list every category an intent carries, so this also matches broadcasts
        // sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Real sleeps between looper idles, up to about ten seconds, leave time for work on other
        // threads.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private void runNextService(Class<? extends Service> type) {
        // Takes the oldest queued start and asserts its target, so each call also checks the order
        // in which services were started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Each call builds a new instance and starts it with id 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Binds as a station does and selects the cache file, which is then loaded. */
    private AudioCacheService select(String filename) throws InterruptedException {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        // The controller kept in controllers holds the service strongly, so the weak reference
        // cannot have been cleared here.
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder<?>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
        cache.selectFile(filename);
        runNextService(AudioCacheLoader.class);
        // Either result ends the wait, so selecting works whether or not the file exists yet.
        waitFor(() -> actions.remove(LOADER + "LOADED") || actions.remove(LOADER + "FILE_NOT_FOUND"));
        // Drops anything else the load broadcast, so each test starts with no actions.
        actions.clear();
        return cache;
    }

    @Test
    public void downloadedTrackIsCachedSavedAndLoadedBack() throws Exception {
        AudioCacheService cache = select("audio_cache.dat");
        String uri = base + "/show.wav";
        assertTrue(cache.download(uri, false, false, null));
        // download queued a FileDownloader start, which is run here by hand.
        runNextService(FileDownloader.class);
        waitFor(() -> actions.remove(CACHE + "DOWNLOADED"));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        String path = cache.getFilePath(item.fileName);
        // Every one of the 20000 bytes the server sent reached the cache file.
        assertEquals(20000, new File(path).length());

        // The last download has ended, so the changed map is saved.
        runNextService(AudioCacheSaver.class);
        waitFor(() -> actions.remove(CACHE + "SAVED"));
        // Destroying the service and clearing the registry makes the next select read the saved
        // file rather than a map kept in memory.
        controllers.remove(0).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService reloaded = select("audio_cache.dat");
        assertTrue(reloaded.getItem(uri).downloaded);
        assertEquals(path, reloaded.getFilePath(reloaded.getItem(uri).fileName));

        // Asked again, the service answers from the cache and leaves the foreground.
        assertTrue(reloaded.download(uri, false, false, null));
        assertTrue(shadowOf(reloaded).isForegroundStopped());
    }

    @Test
    public void mergeAndDeleteMovesTheOldEntriesAndDeletesTheOldFile() throws Exception {
        // An older map saved under another name, holding one downloaded entry, is merged into a
        // fresh cache below.
        File old = app.getFileStreamPath("Radio177053_cache.dat");
        AudioCacheMap oldMap = new AudioCacheMap(1024, null);
        oldMap.setFileName("http://localhost/old.wav", "old.wav");
        oldMap.setDownloaded("http://localhost/old.wav", true);
        oldMap.save(old);
        AudioCacheService cache = select("audio_cache_merged.dat");
        // An entry that only the new map has, to show that the merge keeps it.
        cache.setItemStatus("http://localhost/new.wav", CacheItem.CacheState.QUEUED);

        cache.mergeAndDelete("Radio177053_cache.dat");
        // The merge queues another loader start, which is run here.
        runNextService(AudioCacheLoader.class);
        // The old file's removal marks the merge as done.
        waitFor(() -> !old.exists());
        assertTrue(cache.getItem("http://localhost/old.wav").downloaded);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://localhost/new.wav").state);
    }

    @Test
    public void failedDownloadLeavesTheItemNotDownloaded() throws Exception {
        AudioCacheService cache = select("audio_cache_failed.dat");
        String uri = base + "/missing.wav";
        assertTrue(cache.download(uri, false, false, null));
        runNextService(FileDownloader.class);
        waitFor(() -> actions.remove(CACHE + "ERROR"));
        assertFalse(cache.getItem(uri).downloaded);
        // The failed item stays in the map, in state ERROR.
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }
}
