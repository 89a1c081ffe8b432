/*
 * Passes a remote stream-info result for one item to the controller; on errors it only stores the
 * reported string as lastBadUrl.
 */
package com.elnovan.melbourne;

final class TrackResultListener implements RemoteTrackInfoTask.ResultListener
{
    final Radio177057 radio;
    final AudioItem item;
    
    TrackResultListener(Radio177057 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        radio.onStreamInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 are recorded; other errors are ignored.
        if(i == -3 || i == -1)
            radio.lastBadUrl = s;
    }
}
