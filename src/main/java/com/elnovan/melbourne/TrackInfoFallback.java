/*
 * Fills the Radio177064 track fields from the AudioItem alone, keeping its title and description
 * and blanking the rest, then closes dialog 3 and opens dialog 2.
 */
package com.elnovan.melbourne;

 final class TrackInfoFallback implements Runnable {
	final Radio177064 radio;
	final AudioItem item;

	TrackInfoFallback(Radio177064 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackState();
		radio.refreshTrackDisplay();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.updateTrackViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
