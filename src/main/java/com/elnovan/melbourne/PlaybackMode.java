/*
 * Lists the playback modes; streaming is the only one.
 */
package com.elnovan.melbourne;

/**
 * How the stations play their tracks.
 */
public enum PlaybackMode {
    STREAM
}
