package com.norvatro.adjel;

/**
 * A cache of {@link CacheItem}s mapped by URI strings.
 */
public interface CacheStore {

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean hasItem(String fromUri);

    CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getDisplayName(String fromUri);

    void setFlag(String fromUri, boolean flag);

    String generatePath(String fromUri);

    /**
     * Named apart from Context.getCacheDir(), which AudioCacheService inherits with a File result.
     */
    String getCacheDirPath();

    void setStatus(String fromUri, CacheStatus status);

    void setItemStatus(String fromUri, int requestId, CacheStatus status);

    void setFilePath(String fromUri, String toPath);

    void setSize(String fromUri, int size);

    void setListener(CacheObserver listener);
}
