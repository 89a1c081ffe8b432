/*
 * Decides whether the cache can be used from the external storage state alone, and auto-download
 * follows the same check.
 */
package com.elnovan.melbourne;

import android.os.Environment;

/**
 * Whether the download cache can be used. Its folder is on external storage (AudioCacheMap), so
 * caching works while that storage is mounted.
 */
public class CacheSettings {

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage turns caching off.
     */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads are started again by themselves whenever the cache can be used. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
