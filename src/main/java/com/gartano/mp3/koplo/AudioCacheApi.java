/*
 * Declares what screens call on the audio cache: queueing, starting and cancelling downloads keyed
 * by source URI, choosing and loading a cache file by name, updating an entry's progress, status
 * and downloaded flag, and reading entries and their local file paths.
 */
package com.gartano.mp3.koplo;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the screens. A fromURI key is the source URI of a track; a filename
 * names a cache file.
 */
public interface AudioCacheApi {
    boolean enqueueDownload(String fromURI);

    boolean startDownload(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void loadIfNotMissing(String filename);

    void selectFile(String filename);

    void cancelDownload(String fromURI);

    boolean deleteCache(String fromURI);

    void setProgress(String fromURI, int progress);

    void setStatus(String fromURI, CacheItem.DownloadStatus status);

    void setDownloaded(String fromURI, boolean downloaded);

    boolean isTracked(String fromURI);

    boolean hasFile(String fromURI);

    CacheItem getItem(String fromURI);

    String getPath(String fromURI);
}
