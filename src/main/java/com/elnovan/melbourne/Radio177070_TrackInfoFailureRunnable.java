/*
 * Ends a track-info lookup that failed; run() removes a dialog and shows a toast, so it must run
 * on the main thread.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177070_TrackInfoFailureRunnable implements Runnable {

    final Radio177070 radio;

    Radio177070_TrackInfoFailureRunnable(Radio177070 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of the track info dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
