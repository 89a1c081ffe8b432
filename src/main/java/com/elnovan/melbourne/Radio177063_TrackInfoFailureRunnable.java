/*
 * Handles a failed lookup on Radio177063 by removing dialog 3 and showing a toast whose text is
 * the unable_to_get_track_info string.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177063_TrackInfoFailureRunnable implements Runnable {
    final Radio177063 owner;

    Radio177063_TrackInfoFailureRunnable(Radio177063 radio177063) {
        owner = radio177063;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
