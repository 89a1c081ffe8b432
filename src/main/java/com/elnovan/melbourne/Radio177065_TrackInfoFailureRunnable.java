/*
 * Reports a failed lookup on Radio177065. run removes dialog 3, then shows a long toast with the
 * unable_to_get_track_info string, using the activity as the toast's Context.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177065_TrackInfoFailureRunnable implements Runnable {
    final /* synthetic */ Radio177065 activity;

    Radio177065_TrackInfoFailureRunnable(Radio177065 radio177065) {
        this.activity = radio177065;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG; dialog 3 is removed first so it does not stay on screen.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
