package com.norvatro.adjel;

/**
 * Status of one {@link CacheItem} in the audio cache.
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
