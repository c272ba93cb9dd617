package com.mivorio.dev94720.app323790;

/**
 * What the list rows and screens read from the cache for one URL.
 */
public interface CacheApi {
    /** Stored playback position in ms; negative when none is stored. */
    int getProgress(String url);

    CacheItem.Status getState(String url);
}
