/*
 * Receives the outcome of a RemoteTrackInfoTask for one AudioItem. A loaded StreamInfo is passed
 * with the item to owner.showTrackInfo. An error only records its HTML in owner.lastBadHtml, and
 * only for some codes.
 */
package com.elnovan.melbourne;

/**
 * Listener for a remote track-info lookup on behalf of owner.
 */
final class Radio177060_TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {

    @Override
    public final void onItemLoaded(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onItemError(String html, int error) {

        // The HTML is kept only for error codes -3 and -1. Other errors are ignored.
        if ((error == -3) || (error == -1))
            owner.lastBadHtml = html;
    }

    final Radio177060 owner;
    final AudioItem item;

    Radio177060_TrackInfoResultListener(Radio177060 radio177060, AudioItem audioitem) {
        owner = radio177060;
        item = audioitem;
    }
}
