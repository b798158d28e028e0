/*
 * Ties both cache switches to the current external storage state.
 */
package com.gartano.mp3.koplo;

import android.os.Environment;

/**
 * The audio cache is always switched on; it can be used while the external storage that holds
 * the cache folder is mounted.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        // Only the fully mounted state counts; read-only or absent storage turns off the cache
        // and, with it, auto download.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads are restarted whenever the cache can take them. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
