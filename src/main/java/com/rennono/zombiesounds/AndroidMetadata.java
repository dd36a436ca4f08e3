/*
 * Holds a track's artist, album and year, read once at construction from the retriever it is
 * given; a key the track lacks becomes an empty string, so the getters never return null.
 */
package com.rennono.zombiesounds;

import android.media.MediaMetadataRetriever;

/**
 * A track's artist, album and year as Android's metadata retriever reads them.
 */
class AndroidMetadata
{
    private final String artist;
    private final String album;
    private final String year;

    AndroidMetadata(MediaMetadataRetriever retriever)
    {
        artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * extractMetadata returns null for a missing key, and this turns that into "" so callers can
     * show or compare the value without a null check.
     */
    private static String orEmpty(String value)
    {
        return value != null ? value : "";
    }

    String getArtist() { return artist; }
    String getAlbum() { return album; }
    String getYear() { return year; }
}
