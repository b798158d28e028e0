package com.gartano.mp3.koplo;

/**
 * Type of a screen's cacheObserver field, which is only ever cleared.
 */
public interface CacheObserver {
}
