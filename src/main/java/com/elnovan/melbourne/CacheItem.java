/*
 * Holds the cache's record of one track: its file name, cache state, whether the download is kept,
 * and the saved play position.
 */
package com.elnovan.melbourne;

/**
 * What the download cache knows of one track.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Name of the file inside the cache folder. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** The file is fully downloaded and kept. */
    public boolean downloaded;
    /** The saved play position. */
    public int progress;

    /**
     * A fresh record: state NONE, not downloaded, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
