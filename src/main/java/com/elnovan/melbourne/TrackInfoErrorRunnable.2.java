/*
 * Used when track info cannot be fetched: it removes dialog 3 and shows a long toast saying so.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Radio177059 player) {
		this.activity = player;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio177059 activity;
}
