/*
 * Shows dialog 2 on the Radio177056 screen for val$item without a lookup. It calls access$5200 and
 * access$5400 back to back before writing the fields, whereas the callback calls access$5400 only
 * after them. It then calls access$5000 and opens the dialog.
 */
package com.elnovan.melbourne;

final class Radio177056_TrackInfoFallbackRunnable implements Runnable {

	final Radio177056 this$0;
	final AudioItem val$item;

	Radio177056_TrackInfoFallbackRunnable(Radio177056 radio, AudioItem item)	{
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void run()	{
		this$0.removeDialog(3);
		Radio177056.access$5200(this$0);
		Radio177056.access$5400(this$0);
		// Fallback path: only the item's own title and description are shown; every other field is
		// blank.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio177056.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
