/*
 * The read-only view of the download cache that a screen gets, plus the callback through which
 * status changes reach it.
 */
package net.calsazo.MuhammadJibrelMp3;

/**
 * What a screen may read from the download cache. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of an entry's status, from the thread that made it.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    /**
     * The stored playback position of the key in ms, -1 when none.
     */
    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);
}
