package com.tornetor.naturesounds;

/**
 * One sound of an AudioCacheMap: its status, whether its file is downloaded (flag), the path of
 * that file and a value of the client's
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public boolean flag;
    public String path = "";
    public int value;

    /**
     * The item of a uri that the map does not hold
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
