/*
 * Listener tied to one item for an ArtInfoTask; the item travels with the listener because
 * onResult receives only the StreamInfo while handleStreamInfo needs both.
 */
package com.elnovan.melbourne;

/**
 * Routes the art lookup result for one item back to the activity that asked for it.
 */
final class Radio177069_TrackInfoResultListener implements ArtInfoTask.ResultListener {
    final Radio177069 this$0;
    final AudioItem val$item;

    Radio177069_TrackInfoResultListener(Radio177069 superRadio, AudioItem audioItem) {
        this.this$0 = superRadio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        // The item passed is the one captured at construction, not whichever item the activity
        // tracks when the result arrives.
        this.this$0.handleStreamInfo(this.val$item, streamInfo);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
        if (error == -3 || error == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
