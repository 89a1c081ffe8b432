/*
 * Runs when track info could not be obtained. It closes dialog 3 on the Radio177050 screen and
 * reports the failure in a long toast, and it opens no info dialog.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177050_TrackInfoFailureRunnable implements Runnable
{
	final Radio177050 radio;
	
	
	Radio177050_TrackInfoFailureRunnable(Radio177050 radio) {
		this.radio = radio;
	}

	
	@Override
	public final void run()
	{
		// Closes dialog 3 before the toast says track info could not be fetched.
		radio.removeDialog(3);
    	Toast notice = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		notice.show();
	}
}
