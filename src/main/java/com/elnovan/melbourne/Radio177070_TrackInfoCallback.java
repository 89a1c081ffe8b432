/*
 * Takes the result of a track-info lookup for one audio item and copies it, with the item's own
 * title and description, into the radio's track-info fields, then refreshes the display, updates
 * the play/pause buttons and opens dialog 2.
 */
package com.elnovan.melbourne;

final class Radio177070_TrackInfoCallback implements TrackInfoCallback {

    final Radio177070 radio;
    /**
     * The item whose title and description are shown, whatever the lookup returns.
     */
    final AudioItem item;

    Radio177070_TrackInfoCallback(Radio177070 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 shows the result.
        radio.removeDialog(3);
        Radio177070.resetTrackInfo(radio);

        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This is cleared on every result, null or not.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The fields must be filled before the refresh, and showingTrackInfo set before the
        // buttons are updated.
        Radio177070.refreshTrackInfoDisplay(radio);
        radio.showingTrackInfo = true;
        Radio177070.updatePlayPauseButtons(radio);
        radio.showDialog(2);
    }
}
