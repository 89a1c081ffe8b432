/*
 * Runnable that ends a Radio177047 track-info lookup with no result. It removes progress dialog 3
 * and shows the unable_to_get_track_info text as a long toast, using the activity as its Context.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177047_TrackInfoFailureRunnable implements Runnable {
    final /* synthetic */ Radio177047 this$0;
    
    Radio177047_TrackInfoFailureRunnable(final Radio177047 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
