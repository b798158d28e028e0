/*
 * Immutable once built; callers such as TrackInfoCallback copy the fields straight into the dialog
 * without null checks.
 */
package com.gartano.mp3.koplo;

/**
 * Tags of a non-live track, read by AssetMetadataTask and FileMetadataTask. A missing tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
