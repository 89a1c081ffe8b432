/*
 * Shows dialog 2 for an item without any lookup data. Dialog 3 is removed, restoreRepeatSettings
 * and saveRepeatSettings are called back to back, and the trackInfo fields are filled from the
 * item alone.
 */
package com.elnovan.melbourne;

/**
 * Fallback that shows dialog 2 with only the item's own title and description, all looked-up
 * fields left blank.
 */
final class Radio177060_TrackInfoFallbackRunnable implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.restoreRepeatSettings();
        // Unlike the callback path, this saves before showingTrackInfo becomes true.
        owner.saveRepeatSettings();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        // showingTrackInfo is set only after updateTrackInfo, the same order the callback uses, so
        // updateTrackInfo still runs with the earlier flag value.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio177060 owner;
    final AudioItem item;

    Radio177060_TrackInfoFallbackRunnable(Radio177060 radio177060, AudioItem audioitem) {
        owner = radio177060;
        item = audioitem;
    }
}
