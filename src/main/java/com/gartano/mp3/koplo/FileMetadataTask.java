/*
 * Supplies MetadataTask's source step: http and https URLs go to the retriever's network overload
 * with no extra headers, and anything else is opened as a local path.
 */
package com.gartano.mp3.koplo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by path or by http(s) url. */
final class FileMetadataTask extends MetadataTask<String> {

    FileMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            retriever.setDataSource(path, new HashMap<String, String>());
        } else {
            retriever.setDataSource(path);
        }
    }
}
