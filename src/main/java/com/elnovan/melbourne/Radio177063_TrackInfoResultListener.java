/*
 * Passes a StreamInfoFetcher result for one AudioItem back to its Radio177063. onStreamInfo hands
 * the owner, item and result to access$3100, and onResponse may record the HTML.
 */
package com.elnovan.melbourne;

final class Radio177063_TrackInfoResultListener implements StreamInfoFetcher.ResultListener {
    final Radio177063 owner;
    final AudioItem item;

    Radio177063_TrackInfoResultListener(Radio177063 radio177063, AudioItem audioItem) {
        owner = radio177063;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The item captured at construction is passed along, which ties the result to the item
        // that started this fetch.
        Radio177063.access$3100(owner, item, result);
    }

    @Override
    public final void onResponse(String html, int httpResponse) {
        // The HTML is kept only for the response codes -3 and -1. All other codes are ignored.
        if (httpResponse == -3
                || httpResponse == -1) {
            owner.lastBadHtml = html;
        }
    }
}
