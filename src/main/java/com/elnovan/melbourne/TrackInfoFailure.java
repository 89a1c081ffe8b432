/*
 * Runnable that closes the radio's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
  final Radio177053 radio;
  TrackInfoFailure(Radio177053 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
