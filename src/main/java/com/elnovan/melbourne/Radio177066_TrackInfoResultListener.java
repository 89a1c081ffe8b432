/*
 * Connects an AudioItemLoader load for one AudioItem to its Radio177066. onLoaded forwards the
 * activity, item and LoadResult to access$3100, and onError keeps the message only for some codes.
 */
package com.elnovan.melbourne;

/**
 * Listener for an audio item load that hands the result back to the activity together with the
 * item it was created for.
 */
final class Radio177066_TrackInfoResultListener implements AudioItemLoader.LoadListener
{
    Radio177066_TrackInfoResultListener(Radio177066 radio, AudioItem audioitem)
    {
        this.first = radio;
        this.second = audioitem;
    }


    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // The LoadResult is passed on without a null check, together with the item captured at
        // construction.
        Radio177066.access$3100(this.first, this.second, loadresult);
    }


    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message as lastBadHtml; other errors are dropped
        // here.
        if ((i == -3) || (i == -1)) {
            this.first.lastBadHtml = s;
        }
    }

    final Radio177066 first;
    final AudioItem second;
}
