/*
 * Moves one lookup result into the Radio177069 activity's trackInfo fields and opens info dialog
 * 2. The activity and the item are captured at construction, so title and description always come
 * from the item that was looked up, while artist, album and year come from the TrackInfo when one
 * arrives.
 */
package com.elnovan.melbourne;

/**
 * Shows the track info dialog for an item, falling back to blank fields when the lookup finds
 * nothing.
 */
final class Radio177069_TrackInfoCallback implements TrackInfoCallback {
    final Radio177069 this$0;
    final AudioItem val$item;

    Radio177069_TrackInfoCallback(Radio177069 superRadio, AudioItem audioItem) {
        this.this$0 = superRadio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and any earlier info dialog dismissed before dialog 2 opens, so only
        // one stays on screen.
        this.this$0.removeDialog(3);
        this.this$0.dismissPrevTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, showing the item's own title and description with
        // empty artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path never has stream status text, so trackInfoShoutcast is emptied in both
        // branches to drop any value left over from an earlier stream lookup.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.setupPlaybackButtons();
        // Fields are filled and updateInfoFields called first so the dialog opens already showing
        // them.
        this.this$0.showDialog(2);
    }
}
