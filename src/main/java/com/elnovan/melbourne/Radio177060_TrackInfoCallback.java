/*
 * Handles a finished track-info lookup for one AudioItem. It closes dialog 3 and calls owner's
 * restoreRepeatSettings. It then copies the item's title and description, plus any looked-up
 * artist, album and year, into owner's trackInfo fields, and refreshes them with updateTrackInfo.
 * Finally it sets showingTrackInfo, calls saveRepeatSettings and shows dialog 2. The owner and
 * item are fixed at construction, so each instance serves exactly one lookup result.
 */
package com.elnovan.melbourne;

/**
 * Fills the track-info fields from the lookup result and then swaps dialog 3 for dialog 2.
 */
final class Radio177060_TrackInfoCallback implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.restoreRepeatSettings();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, but the title and description still come
        // from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // trackInfoShoutcast is cleared on both branches, so whatever an earlier display left
        // there is never shown again.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        // Repeat settings are saved only after showingTrackInfo is set, so the saved state
        // includes the open info view.
        owner.saveRepeatSettings();
        owner.showDialog(2);
    }

    final Radio177060 owner;
    final AudioItem item;

    Radio177060_TrackInfoCallback(Radio177060 radio177060, AudioItem audioitem) {
        owner = radio177060;
        item = audioitem;
    }
}
