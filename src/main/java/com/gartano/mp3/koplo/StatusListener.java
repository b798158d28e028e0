/*
 * Receives the entry's key and its new download status on each change.
 */
package com.gartano.mp3.koplo;

/**
 * Told whenever an entry of an AudioCacheMap changes its download status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.DownloadStatus status);
}
