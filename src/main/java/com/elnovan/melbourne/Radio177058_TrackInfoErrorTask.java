/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info message as a toast with
 * duration 1, which Toast treats as LENGTH_LONG.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177058_TrackInfoErrorTask implements Runnable {

    Radio177058_TrackInfoErrorTask(Radio177058 radio) {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
    final Radio177058 owner;
}
