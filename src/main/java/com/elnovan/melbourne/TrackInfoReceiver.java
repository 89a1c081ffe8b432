/*
 * Callback that fills the track info dialog from a fetched TrackInfo. Title and description come
 * from the AudioItem, and artist, album and year come from the result.
 */
package com.elnovan.melbourne;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Radio177049 outer;
    final AudioItem item;
    TrackInfoReceiver(Radio177049 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the loading dialog, dialog 2 the track info dialog.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.updateTrackInfoViews();
        
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
