/*
 * Passes a remote lookup result for one AudioItem to showTrackInfo. On error it stores the
 * returned HTML only for two codes.
 */
package com.elnovan.melbourne;

final class TrackLoadListener implements RemoteTrackInfoTask.ResultListener {
    final Radio177049 outer;
    final AudioItem item;
    TrackLoadListener(Radio177049 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int exception) {
        // Other codes are ignored and nothing is shown.
        if (exception == -3 ||
                exception == -1) {
            outer.lastBadHtml = html;
        }
    }
}
