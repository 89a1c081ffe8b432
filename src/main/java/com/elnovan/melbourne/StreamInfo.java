/*
 * Immutable holder for the seven values parsed from a status page, which the constructor takes in
 * the page's own order.
 */
package com.elnovan.melbourne;

/**
 * A stream server's status line: listener counts, bitrate and the song now playing.
 */
final class StreamInfo {
    /**
     * A real page can also give all zeros and an empty title, so only this instance marks a failed
     * lookup.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Not trimmed, unlike the counts: a page ending in ",128, Song" gives the title with its
     * leading space.
     */
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for no stream data; callers compare it by identity. */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
