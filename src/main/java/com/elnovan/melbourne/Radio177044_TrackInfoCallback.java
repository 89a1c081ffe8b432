/*
 * Takes the result of a track-info lookup for one AudioItem and shows it in dialog 2 of the
 * Radio177044 activity. The title and description always come from the item. Artist, album and
 * year come from the lookup, or become empty strings when the lookup returned null. The Shoutcast
 * text is always emptied, and the now-playing UI is refreshed before the dialog opens.
 */
package com.elnovan.melbourne;

final class Radio177044_TrackInfoCallback
        implements TrackInfoCallback
{
    Radio177044_TrackInfoCallback(Radio177044 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so only the track-info dialog remains
        // visible.
        radio.removeDialog(3);
        radio.saveListScroll();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateNowPlayingUi();
        radio.showingTrackInfo = true;
        // showingTrackInfo is set before updateNowPlayingUi runs, so the refreshed player reflects the
        // track-info state.
        radio.updateNowPlayingUi();
        radio.showDialog(2);
    }

    final Radio177044 radio;
    final AudioItem item;
}
