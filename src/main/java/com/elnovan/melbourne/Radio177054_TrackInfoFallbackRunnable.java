/*
 * Fills the station's track info from the item alone: title and description are copied, artist,
 * album, year and shoutcast are blanked, then the views refresh, state is saved and dialog 2
 * shows.
 */
package com.elnovan.melbourne;

final class Radio177054_TrackInfoFallbackRunnable implements Runnable
{
	final Radio177054 radio;
	final AudioItem item;

	Radio177054_TrackInfoFallbackRunnable(Radio177054 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.saveTrackInfoState();
		radio.showDialog(2);
	}
}
