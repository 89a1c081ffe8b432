/*
 * Listener that passes a loaded StreamInfo to showTrackInfo for its AudioItem and, on failure,
 * stores the trackArtist argument in lastBadHtml for status codes -1 and -3.
 */
package com.elnovan.melbourne;

final class TrackInfoResultListener implements ResultListener {

    final Radio177062 radio;
    final AudioItem item;

    TrackInfoResultListener(final Radio177062 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onFailed(final String trackArtist, final int httpStatusCode) {
        // Any other failure code is ignored, leaving lastBadHtml unchanged.
        switch (httpStatusCode) {
            case -1:
            case -3:
                radio.lastBadHtml = trackArtist;
                break;
        }
    }

}
