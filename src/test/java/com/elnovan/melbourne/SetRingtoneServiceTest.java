/*
 * Starts SetRingtoneService as a station does, first for a track the server lacks and then for the
 * recorded show, and checks what ends up as the notification sound. The receiver registered in
 * open keeps the action of the service's last answer in result. setNotificationSound waits until
 * result is set, so result has to be reset to null between two calls.
 */
package com.elnovan.melbourne;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

/** SetRingtoneService as a station starts it, with the recorded show from the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private RadioServer server;
    private AppHost host;
    private String result;

    @Before
    public void open() throws Exception {
        server = AppHost.startRadioServer();
        host = new AppHost();
        IntentFilter filter = new IntentFilter("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.elnovan.melbourne.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept; the receiver ignores any extras.
                result = intent.getAction();
            }
        }, filter);
    }

    @After
    public void close() {
        host.close();
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the service with the intent that Radio177043.setRingtone builds and waits for its answer. */
    private void setNotificationSound(String uri) throws InterruptedException {
        Intent setRingtone = new Intent(host.app, SetRingtoneService.class);
        setRingtone.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Radio 177043 recorded show", null, PlaylistType.FILE));
        setRingtone.putExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER", "");
        setRingtone.putExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        host.app.startService(setRingtone);
        // The wait ends on either answer, RINGTONE_SET or ERROR.
        host.waitFor(() -> result != null);
    }

    @Test
    public void theShowBecomesTheNotificationSoundAndAMissingTrackNothing() throws Exception {
        setNotificationSound("http://localhost:8000/radio177043/missing.wav");
        assertEquals("com.elnovan.melbourne.SetRingtoneService.ERROR", result);
        // A track that cannot be fetched leaves the notification sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        String show = "http://localhost:8000/radio177043/show.wav";
        // Without this reset, the next wait would end at once on the earlier ERROR.
        result = null;
        setNotificationSound(show);
        assertEquals("com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET", result);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream expected = new URL(show).openStream();
             InputStream actual = host.app.getContentResolver().openInputStream(sound)) {
            // The sound saved for notifications must match, byte for byte, what the server serves
            // for the show.
            assertArrayEquals(expected.readAllBytes(), actual.readAllBytes());
        }
    }
}
