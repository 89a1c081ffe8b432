/*
 * Handles a finished track info lookup for one AudioItem on the Radio177050 screen. It fills the
 * screen's track info fields from the lookup result and from the item, refreshes the views, marks
 * the dialog as showing and opens dialog 2. The item itself always supplies the title and
 * description, whatever the lookup returned.
 */
package com.elnovan.melbourne;

final class Radio177050_TrackInfoCallback implements TrackInfoCallback
{
	final Radio177050 radio;
	final AudioItem remote;
	
	
	Radio177050_TrackInfoCallback(Radio177050 radio, AudioItem remote) {
		this.radio = radio;
		this.remote = remote;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		
		// Closes dialog 3, then fills the track info fields; a null info leaves artist, album and
		// year empty, and dialog 2 is shown only after the views are refreshed.
		radio.removeDialog(3);
		
		radio.resetTrackInfo();
		
		radio.trackInfoTitle = remote.title;
    	if (info != null)
    	{
    		radio.trackInfoArtist = info.artist;
    		radio.trackInfoAlbum = info.album;
    		radio.trackInfoYear = info.year;
    	} else
    	{
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
    	// The Shoutcast field is blanked on this path in every case, because a TrackInfo result
    	// carries no Shoutcast text.
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = remote.description;
    	radio.refreshTrackInfoViews();
    	radio.showingTrackInfo = true;
    	radio.clearPendingInfo();
    	radio.showDialog(2);
        
	}
}
