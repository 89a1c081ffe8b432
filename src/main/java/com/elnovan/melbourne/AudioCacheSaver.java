/*
 * Saves a registered cache map on a worker thread. onHandleIntent looks up the map in
 * AudioCacheService by the FILENAME extra and has it write itself atomically into the app's
 * private files folder. The outcome goes out as a local broadcast whose action ends in SAVED or
 * ERROR, carrying the file name back.
 */
package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the registered map of a cache file to the app's files folder, then reports SAVED or
 * ERROR. It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once while the service stays alive, so queued requests handled in one run
        // share a single notification.
        startForeground(IdGenerator.next(), new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.saving_download_list))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnovan.melbourne.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            // A name that was never registered becomes an IOException, so it reports ERROR in the
            // same way as a failed write.
            if (cache == null) {
                throw new IOException("No cache registered as " + filename);
            }
            cache.save(getFileStreamPath(filename));
        } catch (IOException | JSONException e) {
            Log.w("AudioCacheSaver", "Unable to save " + filename, e);
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elnovan.melbourne.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnovan.melbourne.extra.FILENAME", filename));
    }
}
