package com.rennono.zombiesounds;

/**
 * Told of every change of a cache item's state.
 */
public interface StatusListener
{
    void onStatusChanged(String fileName, CacheItem.ItemState status);
}
