/*
 * Shows dialog 2 on a Radio177066 for an item with no lookup data. It calls access$5200 and
 * access$5400 back to back before any field is filled.
 */
package com.elnovan.melbourne;

/**
 * Fallback that shows the track info dialog with only the item's title and description and every
 * other field empty.
 */
final class Radio177066_TrackInfoFallbackRunnable implements Runnable
{
    Radio177066_TrackInfoFallbackRunnable(Radio177066 radio, AudioItem audioitem)
    {
        this.first = radio;
        this.second = audioitem;
    }


    @Override
    public final void run()
    {
        this.first.removeDialog(3);
        Radio177066.access$5200(this.first);
        // access$5400 runs before the fields are filled and before showingTrackInfo is true, the
        // reverse of the order in the callback.
        Radio177066.access$5400(this.first);
        this.first.trackInfoTitle = this.second.title;
        this.first.trackInfoArtist = "";
        this.first.trackInfoAlbum = "";
        this.first.trackInfoYear = "";
		this.first.trackInfoShoutcast = "";
        this.first.trackInfoDescription = this.second.description;
        Radio177066.access$5000(this.first);
        // showingTrackInfo is set after access$5000 and just before dialog 2 is shown.
        this.first.showingTrackInfo = true;
        this.first.showDialog(2);
    }

    final Radio177066 first;
    final AudioItem second;
}
