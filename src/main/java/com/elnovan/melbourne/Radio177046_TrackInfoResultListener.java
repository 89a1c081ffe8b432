/*
 * Ties a RemoteTrackInfoTask to a Radio177046 activity for the one AudioItem captured at
 * construction.
 */
package com.elnovan.melbourne;

/**
 * Listener for a remote track-info lookup; a result is handed to the activity and an error is only
 * recorded.
 */
final class Radio177046_TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {

	final Radio177046 radio;
	final AudioItem item;
	Radio177046_TrackInfoResultListener(Radio177046 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	 @Override
	 public final void onResult(StreamInfo streamInfo) {
         // The item passed on is the captured one, not anything carried inside streamInfo.
         radio.showTrackInfo(this.item, streamInfo);
     }

	 @Override
	 public final void onError(String html, int errorCode) {
         // Only error codes -3 and -1 keep the returned HTML; all other codes are ignored.
         if (-3 == errorCode || -1 == errorCode) {
             // The value is stored in the activity field, so it outlives this listener.
             this.radio.lastBadHtml = html;
         }
     }
}
