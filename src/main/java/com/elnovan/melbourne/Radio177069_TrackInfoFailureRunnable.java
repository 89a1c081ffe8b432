/*
 * Failure path of the Radio177069 track info lookup. It keeps only the activity and not the item,
 * so the same message is shown whatever caused the failure.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio177069_TrackInfoFailureRunnable implements Runnable {
    final Radio177069 this$0;

    Radio177069_TrackInfoFailureRunnable(Radio177069 mor) {
        this.this$0 = mor;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The activity serves as the toast context, so this must run on the UI thread.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
