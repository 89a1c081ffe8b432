/*
 * Listener attached to a RemoteTrackInfoTask for one Radio177047 playlist item. A result is
 * forwarded through Radio177047.access$3100 together with the captured item. An error can only
 * change the activity's lastBadHtml; this listener never closes a dialog or shows a message
 * itself.
 */
package com.elnovan.melbourne;

final class Radio177047_TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
    final /* synthetic */ Radio177047 this$0;
    final /* synthetic */ AudioItem val$playlistItem;
    
    Radio177047_TrackInfoResultListener(final Radio177047 this$0, final AudioItem val$playlistItem) {
        this.this$0 = this$0;
        this.val$playlistItem = val$playlistItem;
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo) {
        // Hands the stream info back to the activity for the item captured when this listener was
        // made.
        Radio177047.access$3100(this.this$0, this.val$playlistItem, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML; other codes leave the last saved
        // value unchanged.
        if (n == -3 || n == -1) {
            // Written straight into the activity field, so the value stays after this listener is
            // dropped.
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
