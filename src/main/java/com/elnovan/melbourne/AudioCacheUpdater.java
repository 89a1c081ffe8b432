/*
 * Records one finished download, on a worker thread, for the cache file named by
 * AUDIO_CACHE_FILENAME. It prefers the live map registered in AudioCacheService, so anything
 * reading that map sees the change. Failing that, it loads the file, and it starts an empty map
 * when no file exists yet. Three setters store the file name, the downloaded flag and the
 * DOWNLOADED state, and the map is then saved back to the same file.
 */
package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download as done in a cache file other than the selected one: the registered map of
 * that file, or else the file itself, gets KEY as downloaded to PATH and is saved. It reports
 * SAVED or ERROR with all the request extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). It is
 * started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(IdGenerator.next(), new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.saving_download_list))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnovan.melbourne.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elnovan.melbourne.extra.KEY");
        String path = intent.getStringExtra("com.elnovan.melbourne.extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map loaded or created here is not registered, so only the saved file keeps the
                // change.
                cache = file.exists() ? AudioCacheMap.load(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Only the last path element is stored, because the map resolves names against its own
            // cache folder; a PATH of /x/audio_cache/abc.mp3 stores abc.mp3.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.w("AudioCacheUpdater", "Unable to update " + filename, e);
            result = "ERROR";
        }
        // Every request extra is copied back, so a receiver can act on the same KEY and PATH
        // whether the save worked or not.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elnovan.melbourne.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent.getExtras()));
    }
}
