package com.caldedex.djfullbass;

/**
 * Implemented by the objects that follow the events of an audio cache.
 */
public interface CacheEventListener {

    /**
     * Told by a cache map each time one of its items changes status.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
