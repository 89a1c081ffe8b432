/*
 * Routes a TrackInfoRequest result for one AudioItem to its Radio177065. onTrackInfoReceived
 * passes the activity, item and details to the static showTrackInfo. onResponse may keep the raw
 * source in lastBadHtml.
 */
package com.elnovan.melbourne;

/**
 * Track info callback for one audio item, bound to the activity that asked for it.
 */
final class Radio177065_TrackInfoResultListener implements TrackInfoRequest.Listener {
    final /* synthetic */ Radio177065 activity;
    final /* synthetic */ AudioItem item;

    Radio177065_TrackInfoResultListener(Radio177065 radio177065, AudioItem audioItem) {
        this.activity = radio177065;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo details) {
        // details is forwarded as it is, with no null check here, so showTrackInfo decides how an
        // empty result is handled.
        Radio177065.showTrackInfo(this.activity, this.item, details);
    }

    @Override
    public final void onResponse(String source, int responseCode) {
        // On response codes -3 and -1 the raw source is kept on the activity; other codes leave it
        // unchanged.
        if (responseCode == -3 || responseCode == -1) {
            this.activity.lastBadHtml = source;
        }
    }
}
