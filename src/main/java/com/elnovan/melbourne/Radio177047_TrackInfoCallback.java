/*
 * Receives tag-reading results for one playlist item of a Radio177047 activity. It closes dialog
 * 3, then resets the fields through the activity's access$5200 helper. Next it writes the
 * trackInfo fields: title and description always come from the item, and artist, album and year
 * come from trackInfo or are blank. It calls access$5000 once all fields are set. Finally it
 * raises trackInfoShoutcast's neighbour flag trackInfoShowing, calls access$5400 and shows dialog
 * 2.
 */
package com.elnovan.melbourne;

final class Radio177047_TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Radio177047 this$0;
    /**
     * The item whose title and description are copied, whatever trackInfo holds.
     */
    final /* synthetic */ AudioItem val$playlistItem;
    
    Radio177047_TrackInfoCallback(final Radio177047 this$0, final AudioItem val$playlistItem) {
        this.this$0 = this$0;
        this.val$playlistItem = val$playlistItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 is shown, so both are never visible together.
        this.this$0.removeDialog(3);
        Radio177047.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$playlistItem.title;

        // A null trackInfo blanks artist, album and year to empty strings rather than leaving
        // older values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // Always cleared, since this info comes from the playlist item, not from a stream.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$playlistItem.description;

        // Runs only after every trackInfo field holds its final value.
        Radio177047.access$5000(this.this$0);

        // The flag is set before dialog 2 opens, so dialog setup sees it as true.
        this.this$0.trackInfoShowing = true;
        Radio177047.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
