/*
 * Keeps one created ServiceController per service class, keyed by name, so binds, start commands
 * and get() all reach the same service instance. The constructor registers media lengths, the
 * lookup for cached files and both binders before any screen opens. run and waitFor then drain the
 * main looper and hand each started-service intent, except the two bind intents, to its controller
 * with a rising start id. close destroys them all.
 */
package com.elnovan.melbourne;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import radioserver.RadioServer;

/**
 * Plays Android's part for the app inside Robolectric: it binds and runs the services the screens
 * start, gives the MediaPlayer the media info of the stations' addresses and of the downloaded
 * shows in the cache folder, and opens screens as a user does from the launcher.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name and kept in creation order, which is also the order in which close
     * destroys them.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Raised before each command, so the first start id is 1.
     */
    private int startId;
    /** Robolectric lists the intents of bindService() with the started ones; Android runs no command for a bind. */
    private final Intent[] binds = {new Intent("com.elnovan.melbourne.AudioCache.action.START", null, app, AudioCacheService.class),
            new Intent("com.elnovan.melbourne.audio.action.START", null, app, AudioService.class)};

    AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int station = 43; station <= 71; station++) {
            String base = "http://localhost:8000/radio1770" + station + "/";
            // The live stream goes on for hours; the recorded show lasts a few seconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base), new ShadowMediaPlayer.MediaInfo(3600000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "show.wav"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // Looks the source up among the cache folder's files at the moment the player asks, so
        // shows downloaded during a test become playable; no match gives null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File[] files = new File(get(AudioCacheService.class).getCacheDirectory()).listFiles();
            for (File file : files != null ? files : new File[0]) {
                if (DataSource.toDataSource(file.getPath()).equals(source)) {
                    return wavInfo(file);
                }
            }
            return null;
        });
        // The cache service's binder is tied to its exact START intent rather than to its
        // component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(binds[0],
                new ComponentName(app, AudioCacheService.class), get(AudioCacheService.class).onBind(binds[0]));
        bindable(AudioService.class);
    }

    /** The media info of a WAV file: its length from its data size and its header's byte rate. */
    private static ShadowMediaPlayer.MediaInfo wavInfo(File file) {
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            // In the 44-byte WAV header the byte rate is a little-endian int at offset 28; readInt
            // reads big-endian, hence reverseBytes.
            wav.seek(28);
            int byteRate = Integer.reverseBytes(wav.readInt());
            // Computed in long: a file of 44 + 176400 bytes at 88200 bytes per second gives 2000
            // ms.
            return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / byteRate), 0);
        } catch (IOException e) {
            return null;
        }
    }

    /** Starts the stand-in radio server on port 8000, or returns null when one already runs there. */
    static RadioServer startRadioServer() throws IOException {
        try {
            return RadioServer.start(8000);
        } catch (BindException e) {
            // The port is taken; null tells the caller there is no server of its own to stop.
            return null;
        }
    }

    private void bindable(Class<? extends Service> type) {
        // Going through service() makes the bound object the same instance that later start
        // commands reach.
        Service service = service(type.getName()).get();
        // Registered by component, so any bind to that class gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    <T extends Service> T get(Class<T> type) {
        return type.cast(service(type.getName()).get());
    }

    /** Runs the main thread and the started services for the given time. */
    void run(Duration time) {
        // Services run before and after the interval, so commands queued by tasks that fall due
        // during it are handled too.
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        runServices();
    }

    /** Runs the main thread and the started services until done holds. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 checks 10 ms apart, about ten seconds, which gives work on real threads time
        // to finish.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            runServices();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private void runServices() {
        // Draining first lets queued startService calls reach the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // filterEquals ignores extras, so any intent with a bind intent's action and component
            // is skipped, even one that came from startService.
            if (intent.filterEquals(binds[0]) || intent.filterEquals(binds[1])) {
                continue;
            }
            // Draining after each command lets the work it posts run before the next intent.
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the launcher's row that shows the title and returns the intent it starts. */
    Intent choose(Activity launcher, String title) {
        ListView list = (ListView) launcher.findViewById(R.id.stations);
        for (int i = 0; i < list.getCount(); i++) {
            // title must match the adapter's text for the row exactly.
            if (title.equals(list.getItemAtPosition(i).toString())) {
                // A row view is built because performItemClick takes one; the position also serves
                // as the id.
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, i);
                return shadowOf(launcher).getNextStartedActivity();
            }
        }
        throw new AssertionError("no station " + title);
    }

    /** Taps the item of the context menu that a long press opened. */
    void clickMenuItem(String title) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
