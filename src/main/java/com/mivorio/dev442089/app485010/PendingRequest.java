/*
 * Cache clients implement this type; its nested callback receives an item's URL and its new
 * CacheItem.State.
 */
package com.mivorio.dev442089.app485010;

/**
 * What a client holds while the cache works on its requests; AudioCacheService is one. Its
 * StatusListener hears each change of an item's state.
 */
public interface PendingRequest {

    interface StatusListener {
        void onStatusChange(String url, CacheItem.State newState);
    }
}
