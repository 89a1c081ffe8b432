/*
 * Opens dialog 2 on the Radio177050 screen for a remote item that has no looked-up details.
 * Artist, album, year and Shoutcast are blank, and only the item's title and description appear.
 * The views are refreshed and showingTrackInfo is set before the dialog is shown.
 */
package com.elnovan.melbourne;

final class Radio177050_TrackInfoFallbackRunnable implements Runnable
{
	final Radio177050 radio;
	final AudioItem remote;
	
	
	Radio177050_TrackInfoFallbackRunnable(Radio177050 radio, AudioItem remote) {
		this.radio = radio;
		this.remote = remote;
	}

	
	@Override
	public final void run()
	{
		// Shows dialog 2 with only the title and description, clearing pending info before the
		// fields are set.
		radio.removeDialog(3);
		
		radio.resetTrackInfo();
		radio.clearPendingInfo();
		
		radio.trackInfoTitle = remote.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = remote.description;
    	radio.refreshTrackInfoViews();
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
		
	}
}
