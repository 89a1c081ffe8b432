/*
 * Listener given to StreamInfoFetcher for one AudioItem. A result is passed to
 * Radio177061.showTrackInfo with that item. For status codes -3 or -1 the result string is kept in
 * lastBadHtml; other codes are ignored.
 */
package com.elnovan.melbourne;

final class TrackLoadResultListener implements StreamInfoFetcher.ResultListener {

    TrackLoadResultListener(Radio177061 instance, AudioItem currentItem) {
        radio = instance;
        item = currentItem;
    }

	@Override
	public final void onResult(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onStatus(final String resultStr, final int rc) {
		if (rc == -3 || rc == -1) {
			radio.lastBadHtml = resultStr;
		}
	}

    final Radio177061 radio;
    final AudioItem item;
}
