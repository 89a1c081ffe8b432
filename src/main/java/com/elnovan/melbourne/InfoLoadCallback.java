package com.elnovan.melbourne;

/**
 * Fills in the radio's track fields once the track info has been loaded
 * and shows the track info dialog.
 */

final class InfoLoadCallback implements TrackInfoCallback {
	final Radio177053 radio;
	final AudioItem item;

	InfoLoadCallback(Radio177053 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
public final void onTrackInfo(TrackInfo trackInfo) {
		
		// show the track info dialog
		
		radio.removeDialog(3);
		
		// Fields are cleared first so no values from the previous track remain when trackInfo is
		// null.
		radio.clearCrucialFields();
		
		radio.trackTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else {
			// When no info was loaded, empty strings are used instead of null, so the display
			// shows blank fields.
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		radio.setTrackFields();
		
		radio.showingTrackInfo = true;
		
		radio.updateDisplay();
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
		radio.showDialog(2);
	}

}
