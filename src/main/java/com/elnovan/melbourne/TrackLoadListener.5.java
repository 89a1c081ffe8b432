/*
 * Forwards stream info for one track to the owning activity to show, and on error code -3 or -1
 * keeps the message in the activity's lastBadHtml field; other codes are ignored.
 */
package com.elnovan.melbourne;

/**
 * Receives the stream info looked up for a track.
 */
final class TrackLoadListener implements StreamInfoFetcher.ResultListener {
	final Radio177071 owner;
	final AudioItem item;

	TrackLoadListener(Radio177071 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = message;
		}
	}
}
