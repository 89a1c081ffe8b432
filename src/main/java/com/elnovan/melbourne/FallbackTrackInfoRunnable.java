/*
 * Puts only the item's title and description into the activity's track info, blanks the other
 * fields, then caches this info, stops the loading indicators and shows dialog 2 in place of
 * dialog 3.
 */
package com.elnovan.melbourne;

final class FallbackTrackInfoRunnable implements Runnable {

	FallbackTrackInfoRunnable(Radio177059 player, AudioItem theItem) {
		this.activity = player;
		item = theItem;
	}

	@Override
	public final void run() {
		// Show what we have (the track title) if no other info loaded.
		activity.removeDialog(3);
		activity.stopBufferingAnim();
		activity.showAlertSpinningStop();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.cacheTrackInfo();
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Radio177059 activity;
	final AudioItem item;
}
