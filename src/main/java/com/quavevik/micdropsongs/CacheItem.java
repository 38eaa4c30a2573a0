/*
 * A plain record of one URI's status, progress, file path and downloaded flag; its defaults are
 * what an unknown URI reads as.
 */
package com.quavevik.micdropsongs;

/**
 * One URI's entry in the audio cache. AudioCacheMap sets its fields.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
    }

    Status status = Status.NONE;
    int progress;
    String filePath = "";
    boolean downloaded;

    /**
     * An entry with status NONE, no path, and not downloaded.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
