/*
 * Fills the Radio177052 screen's track fields from a loaded TrackInfo and from the requested
 * AudioItem, then refreshes the track views and opens dialog 2. The steps run in this order:
 * removeDialog(3), resetTrackInfo, the field assignments, refreshTrackViews, showingTrackInfo,
 * prepareTrackDialog and showDialog(2). The title, the description and the blank Shoutcast value
 * are set the same way whether or not info arrived.
 */
package com.elnovan.melbourne;

/**
 * 
 * Callback for remote track info retrieval results.
 * 
 */
final class Radio177052_TrackInfoCallback implements TrackInfoCallback {

	final Radio177052 radio;
	final AudioItem item;

	Radio177052_TrackInfoCallback(Radio177052 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Shows the track dialog with the loaded track info, or with empty
	 * fields if none was loaded.
	 * @param trackInfo the loaded track info, may be null
	 */
	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens with the new info.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackTitle = item.title;
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			// Fields are cleared to empty strings rather than left holding values from an earlier
			// track.
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackViews();
		radio.showingTrackInfo = true;
		// The dialog is prepared after the fields are set so it shows this item's values.
		radio.prepareTrackDialog();
		radio.showDialog(2);
	}
	
}
