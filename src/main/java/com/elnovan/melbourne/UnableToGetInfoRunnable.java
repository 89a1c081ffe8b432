/*
 * Dismisses dialog 3 and tells the user that track info could not be fetched.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class UnableToGetInfoRunnable
    implements Runnable
{

    final Radio177057 radio;

    UnableToGetInfoRunnable(Radio177057 maincontroller)
    {
        radio = maincontroller;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
