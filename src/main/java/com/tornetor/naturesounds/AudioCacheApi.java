package com.tornetor.naturesounds;

/**
 * What AudioCacheService offers its clients
 */
public interface AudioCacheApi
{
    /**
     * Told of every item status change, with the item's key
     */
    interface StatusListener
    {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
