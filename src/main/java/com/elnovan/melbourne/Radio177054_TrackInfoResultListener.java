/*
 * Routes a remote task's outcome for one item back to the Radio177054 screen. A result goes to
 * showTrackInfo together with that item, and an error is filtered by its code in a switch before
 * anything is stored.
 */
package com.elnovan.melbourne;

final class Radio177054_TrackInfoResultListener implements RemoteTrackInfoTask.ResultListener
{
	final Radio177054 radio;
	final AudioItem item;

	Radio177054_TrackInfoResultListener(Radio177054 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String msg, int err)
	{
		switch (err)
		{
		// Codes -1 and -3 keep the message as the last bad HTML for later display; -2 and any
		// other code are ignored.
		case -1:
		case -3:
			radio.lastBadHtml = msg;
			break;
		case -2:
		default:
			break;
		}
	}
}
