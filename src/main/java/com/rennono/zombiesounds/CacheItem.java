package com.rennono.zombiesounds;

/**
 * One entry of the download cache: its state, whether its file is kept (pinned), the name of its
 * file in the cache folder and its progress.
 */
public class CacheItem
{
    public enum ItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One shared instance: every call to getNullItem returns this same object, so a change to its
     * public fields is seen by every holder.
     */
    private static final CacheItem nullItem = new CacheItem();

    public ItemState state = ItemState.NONE;
    public boolean cached;
    public String path = "";
    public int progress;

    /** The item that stands for no item. */
    static CacheItem getNullItem()
    {
        return nullItem;
    }
}
