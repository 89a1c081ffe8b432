/*
 * Each instance serves one request. The item captured at construction is the one paired with the
 * StreamInfo in showTrackInfo, and onStatus writes nothing except lastTrackHtml.
 */
package com.elnovan.melbourne;

/**
 * Listener that passes the results of the remote track info task for an
 * item back to the activity.
 */
final class Radio177052_TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener {

	final Radio177052 radio;
	final AudioItem item;

	Radio177052_TrackInfoResultListener(Radio177052 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Called when the stream info for the item has been loaded.
	 * 
	 * @param streamInfo the loaded stream info
	 */
	@Override
	public final void onItemLoaded(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}


	@Override
	public final void onStatus(String html, int status) {
		// Only statuses -3 and -1 keep the returned HTML as the last track HTML; other statuses
		// leave it unchanged.
		if ( status == -3
			|| status == -1 ) {
			radio.lastTrackHtml = html;
		}
	}
}
