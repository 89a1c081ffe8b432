/*
 * Handles one load request at a time on a worker thread. The FILENAME extra names a file in the
 * app's private files folder; AudioCacheMap.load parses that file and
 * AudioCacheService.registerCache publishes the map under the same name. The outcome becomes the
 * suffix of a local broadcast action, so each listener registers for the exact result it cares
 * about.
 */
package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder, registers the map under the file's name and
 * then reports LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnovan.melbourne.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                Log.w("AudioCacheLoader", "Unable to load " + file, e);
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elnovan.melbourne.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.elnovan.melbourne.extra.FILENAME", filename)
                .putExtra("com.elnovan.melbourne.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.elnovan.melbourne.extra.MERGE_AND_DELETE", false)));
    }
}
