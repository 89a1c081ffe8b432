/*
 * Listener handed to a media load for one AudioItem on the Radio177051 screen. onLoaded forwards
 * the result and the captured item through access$3100. onError keeps the URL in lastBadHtml for
 * two specific status codes and drops every other status.
 */
package com.elnovan.melbourne;

final class Radio177051_TrackInfoResultListener implements MediaCallbacks.LoadListener {

    final Radio177051 radio;
    final AudioItem item;

    Radio177051_TrackInfoResultListener(Radio177051 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult info) {
        // A successful load is passed back to the activity together with the item that was
        // requested.
        Radio177051.access$3100(radio, item, info);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // only these failure codes remember the address
        if (statusCode == -3 || statusCode == -1) {
            radio.lastBadHtml = url;
        }
    }
}
