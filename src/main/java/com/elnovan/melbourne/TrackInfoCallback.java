/*
 * Called once per lookup, from StreamTrackInfoTask's onPostExecute.
 */
package com.elnovan.melbourne;

/**
 * Receives a file's tags on the main thread; info is null when the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
