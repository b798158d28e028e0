package com.gartano.mp3.koplo;

/**
 * Receives the tags read by AssetMetadataTask or FileMetadataTask, on the main thread.
 */
interface TrackInfoListener {
    /** trackInfo is null when the track could not be read. */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
