/*
 * Runnable that reports a failed track info lookup to a Radio177067 activity. It keeps only the
 * activity reference, so the same message appears whatever made the lookup fail.
 */
package com.elnovan.melbourne;

import android.widget.Toast;

final class Radio177067_TrackInfoFailureRunnable
  implements Runnable
{
  final Radio177067 radio;
  
  Radio177067_TrackInfoFailureRunnable(Radio177067 paramRadio) {
    this.radio = paramRadio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // The duration value 1 is Toast.LENGTH_LONG; dialog 3 is closed first so it doesn't stay over
    // the message.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
