/*
 * Holds three tag strings read from a MediaMetadataRetriever.
 */
package com.mivorio.dev706301.app778554;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as AssetInfoTask and FileMetadataTask read them. A missing tag is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set; null when it has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all three tags are missing; a single present tag is enough for a
        // TrackInfo whose other fields are null.
        if (artist == null && album == null && year == null)
            return null;
        return new TrackInfo(artist, album, year);
    }
}
