/*
 * Template for tag reading: subclasses only say how to open the source. doInBackground opens it,
 * copies artist, album and year into a TrackInfo and releases the retriever on every path.
 * onPostExecute hands the result, or null on failure, to the listener.
 */
package com.gartano.mp3.koplo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a non-live track's tags off the main thread and hands them to a TrackInfoListener on the main
 * thread.
 */
abstract class MetadataTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final TrackInfoListener listener;

    MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the worker thread; any exception it throws ends in a null result.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    protected TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read; a missing tag comes back null from extractMetadata,
            // so TrackInfo fields may be null.
            setDataSource(retriever, sources[0]);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (Exception e) {
            // An unreadable track: the listener gets null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
