package com.mivorio.dev445584.app1024500;

/**
 * The audio cache as its users see it; AudioCacheService implements it.
 */
public interface CacheController {

    /**
     * Told of every change of a cache entry, with the entry's state after it.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }
}
