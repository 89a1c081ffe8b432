/*
 * Shows dialog 2 of Radio177044 with only what the AudioItem itself carries. Progress dialog 3 is
 * removed, the title and description come from the item, and artist, album, year and Shoutcast are
 * emptied.
 */
package com.elnovan.melbourne;

final class Radio177044_TrackInfoFallbackRunnable
        implements Runnable
{
    Radio177044_TrackInfoFallbackRunnable(Radio177044 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.saveListScroll();
        radio.updateNowPlayingUi();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateNowPlayingUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio177044 radio;
    final AudioItem item;
}
