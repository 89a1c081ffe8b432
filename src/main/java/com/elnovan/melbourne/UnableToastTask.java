package com.elnovan.melbourne;

import android.widget.Toast;

// Runnable that reports a failure to retrieve track information
final class UnableToastTask implements Runnable {

    // Reference to package Activity
    final Radio177055 radio;

    UnableToastTask(Radio177055 visitor) {
        super();
        radio = visitor;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast so it does not stay on screen after the failure.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
