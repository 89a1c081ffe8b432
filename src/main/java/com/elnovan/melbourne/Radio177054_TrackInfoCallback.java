/*
 * Shows a fetched track info result for one AudioItem on the Radio177054 screen. clearTrackInfo
 * runs first. The title and description then come from the item, and artist, album and year come
 * from the result, or are blank when the result is null. The views are refreshed and the state
 * saved before dialog 2 opens.
 */
package com.elnovan.melbourne;

final class Radio177054_TrackInfoCallback implements TrackInfoCallback
{
	final Radio177054 radio;
	final AudioItem item;

	Radio177054_TrackInfoCallback(Radio177054 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dismisses dialog 3 before filling and showing dialog 2 with the fetched details.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;

		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		// State is saved after the fields are filled so a restore brings back this track's info.
		radio.saveTrackInfoState();
		radio.showDialog(2);
	}
}
