/*
 * Loading, expanding and saving each have a running state and their outcomes; stored names stop
 * matching if a constant is renamed.
 */
package com.gartano.mp3.koplo;

/**
 * Status of a playlist manager's last job, stored by name in SharedPreferences and sent as the
 * STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
