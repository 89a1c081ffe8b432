/*
 * Passes RemoteTrackInfoTask results to Radio177045: a success shows the stream info for the item,
 * and failure codes -3 or -1 keep the returned HTML in lastBadHtml.
 */
package com.elnovan.melbourne;

final class TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	final Radio177045 radio;
	final AudioItem item;

	TrackInfoResultListener(final Radio177045 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onSuccess(final StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onFailure(final String html, final int result) {
		// Any other failure code is ignored and leaves lastBadHtml as it was.
		if (result == -3 || result == -1) {
			radio.lastBadHtml = html;
		}
	}
}
