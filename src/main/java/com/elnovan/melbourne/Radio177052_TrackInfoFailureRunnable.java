/*
 * Holds only the Radio177052 activity. When run, it touches no track field and opens no dialog, so
 * the screen's last track values stay as they were.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177052_TrackInfoFailureRunnable implements Runnable {

	final Radio177052 radio;

	Radio177052_TrackInfoFailureRunnable(Radio177052 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast that track info could not be retrieved.
		radio.removeDialog(3);
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
	
}
