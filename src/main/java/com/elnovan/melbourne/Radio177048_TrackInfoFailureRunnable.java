/*
 * Runnable used by Radio177048 when a track-info lookup fails. It holds only the activity, which
 * receives removeDialog(3) and serves as the toast's Context.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177048_TrackInfoFailureRunnable implements Runnable {
	final Radio177048 activity;

	Radio177048_TrackInfoFailureRunnable(Radio177048 radio177048) {
		activity = radio177048;
	}

	/**
	 * Closes the progress dialog and reports the failure instead of showing details. A duration of
	 * 1 equals Toast.LENGTH_LONG.
	 */
	@Override public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
