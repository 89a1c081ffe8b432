/*
 * Fallback run for a Radio177069 item that yielded no lookup data. It holds the activity and the
 * item from construction and writes every trackInfo field before dialog 2 is shown, so the dialog
 * never shows values from an earlier item.
 */
package com.elnovan.melbourne;

/**
 * Shows the info dialog with only the item's title and description, all lookup fields left blank.
 */
final class Radio177069_TrackInfoFallbackRunnable implements Runnable {
    final Radio177069 this$0;
    final AudioItem val$item;

    Radio177069_TrackInfoFallbackRunnable(Radio177069 superRadio, AudioItem audioItem) {
        this.this$0 = superRadio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissPrevTrackInfoDialog();
        // Runs before the flag is set, unlike the callback version, so the buttons are laid out
        // with the old showingTrackInfo value.
        this.this$0.setupPlaybackButtons();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // updateInfoFields runs only after all six fields are written, so it reads this item's
        // values.
        this.this$0.updateInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
