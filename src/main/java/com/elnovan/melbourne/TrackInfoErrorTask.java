/*
 * Closes the loading dialog and shows a long toast saying the track info could not be retrieved.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio177049 outer;
    TrackInfoErrorTask(Radio177049 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is the loading dialog.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
