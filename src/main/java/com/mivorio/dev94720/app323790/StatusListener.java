/*
 * Receives the new status of the cache entry stored under a key.
 */
package com.mivorio.dev94720.app323790;

public interface StatusListener {
    void onStatusChanged(String cacheKey, CacheItem.Status status);
}
