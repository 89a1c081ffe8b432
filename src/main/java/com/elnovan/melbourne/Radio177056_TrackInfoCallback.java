/*
 * Presents a track info lookup result for val$item on the Radio177056 screen, where this$0 is the
 * activity. It closes dialog 3, calls access$5200, sets the trackInfo fields, calls access$5000,
 * marks showingTrackInfo, calls access$5400 and opens dialog 2. The item always supplies the title
 * and the description.
 */
package com.elnovan.melbourne;

final class Radio177056_TrackInfoCallback implements TrackInfoCallback {

	final Radio177056 this$0;
	final AudioItem val$item;

	Radio177056_TrackInfoCallback(Radio177056 radio, AudioItem item)	{
		this$0 = radio;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)	{	
		// Dialog 3 is removed before dialog 2 is shown so the two never appear together.
		this$0.removeDialog(3);
		Radio177056.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null trackinfo clears artist, album and year to empty strings, so values from an
		// earlier track never carry over.
		if(trackinfo != null)	{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this item.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio177056.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio177056.access$5400(this$0);
		this$0.showDialog(2);
	}
}
