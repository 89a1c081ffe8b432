/*
 * A Runnable that closes dialog 3 on the given Radio177061 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Radio177061 instance) {
        radio = instance;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    final Radio177061 radio;
}
