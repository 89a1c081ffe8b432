/*
 * Runnable that closes dialog 3 on the given Radio177064 and shows a long toast saying track info
 * could not be fetched.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio177064 radio;

	TrackInfoFailureRunnable(Radio177064 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
