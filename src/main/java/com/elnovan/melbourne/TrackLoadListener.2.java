package com.elnovan.melbourne;

// RemoteTrackInfoTask.ResultListener implementation
final class TrackLoadListener implements RemoteTrackInfoTask.ResultListener {

    // References to package classes
    final Radio177055 radio;
    final AudioItem mAudioItem;

    /**
     * Constructor
     *
     * @param aradio  Android UI Activity
     * @param audioItem  Selected audio item
     */
    TrackLoadListener(final Radio177055 aradio, final AudioItem audioItem) {
        super();
        radio = aradio;
        mAudioItem = audioItem;
    }

    /**
     * Called with the loaded stream information
     *
     * @param streamInfo The loaded stream information
     */
    @Override
    public final void onResult(final StreamInfo streamInfo) {

        // Show loaded stream information
        radio.showTrackInfo(mAudioItem, streamInfo);
    }

    // Keeps the response text for status codes -1 and -3
    @Override
    public final void onStatus(final String response, final int code) {
        // Only codes -1 and -3 keep the response text; the last such response replaces any earlier
        // one.
        if((code == -3) || (code == -1))
            radio.lastBadHtml = response;
    }
}
