package com.elnovan.melbourne;

import android.widget.Toast;

/**
 * Track information fetching error handler.
 */
final class TrackInfoErrorHandler implements Runnable {
	final Radio177071 owner;

	/**
	 * Track information fetching error handler.
	 *
	 * @param owner the hosting activity.
	 */
	TrackInfoErrorHandler(Radio177071 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast; the track fields are left
		// unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
