/*
 * Callback that closes dialog 3 when a TrackInfo lookup finishes, fills the track-info fields of
 * the Radio177062 and shows dialog 2. Title and description always come from the AudioItem;
 * artist, album and year come from the TrackInfo, and shoutcast is always blank.
 */
package com.elnovan.melbourne;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio177062 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(final Radio177062 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;

        // A null result still shows the dialog, only with artist, album and year left empty.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDisplay();
        radio.showDialog(2);
    }

}
