/*
 * Callback that fills the owner's track-info fields from the item's title and description plus the
 * TrackInfo's artist, album and year, then removes dialog 3 and shows dialog 2.
 */
package com.elnovan.melbourne;

final class TrackInfoReceiver implements TrackInfoCallback {
	TrackInfoReceiver(Radio177068 radio177068, AudioItem audioItem) {
		owner = radio177068;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	owner.removeDialog(3);
    	owner.resetTrackInfo();
    	owner.trackInfoTitle = item.title;
 	   	// A null trackInfo still leads to dialog 2, with artist, album and year left empty.
 	   	if (trackInfo != null) {
 	   		owner.trackInfoArtist = trackInfo.artist;
 	   		owner.trackInfoAlbum = trackInfo.album;
 	   		owner.trackInfoYear = trackInfo.year;
 	   	} else {
 	   		owner.trackInfoArtist = "";
 	   		owner.trackInfoAlbum = "";
 	   		owner.trackInfoYear = "";
 	   	}
 	   	owner.trackInfoShoutcast = "";
 	   	owner.trackInfoDescription = item.description;
 	   	owner.updateTrackInfoText();
 	   	owner.showingTrackInfo = true;
 	   	owner.refreshTrackInfoState();
 	   	owner.showDialog(2);
	}
	final Radio177068 owner;
	final AudioItem item;
}
