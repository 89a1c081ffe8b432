/*
 * Runnable for when no track info is available: it closes dialog 3, fills the track-info fields
 * from the AudioItem alone, with artist, album, year and shoutcast blanked, then marks track info
 * as shown and opens dialog 2.
 */
package com.elnovan.melbourne;

final class TrackInfoFallbackTask implements Runnable {

    final Radio177062 radio;
    final AudioItem item;

    TrackInfoFallbackTask(final Radio177062 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.clearTrackInfoState();
        // Here prepareTrackInfoDisplay runs before the fields are filled, whereas
        // TrackInfoLoadedCallback calls it after refreshTrackInfoViews.
        radio.prepareTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
