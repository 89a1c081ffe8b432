/*
 * Listener that hands its item's stream info to the owner, and keeps the HTML of messages with ID
 * -3 or -1 in the owner's lastBadHtml; other messages are dropped.
 */
package com.elnovan.melbourne;

final class TrackLoadListener implements RemoteTrackInfoTask.ResultListener {
	TrackLoadListener(Radio177068 radio177068, AudioItem audioItem) {
		owner = radio177068;
		item = audioItem;
	}
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.handleStreamInfo(item, streamInfo);
	}
	@Override
	public final void onMessage(String html, int messageId) {
		if (messageId == -3 || messageId == -1) {
    		owner.lastBadHtml = html;
    	}
	}
	final Radio177068 owner;
	final AudioItem item;
}
