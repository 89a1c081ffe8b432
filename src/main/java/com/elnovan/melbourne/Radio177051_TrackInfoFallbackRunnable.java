/*
 * Shows dialog 2 on the Radio177051 screen for an item whose details were not looked up. The steps
 * run in this order: removeDialog(3), access$5200, access$5400, the field assignments,
 * access$5000, showingTrackInfo = true and showDialog(2). The dialog therefore opens only after
 * every field has been written.
 */
package com.elnovan.melbourne;

/**
 * This is the fallback used when no track lookup is made. It fills only the title and description
 * from the item and leaves the other fields blank.
 */
final class Radio177051_TrackInfoFallbackRunnable implements Runnable {

    final Radio177051 radio;
    final AudioItem item;

    Radio177051_TrackInfoFallbackRunnable(Radio177051 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio177051.access$5200(radio);
        // Here access$5400 runs before the fields are set, while the callback in Radio177051_TrackInfoCallback
        // runs it after them.
        Radio177051.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio177051.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
