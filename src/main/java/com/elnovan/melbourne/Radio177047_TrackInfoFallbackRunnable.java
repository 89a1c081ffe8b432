/*
 * Opens dialog 2 for a Radio177047 item using only the item's title and description. After closing
 * dialog 3 it runs the activity's access$5200 and access$5400 helpers, then blanks artist, album,
 * year and shoutcast. It calls access$5000 once all fields are set and marks trackInfoShowing
 * before the dialog opens.
 */
package com.elnovan.melbourne;

final class Radio177047_TrackInfoFallbackRunnable implements Runnable {
    final /* synthetic */ Radio177047 this$0;
    final /* synthetic */ AudioItem val$playlistItem;
    
    Radio177047_TrackInfoFallbackRunnable(final Radio177047 this$0, final AudioItem val$playlistItem) {
        this.this$0 = this$0;
        this.val$playlistItem = val$playlistItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio177047.access$5200(this.this$0);
        // The activity helpers run before the fields are set, unlike the callback path where one
        // of them runs after.
        Radio177047.access$5400(this.this$0);

        this.this$0.trackInfoTitle = this.val$playlistItem.title;
        // Empty strings rather than null, the same values the callback uses when trackInfo is
        // null.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$playlistItem.description;

        Radio177047.access$5000(this.this$0);
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
