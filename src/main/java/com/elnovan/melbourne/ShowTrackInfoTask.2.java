/*
 * Runnable that fills the owner's track-info fields from the audio item's title and description
 * alone, blanking artist, album, year and shoutcast, then rebuilds the text and swaps dialog 3 for
 * dialog 2.
 */
package com.elnovan.melbourne;

final class ShowTrackInfoTask implements Runnable {
	ShowTrackInfoTask(Radio177068 radio177068, AudioItem audioitem) {
		owner = radio177068;
		item = audioitem;
	}
	@Override
	public final void run() {
    	owner.removeDialog(3);
    	owner.resetTrackInfo();
    	owner.refreshTrackInfoState();
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.updateTrackInfoText();
    	// Set before showDialog(2) is called.
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
	}
	final Radio177068 owner;
	final AudioItem item;
}
