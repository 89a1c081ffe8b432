/*
 * Connects a remote track info task back to the Radio177050 screen. A successful StreamInfo goes
 * to showTrackInfo together with the requested item, while an error can record the failing URL in
 * lastBadHtml.
 */
package com.elnovan.melbourne;

final class Radio177050_TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener
{
	final Radio177050 radio;
	final AudioItem item;
	
	
	Radio177050_TrackInfoResultListener(Radio177050 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onResult(StreamInfo stream) {
		radio.showTrackInfo(item, stream);
	}
	

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 store the URL; other errors are ignored.
		if (errorCode == -3 ||
        		errorCode == -1)
        {
			radio.lastBadHtml = url;
        }
	}
}
