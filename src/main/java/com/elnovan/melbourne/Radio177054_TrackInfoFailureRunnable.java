/*
 * Reports a failed track info request on the Radio177054 screen with a long toast. It keeps only
 * the activity and changes neither the track fields nor the saved state.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177054_TrackInfoFailureRunnable implements Runnable
{
	final Radio177054 radio;

	Radio177054_TrackInfoFailureRunnable(Radio177054 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Only dialog 3 is dismissed here; no track info dialog is shown on this failure path.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
