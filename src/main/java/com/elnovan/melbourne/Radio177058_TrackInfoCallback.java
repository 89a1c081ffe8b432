/*
 * Fills the owner's track-info fields from a TrackInfo result plus the item's title and
 * description, then marks track info as showing and shows dialog 2 after removing dialog 3.
 */
package com.elnovan.melbourne;

final class Radio177058_TrackInfoCallback implements TrackInfoCallback {

    Radio177058_TrackInfoCallback(Radio177058 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }
    // Info
    @Override
    public final void onTrackInfo(TrackInfo mInfo) {
        owner.removeDialog(3);
        Radio177058.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // A null result does not fail. It blanks artist, album and year, just as the shoutcast
        // field is always blanked.
        if (mInfo != null) {
            owner.trackInfoArtist = mInfo.artist;
            owner.trackInfoAlbum = mInfo.album;
            owner.trackInfoYear = mInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio177058.access$5000(owner);
        owner.showingTrackInfo = true;
        // Here access$5400 runs after the fields and the flag are set, just before the dialog is
        // shown.
        Radio177058.access$5400(owner);
        owner.showDialog(2);
    }
    final Radio177058 owner;
    final AudioItem item;
}
