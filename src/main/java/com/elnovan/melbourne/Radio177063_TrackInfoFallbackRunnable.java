/*
 * Shows dialog 2 on a Radio177063 for one item, filling the trackInfo fields only from that item.
 * The item and activity are fixed at construction.
 */
package com.elnovan.melbourne;

final class Radio177063_TrackInfoFallbackRunnable implements Runnable {
    final Radio177063 owner;
    final AudioItem item;

    Radio177063_TrackInfoFallbackRunnable(Radio177063 radio177063, AudioItem audioItem) {
        owner = radio177063;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This is the fallback used when no track info lookup result is available. It shows only
        // the item's own title and description, with every looked-up field cleared.
        owner.removeDialog(3);
        Radio177063.access$5200(owner);
        // access$5400 runs here before the fields are filled and before showingTrackInfo is set,
        // whereas the callback calls it after both.
        Radio177063.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio177063.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
