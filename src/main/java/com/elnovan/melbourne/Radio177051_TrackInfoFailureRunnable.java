/*
 * Holds only the Radio177051 activity. Nothing about the requested item is needed, because the
 * failure path shows a fixed message resource instead of any item details.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

/**
 * Used when track details cannot be obtained. It removes dialog 3 and shows a long toast instead
 * of dialog 2.
 */
final class Radio177051_TrackInfoFailureRunnable implements Runnable {

    final Radio177051 radio;

    Radio177051_TrackInfoFailureRunnable(Radio177051 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
