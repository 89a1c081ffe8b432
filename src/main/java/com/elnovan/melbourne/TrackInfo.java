/*
 * Copies four tags out of a retriever once, at construction, so the values stay readable after it
 * is released.
 */
package com.elnovan.melbourne;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks, so any field may be null.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
