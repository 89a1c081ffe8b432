/*
 * parse trims a track-type word and upper-cases it with Locale.ROOT, so " file " gives FILE
 * whatever the device locale is; a word that matches no constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.elnovan.melbourne;

import java.util.Locale;

/**
 * The kind of a playlist track, named by the words of a station's track types array.
 */
public enum PlaylistType {
    /** A live stream: never downloaded. */
    STREAM,
    /** A link to a .pls playlist, replaced by its entries when the playlist is expanded. */
    PLAYLIST,
    /** A recorded show or other whole audio file. */
    FILE;

    static PlaylistType parse(String word) {
        return valueOf(word.trim().toUpperCase(Locale.ROOT));
    }

    public boolean isStream() {
        return this == STREAM;
    }
}
