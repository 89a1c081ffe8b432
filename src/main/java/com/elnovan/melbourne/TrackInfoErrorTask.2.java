/*
 * Runnable that closes dialog 3 on the given Radio177062 and shows a long toast saying track info
 * could not be obtained.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Radio177062 radio;

    TrackInfoErrorTask(final Radio177062 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                       R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }

}
