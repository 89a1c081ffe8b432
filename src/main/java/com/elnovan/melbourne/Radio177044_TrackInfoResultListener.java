/*
 * Connects a RemoteTrackInfoTask to Radio177044 for one item. A result goes to showTrackInfo
 * together with that item. An error at most stores the returned HTML in lastBadHtml and opens no
 * dialog.
 */
package com.elnovan.melbourne;

final class Radio177044_TrackInfoResultListener
        implements RemoteTrackInfoTask.ResultListener
{
    Radio177044_TrackInfoResultListener(Radio177044 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String lastHtml, int statusCode)
    {
        // Only the -3 and -1 error codes record the returned HTML; other codes are ignored.
        if (statusCode == -3 || statusCode == -1)
            radio.lastBadHtml = lastHtml;
    }

    final Radio177044 radio;
    final AudioItem item;
}
