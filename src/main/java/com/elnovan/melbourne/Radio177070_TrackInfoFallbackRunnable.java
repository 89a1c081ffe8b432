/*
 * Fills the track-info fields from the playlist item itself when its tags could not be read, then
 * opens dialog 2 with them.
 */
package com.elnovan.melbourne;

final class Radio177070_TrackInfoFallbackRunnable implements Runnable {

    final Radio177070 radio;
    final AudioItem item;

    Radio177070_TrackInfoFallbackRunnable(Radio177070 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo, except the buttons are updated before showingTrackInfo
        // is set.
        radio.removeDialog(3);
        Radio177070.resetTrackInfo(radio);
        Radio177070.updatePlayPauseButtons(radio);
        radio.trackInfoTitle = item.title;
        // The remaining fields are blanked so nothing from an earlier lookup shows in this dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio177070.refreshTrackInfoDisplay(radio);
        radio.showingTrackInfo = true;
        // Opened last, once every field it may read has been set.
        radio.showDialog(2);
    }
}
