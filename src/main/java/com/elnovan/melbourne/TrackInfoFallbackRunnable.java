/*
 * A Runnable that shows track info using only the playlist's own metadata for one AudioItem. It
 * closes dialog 3, resets the fields and dismisses loading. It then sets title and description
 * from the item, leaves the other fields empty, refreshes the view and opens dialog 2.
 */
package com.elnovan.melbourne;

final class TrackInfoFallbackRunnable implements Runnable {
    TrackInfoFallbackRunnable(Radio177061 instance, AudioItem currentItem) {
        radio = instance;
        item = currentItem;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.resetTrackInfo();

        radio.dismissLoading();

        // prefill with basic metadata from playlist
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfo();

		// Set before showDialog so the flag is already true when dialog 2 is created.
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

    final Radio177061 radio;
    final AudioItem item;
}
