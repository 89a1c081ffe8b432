/*
 * Reads the playback mode name from a private preference file and falls back to STREAM; a stored
 * name that matches no PlaybackMode constant makes valueOf throw.
 */
package com.elnovan.melbourne;

import android.content.Context;

/**
 * The user's podcast settings.
 */
public class PodcastPreferences {

    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(context.getSharedPreferences("com.elnovan.melbourne.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
