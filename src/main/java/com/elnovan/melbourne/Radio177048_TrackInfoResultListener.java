/*
 * Connects a RemoteTrackInfoTask to Radio177048 for the AudioItem given at construction. onResult
 * passes the StreamInfo on through the static invokeShowTrackInfo, and onError can only store text
 * in lastBadHtml.
 */
package com.elnovan.melbourne;

/**
 * Receives the remote track-info result for the item.
 */
final class Radio177048_TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {
	final Radio177048 activity;
	final AudioItem item;

	Radio177048_TrackInfoResultListener(Radio177048 radio177048, AudioItem audioitem) {
		activity = radio177048;
		item = audioitem;
	}

	@Override public final void onResult(StreamInfo streaminfo) {
		// The item forwarded is the captured one, not anything taken from streaminfo.
		Radio177048.invokeShowTrackInfo(activity, item, streaminfo);
	}

	/**
	 * Only error codes -3 and -1 keep the returned text. Other codes are ignored.
	 */
	@Override public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			activity.lastBadHtml = s;
	}
}
