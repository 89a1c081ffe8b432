/*
 * Applies a finished lookup for one AudioItem to a Radio177066. Here first holds the activity and
 * second holds the item, both fixed at construction. onTrackInfo removes dialog 3, calls
 * access$5200 and fills the trackInfo fields from the item and the optional TrackInfo. It then
 * calls access$5000, sets showingTrackInfo, and calls access$5400 before showDialog(2).
 */
package com.elnovan.melbourne;

final class Radio177066_TrackInfoCallback implements TrackInfoCallback
{
    Radio177066_TrackInfoCallback(Radio177066 radio, AudioItem audioitem)
    {
        this.first = radio;
        this.second = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dismisses dialog 3, then fills the track info fields before showing dialog 2.
        this.first.removeDialog(3);
        Radio177066.access$5200(this.first);
        this.first.trackInfoTitle = this.second.title;
        // A null result still shows the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackinfo != null)
        {
            this.first.trackInfoArtist = trackinfo.artist;
            this.first.trackInfoAlbum = trackinfo.album;
            this.first.trackInfoYear = trackinfo.year;
			// The Shoutcast field is always cleared here, even when track info is available.
			this.first.trackInfoShoutcast = "";
        }
        else
        {
            this.first.trackInfoArtist = "";
            this.first.trackInfoAlbum = "";
            this.first.trackInfoYear = "";
			this.first.trackInfoShoutcast = "";
        }
        this.first.trackInfoDescription = this.second.description;
        Radio177066.access$5000(this.first);
        // showingTrackInfo is set after access$5000 but before access$5400, so only access$5400
        // runs with the flag already true.
        this.first.showingTrackInfo = true;
        Radio177066.access$5400(this.first);
        this.first.showDialog(2);
    }

    final Radio177066 first;
    final AudioItem second;
}
