/*
 * Declares reads and writes of cache items keyed by URI, path helpers and one listener slot.
 * AudioCacheMap implements it with get-or-create setters, and the tests use AudioCacheService
 * through this type.
 */
package com.quavevik.micdropsongs;

/**
 * The audio cache: one CacheItem for each URI. AudioCacheMap holds the items, and
 * AudioCacheService passes every call on to its map.
 */
public interface CacheStore
{
    /**
     * Told of each change of an item's status.
     */
    interface ChangeListener
    {
        /**
         * In AudioCacheMap this fires only when setStatus or setStatusWithProgress actually
         * changes the status.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    CacheItem getItem(String uri);
    boolean containsItem(String uri);
    boolean isCached(String uri);
    CacheItem.Status getStatus(String uri);
    String getFilePath(String uri);
    String getTempPath(String uri);
    String generatePath(String uri);
    String getCacheDirectory();
    void setListener(ChangeListener listener);
    void setStatus(String uri, CacheItem.Status status);
    void setStatusWithProgress(String uri, int progress, CacheItem.Status status);
    void setProgress(String uri, int progress);
    void setFilePath(String uri, String filePath);
    void setDownloaded(String uri, boolean downloaded);
}
