/*
 * Copies five text tags out of a MediaMetadataRetriever into immutable fields, so the values
 * outlive the retriever once it is released.
 */
package com.mivorio.dev442089.app485010;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a missing tag is an empty string.
 */
final class TrackDetails {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    /** Reads the tags from a retriever whose data source is set. */
    TrackDetails(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Turning null into "" means readers never have to check a tag for null.
        return value != null ? value : "";
    }
}
