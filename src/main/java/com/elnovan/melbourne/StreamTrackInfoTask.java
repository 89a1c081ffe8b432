/*
 * One lookup per execute: the retriever is opened, read into a TrackInfo and released on the
 * worker thread. onPostExecute then hands the result, or null after any failure, to the callback.
 */
package com.elnovan.melbourne;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, given by its path or URL, and hands them to the callback on the main
 * thread.
 */
final class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // On older Android versions the one-argument form opens local files only.
            if (params[0].startsWith("http")) {
                retriever.setDataSource(params[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(params[0]);
            }
            // The tags are copied out before release runs in finally, so the TrackInfo outlives
            // the retriever.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
