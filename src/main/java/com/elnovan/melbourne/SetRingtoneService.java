/*
 * Handles each request intent in turn and always ends with one local broadcast. It sends
 * RINGTONE_SET once a media store entry exists and has been made the default, and ERROR otherwise,
 * because every IOException or RuntimeException is caught and leaves the result unchanged. The
 * order of steps depends on the version: from Android 10 the entry is inserted before the copy and
 * filled through its stream, while before that the file is written first and the entry inserted
 * afterwards.
 */
package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media store
 * (from Android 10 through the media store's own stream) and makes it the default sound of that
 * type. The copy runs on the IntentService worker thread.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.elnovan.melbourne.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra the sound is treated as a ringtone.
        int type = intent.getIntExtra("com.elnovan.melbourne.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "com.elnovan.melbourne.SetRingtoneService.ERROR";
        try {
            // Any other type value also maps to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // At most one flag is true; an unknown type sets all three false while still using the
            // ringtones folder.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = null;
            // Assets are read from the playlist's folder; anything else is fetched from its URL.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream()) {
                OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Since Android 10 an app may not write DATA: the media store makes the file
                    // in the type's public folder and hands out a stream to fill it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    file.getParentFile().mkdirs();
                    out = new FileOutputStream(file);
                }
                // Closing the output here finishes the copy before any entry is made below or set
                // as the default.
                try (OutputStream copy = out) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        copy.write(buffer, 0, n);
                    }
                }
            }
            // Reached only after the copy succeeded, so an older device gets an entry only for a
            // fully written file, with DATA pointing at that path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri != null) {
                // uri stays null if no entry was made, and the result then stays ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.elnovan.melbourne.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Because the intent carries CATEGORY_DEFAULT, only receivers whose filter lists that
        // category get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
