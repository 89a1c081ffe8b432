/*
 * Passes stream-info results for one AudioItem to its Radio177058 owner: info goes with the item
 * to Radio177058.access$3100.
 */
package com.elnovan.melbourne;

final class Radio177058_ResultListener implements StreamInfoFetcher.ResultListener {

    Radio177058_ResultListener(Radio177058 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }
    // Info, Error
    @Override
    public final void onInfo(StreamInfo mInfo) {
       Radio177058.access$3100(owner, item, mInfo);
    }

    @Override
    public final void onError(String text, int code) {
        // Error text is kept as lastErrorMessage only for codes -3 and -1; any other error is
        // dropped.
        if (code == -3 || code == -1) {
            owner.lastErrorMessage = text;
        }
    }
    final Radio177058 owner;
    final AudioItem item;
}
