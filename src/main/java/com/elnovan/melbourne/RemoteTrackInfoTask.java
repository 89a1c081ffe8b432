/*
 * Does one status lookup per execute. doInBackground fetches and parses the page on the worker
 * thread, calling the listener's onError at the step that fails. onPostExecute then delivers the
 * StreamInfo, which is the shared empty one after a failure. Each lookup therefore reports at most
 * one error.
 */
package com.elnovan.melbourne;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTcast status page 7.html next to a live stream's address and reads its line:
 * current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, StreamInfo> {

    /** onError comes on the worker thread, before onResult; onResult always comes. */
    interface ResultListener {
        void onResult(StreamInfo info);

        /** Codes -1 (no status line) and -3 (error page): the page came but can't be used; -2: no answer. */
        void onError(String uri, int code);
    }

    private final ResultListener listener;

    RemoteTrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        String uri = params[0];
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
            try {
                // Ten seconds each; a timeout is an IOException, so a silent server ends as code
                // -2.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // SHOUTcast servers send the stream instead of the page unless the client is a browser.
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError(uri, -3);
                    return StreamInfo.empty();
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        page.write(buf, 0, n);
                    }
                }
                // Tags are stripped and the rest is split into at most seven fields, so commas
                // stay in the song title: 12,1,40,100,9,128,A, B gives the title A, B.
                String[] f = new String(page.toByteArray(), StandardCharsets.UTF_8)
                        .replaceAll("<[^>]*>", "").trim().split(",", 7);
                try {
                    // Fewer than seven fields, or a count that is not an integer, is caught below
                    // as code -1.
                    return new StreamInfo(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                            Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
                            Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()), f[6]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    listener.onError(uri, -1);
                    return StreamInfo.empty();
                }
            } finally {
                // Runs on every path, including the early returns and an IOException headed for
                // the outer catch.
                conn.disconnect();
            }
        } catch (IOException e) {
            listener.onError(uri, -2);
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onResult(info);
    }
}
