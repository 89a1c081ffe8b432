/*
 * Reports a failed track-info lookup by removing dialog 3 and then showing a toast with the
 * unable_to_get_track_info string, using owner as the toast's Context.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Radio177060_TrackInfoFailureRunnable implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio177060 owner;

    Radio177060_TrackInfoFailureRunnable(Radio177060 radio177060) {
        owner = radio177060;
    }
}
