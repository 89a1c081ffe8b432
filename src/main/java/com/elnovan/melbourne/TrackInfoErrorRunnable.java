/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio177045 radio;

	TrackInfoErrorRunnable(final Radio177045 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
