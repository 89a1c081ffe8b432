/*
 * Handles a track-info lookup result by filling Radio177045's track-info fields from the item and
 * the TrackInfo, then closing dialog 3 and showing dialog 2.
 */
package com.elnovan.melbourne;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
	final Radio177045 radio;
	final AudioItem item;

	TrackInfoCallbackHandler(final Radio177045 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the title and description from the item and
		// artist, album and year left blank.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updateNowPlayingUi();
		radio.showDialog(2);
	}
}
