/*
 * Turns a TrackLookupListener result for one AudioItem into the track-info dialog on a
 * Radio177065. onTrackFound closes dialog 3 and calls hideTrackInfo. It fills the trackInfo fields
 * from the item and the optional TrackMatch, then refreshes them with updateTrackInfoDisplay. It
 * sets showingTrackInfo, calls prepareTrackInfoDialog and shows dialog 2.
 */
package com.elnovan.melbourne;

final class Radio177065_TrackInfoCallback implements TrackLookupListener {
    final /* synthetic */ Radio177065 activity;
    final /* synthetic */ AudioItem item;

    Radio177065_TrackInfoCallback(Radio177065 radio177065, AudioItem audioItem) {
        this.activity = radio177065;
        this.item = audioItem;
    }

    /**
     * Fills the track info fields and shows dialog 2 in place of dialog 3, whether or not a match
     * was found.
     */
    @Override
    public final void onTrackFound(TrackMatch track) {
        this.activity.removeDialog(3);
        Radio177065.hideTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null track still leads to dialog 2. Artist, album and year become empty strings, while
        // title and description still come from the item.
        if (track != null) {
            this.activity.trackInfoArtist = track.artist;
            this.activity.trackInfoAlbum = track.album;
            this.activity.trackInfoYear = track.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // trackInfoShoutcast is cleared on both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio177065.updateTrackInfoDisplay(this.activity);
        this.activity.showingTrackInfo = true;
        // Unlike the Runnable fallback, this prepares the dialog after the fields are filled in.
        Radio177065.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
