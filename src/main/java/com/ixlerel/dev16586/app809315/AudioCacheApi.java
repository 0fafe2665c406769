package com.ixlerel.dev16586.app809315;

/**
 * What AudioCacheService offers its clients; a client can follow status changes of cache items.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * Called only when an entry's status actually changes, with that entry's URL as key.
         */
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
