/*
 * Declares the callback through which cache maps report a key's new cache state.
 */
package com.elnovan.melbourne;

/**
 * A holder of the download cache. Its maps report every item change through a StatusListener.
 */
public interface CacheLoader {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
