/*
 * Listener handed to a RemoteTrackInfoTask that keeps the activity and the requested item
 * together. onResult forwards the StreamInfo with that item through Radio177067.access$3100, so a
 * result always stays paired with the item that was asked for.
 */
package com.elnovan.melbourne;

final class Radio177067_TrackInfoResultListener
  implements RemoteTrackInfoTask.ResultListener
{
  final Radio177067 radio;
  final AudioItem item;
  
  Radio177067_TrackInfoResultListener(Radio177067 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(StreamInfo streamInfo)
  {
    Radio177067.access$3100(this.radio, this.item, streamInfo);
  }
  
  @Override
  public final void onError(String message, int statusCode)
  {
    // Only these two status codes keep the error message in lastBadHtml; other errors are ignored.
    if ((statusCode == -3) || (statusCode == -1)) {
      this.radio.lastBadHtml = message;
    }
  }
}
