/*
 * Ends a failed track-info lookup in Radio177044: it removes progress dialog 3 and shows a long
 * toast with unable_to_get_track_info.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177044_TrackInfoFailureRunnable
        implements Runnable
{
    Radio177044_TrackInfoFailureRunnable(Radio177044 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio177044 radio;
}
