/*
 * Takes the result of a track info lookup for one AudioItem and presents it on the Radio177051
 * screen. It closes dialog 3 and calls access$5200, then fills the trackInfo fields from the
 * result and the item. After that it calls access$5000, sets showingTrackInfo, calls access$5400
 * and finally opens dialog 2.
 */
package com.elnovan.melbourne;

final class Radio177051_TrackInfoCallback implements TrackInfoCallback {

    final Radio177051 radio;
    final AudioItem item;

    Radio177051_TrackInfoCallback(Radio177051 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 shows the details.
        radio.removeDialog(3);
        Radio177051.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing the item's own title and description with
        // the other fields blank.
        if (null != trackInfo) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, so stale text from an earlier stream is never
        // shown.
        radio.trackInfoShoutcast = "";
        // The description always comes from the item, whether or not a result arrived.
        radio.trackInfoDescription = item.description;
        Radio177051.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio177051.access$5400(radio);
        radio.showDialog(2);
    }
}
