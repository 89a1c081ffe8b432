/*
 * Reports a failed lookup on Radio177066. The activity held in first is used both for removeDialog
 * and as the toast's Context.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Radio177066_TrackInfoFailureRunnable implements Runnable
{
    Radio177066_TrackInfoFailureRunnable(Radio177066 radio)
    {
        this.first = radio;
    }


    @Override
    public final void run()
    {
        this.first.removeDialog(3);
        // The duration 1 passed to makeText is Toast.LENGTH_LONG.
        Toast.makeText(this.first, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio177066 first;
}
