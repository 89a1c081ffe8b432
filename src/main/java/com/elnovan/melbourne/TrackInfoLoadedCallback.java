/*
 * Fills the controller's track-info fields from a looked-up TrackInfo, then shows dialog 2 after
 * dismissing dialog 3; title and description always come from the item.
 */
package com.elnovan.melbourne;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Radio177057 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio177057 maincontroller, AudioItem audioitem)
    {
        radio = maincontroller;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.hideControlsAndPlaylists();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of
        // values from an earlier track.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.displayInfoPrefix();
        radio.showingTrackInfo = true;
        radio.showControlsAndPlaylists();
        radio.showDialog(2);
    }
}
