/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with every other track-info field cleared.
 */
package com.elnovan.melbourne;

final class TrackInfoRunnable implements Runnable {
	final Radio177045 radio;
	final AudioItem item;

	TrackInfoRunnable(final Radio177045 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		// Here the now-playing UI is refreshed before the fields are filled and before
		// showingTrackInfo becomes true, the reverse of the order in TrackInfoCallbackHandler.
		radio.updateNowPlayingUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
