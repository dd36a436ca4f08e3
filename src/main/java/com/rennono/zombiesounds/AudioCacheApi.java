/*
 * Operations the download cache service offers bound clients, each keyed by the address a file was
 * downloaded from: starting or running downloads, deleting files, looking up items, names and
 * paths, and setting an item's progress, state or pin.
 */
package com.rennono.zombiesounds;

import android.app.PendingIntent;

/**
 * What the download cache service offers its bound clients.
 */
public interface AudioCacheApi
{
    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean download(String fromURI);
    boolean deleteFile(String fromURI);
    CacheItem getItem(String fromURI);
    boolean containsItem(String fromURI);
    boolean hasFile(String fromURI);
    String getFilePath(String fromURI);
    String getFileName(String fromURI);
    String getCacheDirectory();
    void setItemProgress(String fromURI, int progress);
    void setItemStateWithProgress(String fromURI, int progress, CacheItem.ItemState state);
    void setItemState(String fromURI, CacheItem.ItemState state);
    void setItemPinned(String fromURI, boolean pinned);
}
