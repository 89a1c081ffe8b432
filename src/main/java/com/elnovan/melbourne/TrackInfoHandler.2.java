/*
 * Callback that shows a TrackInfo lookup result: it closes dialog 3, takes title and description
 * from the AudioItem and artist, album and year from the result, then pushes them to the views and
 * opens dialog 2.
 */
package com.elnovan.melbourne;

final class TrackInfoHandler implements TrackInfoCallback {
	final Radio177064 radio;
	final AudioItem item;

	TrackInfoHandler(Radio177064 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		radio.removeDialog(3);
		radio.resetTrackState();
		radio.trackTitle = item.title;
		// A null result is shown as empty artist, album and year rather than failing.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateTrackViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackDisplay();
		radio.showDialog(2);
	}
}
