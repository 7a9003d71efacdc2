package com.norvatro.adjel;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

    CacheStatus status = CacheStatus.NONE;
    String filePath = "";
    int size;
    /**
     * True while the item holds a downloaded file.
     */
    boolean flag;
    int requestId;

    /**
     * Create a blank item.
     * @return a new item with no status, path or file
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
