/*
 * Builds dialog 2 on a Radio177065 from the item alone. run removes dialog 3 and calls
 * hideTrackInfo and prepareTrackInfoDialog. It fills the title and description from the item and
 * blanks the rest, calls updateTrackInfoDisplay, sets showingTrackInfo and shows dialog 2.
 */
package com.elnovan.melbourne;

final class Radio177065_TrackInfoFallbackRunnable implements Runnable {
    final /* synthetic */ Radio177065 activity;
    final /* synthetic */ AudioItem item;

    Radio177065_TrackInfoFallbackRunnable(Radio177065 radio177065, AudioItem audioItem) {
        this.activity = radio177065;
        this.item = audioItem;
    }

    /**
     * Shows the item's own title and description with all lookup fields cleared, used when no
     * match data is available.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio177065.hideTrackInfo(this.activity);
        // prepareTrackInfoDialog is called before any field is set here, so it sees the trackInfo
        // fields and showingTrackInfo as they were before this run.
        Radio177065.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio177065.updateTrackInfoDisplay(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
