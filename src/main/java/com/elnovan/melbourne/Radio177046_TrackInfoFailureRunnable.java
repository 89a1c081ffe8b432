/*
 * Holds only the activity it reports to, and run makes two main-thread UI calls on it:
 * removeDialog and Toast.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio177046_TrackInfoFailureRunnable implements Runnable {

	/**
	 * The activity whose dialog is closed, which also serves as the toast's Context.
	 */
	final Radio177046 radio;

	Radio177046_TrackInfoFailureRunnable(Radio177046 radio) {
		this.radio = radio;
	}

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
