/*
 * Lets a MetadataTask read tags from a track packed in the app's assets by handing its retriever
 * the asset's byte range instead of a path.
 */
package com.gartano.mp3.koplo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, executed with the asset's descriptor, which it closes. */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            // The start offset and length limit the retriever to this asset's bytes within the
            // file the descriptor belongs to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closed in finally, so the descriptor is released even when setDataSource throws.
            afd.close();
        }
    }
}
