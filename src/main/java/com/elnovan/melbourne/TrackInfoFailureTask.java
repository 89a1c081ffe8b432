/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	TrackInfoFailureTask(Radio177068 radio177068) {
		owner = radio177068;
	}
	@Override
	public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
	final Radio177068 owner;
}
