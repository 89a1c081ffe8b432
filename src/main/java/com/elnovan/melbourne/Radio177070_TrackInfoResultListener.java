package com.elnovan.melbourne;

/**
 * Passes a RemoteTrackInfoTask's outcome to the station screen, pairing the parsed status with the
 * item the lookup was started for.
 */
final class Radio177070_TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {

    final Radio177070 radio;
    final AudioItem item;

    Radio177070_TrackInfoResultListener(Radio177070 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        // Always called, on the main thread; after a failure streamInfo is StreamInfo.empty().
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message; other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = message;
        }
    }
}
