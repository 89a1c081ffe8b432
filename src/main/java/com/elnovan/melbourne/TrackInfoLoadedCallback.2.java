/*
 * Receives a track info lookup result for one AudioItem and fills the activity's track info fields
 * from that result and the item. It then caches them, stops the indicators and shows dialog 2
 * after removing dialog 3.
 */
package com.elnovan.melbourne;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	TrackInfoLoadedCallback(Radio177059 player, AudioItem theItem) {
		this.activity = player;
		item = theItem;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.stopBufferingAnim();
		
		// Save the new data and show the track info dialog.
		activity.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year empty; the title and description always come
		// from the item.
		if ( info != null ) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.cacheTrackInfo();
		
		activity.showingTrackInfo = true; 
		activity.showAlertSpinningStop();
		activity.showDialog(2);
	}

	final Radio177059 activity;
	final AudioItem item;
}
