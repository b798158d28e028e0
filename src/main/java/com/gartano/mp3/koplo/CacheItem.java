/*
 * Holds the mutable cache state of one track (file name, download status, saved position); the
 * copy constructor and empty() give independent instances.
 */
package com.gartano.mp3.koplo;

/**
 * One entry of the audio cache, keyed by its source URI in AudioCacheMap.
 */
public class CacheItem {

    public enum DownloadStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PAUSED, PLAYING, STOPPED, STREAMING
    }

    /** True once the file is in the cache folder. */
    public boolean downloaded;
    /** Name of the cached file inside the cache folder; null until a download is started. */
    public String fileName;
    public DownloadStatus status = DownloadStatus.NONE;
    /** Saved playback position. */
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies all four fields, so later changes to either item leave the other untouched.
     */
    public CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        fileName = other.fileName;
        status = other.status;
        progress = other.progress;
    }

    /**
     * A fresh item on every call: status NONE, not downloaded, null file name, position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
