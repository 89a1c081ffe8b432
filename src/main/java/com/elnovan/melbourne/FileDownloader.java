/*
 * Takes download requests off the IntentService queue in order on its worker thread and announces
 * each stage as a local broadcast named BROADCAST plus the stage name. A request names a source
 * URI, a target path and a timestamp. Cancels record their timestamp per URI in a concurrent map
 * shared with the worker, which checks it before starting and before writing each chunk. Bytes go
 * to a .part file that is renamed onto the target only once it is complete.
 */
package com.elnovan.melbourne;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time into a file, and reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL is noted in onStartCommand on the main thread, so it stops a
 * download already running; it cancels every request for that URI made before it.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.elnovan.melbourne.extra.";
    private static final String BROADCAST = "com.elnovan.melbourne.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.elnovan.melbourne.FileDownloader.action.CANCEL";
    /** The time of the latest cancel for each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording here rather than in onHandleIntent matters: the worker is busy with the
        // running download, so a queued cancel would only reach it afterwards.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A cancel stamped 2000 stops requests stamped 1500 or 2000 but not one stamped 2500. A
        // request without TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /** A report on the request: its URI, path and cache file. */
    private Intent report(String name, Intent request) {
        // Copies only the identifying extras; PROGRESS and ERROR add their own on top.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(toPath);
        if (isCancelled(uri, timestamp)) {
            send(report("CANCELLED", intent));
            return;
        }
        // A file at the path is always whole: it is written under another name and renamed.
        if (!file.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // Without OVERWRITE, an existing target file skips the network and goes straight to
            // DOWNLOADED below.
            send(report("DOWNLOADING", intent));
            File part = new File(toPath + ".part");
            try {
                if (!download(intent, uri, part, timestamp)) {
                    part.delete();
                    send(report("CANCELLED", intent));
                    return;
                }
                // renameTo reports failure by returning false, so that is turned into an
                // IOException to share the error path.
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to rename " + part + " to " + file);
                }
            } catch (IOException e) {
                // Every failure, including a bad HTTP status or content type from download(),
                // removes the partial file and reports ERROR with the exception message.
                part.delete();
                send(report("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
                return;
            }
        }
        // Every request extra goes back, so the cache can hand AUTOPLAY and the rest on.
        send(new Intent(BROADCAST + "DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }

    /** Returns false when cancelled. */
    private boolean download(Intent intent, String uri, File part, long timestamp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Waits at most 15 s to connect and 30 s between reads; a timeout surfaces as an
            // IOException and so as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Compares only the lower-cased media type: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg" before the lookup, so the list must hold lower-case types.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            }
            // getContentLengthLong gives -1 when the server sends no length, and that -1 is passed
            // on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // lastReport starts at 0, so the first chunk always produces a PROGRESS report.
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checking before each write means a cancel stops within one 8 KiB chunk;
                    // returning here still closes both streams, and the finally block disconnects.
                    if (isCancelled(uri, timestamp)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        send(report("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
