/*
 * Runs when a track info request fails for the Radio177056 screen, held as this$0. It ends with a
 * long toast built from a fixed string resource instead of an info dialog.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177056_TrackInfoFailureRunnable implements Runnable {

	final Radio177056 this$0;

	Radio177056_TrackInfoFailureRunnable(Radio177056 radio)	{
		this$0 = radio;
	}

	@Override
	public final void run()	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first so the toast is not hidden
		// behind it.
		Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
}
