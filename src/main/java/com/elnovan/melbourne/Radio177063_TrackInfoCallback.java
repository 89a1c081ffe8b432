/*
 * Completes a track-info lookup for one AudioItem on a Radio177063. It removes dialog 3 and calls
 * access$5200. It fills the trackInfo fields from the item and the optional result, then calls
 * access$5000. It sets showingTrackInfo, calls access$5400 and finally shows dialog 2.
 */
package com.elnovan.melbourne;

final class Radio177063_TrackInfoCallback implements TrackInfoCallback {
    final Radio177063 owner;
    final AudioItem item;

    Radio177063_TrackInfoCallback(Radio177063 radio177063, AudioItem audioItem) {
        owner = radio177063;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown. When the lookup returns no result, the
        // artist, album and year fields are blanked so that values from an earlier track are not
        // shown.
        owner.removeDialog(3);
        Radio177063.access$5200(owner);
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches, and the description, like the title,
        // always comes from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio177063.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio177063.access$5400(owner);
        owner.showDialog(2);
    }
}
