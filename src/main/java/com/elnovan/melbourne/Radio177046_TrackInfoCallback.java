/*
 * Copies track details for one playlist item into the Radio177046 activity's track fields and
 * swaps progress dialog 3 for details dialog 2. Title and description always come from the item,
 * and artist, album and year come from the received TrackInfo. The activity calls must run in this
 * order: clear the fields, assign them, setTrackFields, raise showingTrackInfo, updateDisplay,
 * then showDialog(2).
 */
package com.elnovan.melbourne;

final class Radio177046_TrackInfoCallback implements TrackInfoCallback {
	final Radio177046 radio;
	final AudioItem item;
    Radio177046_TrackInfoCallback(Radio177046 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before showing dialog 2 with the new details.
        this.radio.removeDialog(3);
        this.radio.clearCrucialFields();
        this.radio.trackTitle = this.item.title;
        // A null trackInfo gives empty strings for artist, album and year instead of reading them.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        // The shoutcast field is always cleared, because this path only fills in details for an
        // AudioItem.
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.setTrackFields();
        // The flag is raised before showDialog(2) runs.
        this.radio.showingTrackInfo = true;
        this.radio.updateDisplay();
        this.radio.showDialog(2);
    }
}
