/*
 * A TrackInfoCallback that fills Radio177061's track-info fields for one AudioItem, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item. Artist, album and year
 * come from the TrackInfo, or become empty strings when it is null. The Shoutcast field is always
 * cleared.
 */
package com.elnovan.melbourne;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    TrackInfoReadyCallback(Radio177061 instance, final AudioItem currentItem) {
        radio = instance;
        item = currentItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;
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

		radio.refreshTrackInfo();

		radio.showingTrackInfo = true;

		// Loading is dismissed only after the fields are refreshed, just before dialog 2 opens.
		radio.dismissLoading();
		radio.showDialog(2);
	}

    final Radio177061 radio;
    final AudioItem item;
}
