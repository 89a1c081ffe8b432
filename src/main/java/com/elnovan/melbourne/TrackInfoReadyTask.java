/*
 * Shows track info using only the AudioItem. It closes the loading dialog and takes the title and
 * description from the item. Artist, album, year and Shoutcast are left blank, and then the track
 * info dialog opens.
 */
package com.elnovan.melbourne;

final class TrackInfoReadyTask implements Runnable {
    final Radio177049 outer;
    final AudioItem item;
    TrackInfoReadyTask(Radio177049 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the loading dialog, dialog 2 the track info dialog.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        
        outer.prepareTrackInfoDialog();
        
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
