/*
 * Swaps dialog 3 for dialog 2 on the radio, filling its track fields with only the item's title
 * and description and blanking the rest.
 */
package com.elnovan.melbourne;

final class Radio177052_TrackInfoFallbackRunnable implements Runnable {

	final Radio177052 radio;
	final AudioItem item;

	Radio177052_TrackInfoFallbackRunnable(Radio177052 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// Runs after every field is set, so the views show this item's values rather than stale
		// ones.
		radio.refreshTrackViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackDialog();
		radio.showDialog(2);
	}
	
}
