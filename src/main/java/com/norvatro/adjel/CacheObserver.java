package com.norvatro.adjel;

/**
 * Observer of the status changes of a {@link CacheStore}.
 */
public interface CacheObserver {

    /**
     * Called when the status of a cache item has been set.
     * @param fromUri URI string of the item
     * @param status the new status
     */
    void onStatusChange(String fromUri, CacheStatus status);
}
