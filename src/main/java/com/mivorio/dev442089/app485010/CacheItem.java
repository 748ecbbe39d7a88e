/*
 * A mutable record. AudioCacheMap hands out copies, and empty() returns a fresh instance on each
 * call, so callers may change what they receive.
 */
package com.mivorio.dev442089.app485010;

/**
 * One entry of an AudioCacheMap. path is the cached file's name inside the cache directory.
 */
public class CacheItem {

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Stays "" until AudioCacheMap names the file when it creates the record.
     */
    public String path = "";
    public State state = State.NONE;
    public boolean pinned;
    public boolean available;
    public int size;
    public int resumePosition;
    /**
     * Kept in memory only; AudioCacheMap.save writes the other fields.
     */
    public String tempPath;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field must be listed here, or merge and getItem would drop it.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.state = state;
        item.pinned = pinned;
        item.available = available;
        item.size = size;
        item.resumePosition = resumePosition;
        item.tempPath = tempPath;
        return item;
    }
}
