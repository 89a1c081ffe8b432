/*
 * Passes the outcome of a media load for val$item back to the Radio177056 screen. onLoaded hands
 * the item and the result to access$3100, and onStatus may keep the returned HTML in lastBadHtml.
 */
package com.elnovan.melbourne;

final class Radio177056_TrackInfoResultListener implements MediaCallbacks.LoadListener {

	final Radio177056 this$0;
	final AudioItem val$item;

	Radio177056_TrackInfoResultListener(Radio177056 radio, AudioItem item)	{
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadresult)	{
		Radio177056.access$3100(this$0, val$item, loadresult);
	}

	@Override
	public final void onStatus(String html, int code)	{
		// Only status codes -3 and -1 keep the HTML; other codes leave lastBadHtml unchanged.
		if(code == -3 || code == -1)
			this$0.lastBadHtml = html;
	}
}
