package com.elnovan.melbourne;

/**
 * Receives the result of a RemoteTrackInfoTask for an item and passes it on to the radio.
 */

final class ItemLoadCallback implements RemoteTrackInfoTask.ResultListener {
  final Radio177053 radio;
  final AudioItem item;
  
  ItemLoadCallback(Radio177053 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamInfo streamInfo) {
    radio.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String errMsg, int errno) {
    // Only error codes -3 and -1 record the message. Other errors are ignored without any
    // feedback.
    if (errno == -3 || errno == -1) {
      radio.lastBadHtml = errMsg;
    }
  }
}
