/*
 * Runnable that closes dialog 3, clears the radio's fields and redraws, then fills the track
 * fields from the item alone and opens dialog 2.
 */
package com.elnovan.melbourne;

final class TrackInfoRefresher implements Runnable {
		final Radio177053 radio;
		final AudioItem item;

		TrackInfoRefresher(Radio177053 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
	
	@Override
	public final void run() {
		
		// show the track info dialog with only the item's title and description
		
		radio.removeDialog(3);
		
		radio.clearCrucialFields();
		radio.updateDisplay();

		radio.trackTitle = item.title;
		// With no loaded track info, artist, album, year and shoutcast are set to empty strings
		// before setTrackFields reads them.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		
		radio.trackDescription = item.description;
		
		radio.setTrackFields();
		
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}

}
