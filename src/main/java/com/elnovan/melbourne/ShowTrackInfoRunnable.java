/*
 * Shows the track-info dialog for an item using only its own title and description, with artist,
 * album, year and shoutcast left blank, after dismissing dialog 3.
 */
package com.elnovan.melbourne;

final class ShowTrackInfoRunnable
    implements Runnable
{

    final Radio177057 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio177057 maincontroller, AudioItem audioitem)
    {
        radio = maincontroller;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.hideControlsAndPlaylists();
        radio.showControlsAndPlaylists();
        radio.trackInfoTitle = item.title;
        // These fields are blanked so values from a previously shown track are not displayed.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.displayInfoPrefix();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
