/*
 * Callback that fills the activity's track fields from an AudioItem plus optional TrackInfo, then
 * shows dialog 2. It removes dialog 3, saves state, takes the title and description from the item
 * and the artist, album and year from the track info, and refreshes the display.
 */
package com.elnovan.melbourne;

// TrackInfoCallback implementation
final class TrackInfoHandler implements TrackInfoCallback {

    // References to package classes
    final Radio177055 radio;
    final AudioItem mAudioItem;

    TrackInfoHandler(Radio177055 visitor, AudioItem audioitem) {
        super();
        radio = visitor;
        mAudioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.saveState();
        // Recorded track info assignments
        radio.trackTitle = mAudioItem.title;
        // A null trackinfo leaves the artist, album and year empty rather than keeping stale
        // values.
        if(trackinfo != null) {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = mAudioItem.description;
        radio.updateTrackInfo();

        // Display track information dialog
        radio.showingTrackInfo = true;
        radio.propagateDialog();
        radio.showDialog(2);
    }
}
