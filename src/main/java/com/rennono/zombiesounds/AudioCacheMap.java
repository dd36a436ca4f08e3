/*
 * Keeps download-cache items in a LinkedHashMap in access order, so iteration runs from least to
 * most recently used. Every change goes through obtain, which creates a missing item and puts it,
 * and put then evicts unpinned entries from the old end and deletes their files. Most methods lock
 * on the map instance; setState calls its listener outside the lock. save and load keep the items
 * as a JSON array in the app's private files.
 */
package com.rennono.zombiesounds;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: items keyed by their address, at most maxItems of them. When room is needed,
 * the least recently used item whose file is not pinned goes, and its file is deleted.
 */
public class AudioCacheMap
{
    /**
     * Told after eviction tried to delete a file; deleted is File.delete's result, false when the
     * file was absent or could not be removed.
     */
    interface DeleteListener
    {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** The cache that stands for no cache. */
    static final AudioCacheMap nullCache = new AudioCacheMap(0, null);

    /**
     * With 0, as nullCache has, every other unpinned item is evicted at each put, leaving only the
     * item just put and pinned ones.
     */
    private final int maxItems;
    /**
     * accessOrder true: get and put move an entry to the end, so reads through getItem also
     * refresh recency, while containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    DeleteListener deleteListener;
    StatusListener statusListener;

    AudioCacheMap(int maxItems, DeleteListener deleteListener)
    {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /** The folder on external storage that holds the downloaded files. */
    String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    synchronized boolean contains(String key)
    {
        return key != null && items.containsKey(key);
    }

    synchronized CacheItem getItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        // An unknown or null key yields the shared null item rather than null, so the methods
        // below read its fields without a null check.
        return item != null ? item : CacheItem.getNullItem();
    }

    synchronized CacheItem.ItemState getState(String key)
    {
        return getItem(key).state;
    }

    synchronized boolean hasFile(String key)
    {
        // A file counts as present when the item has a non-empty name; the disk itself is not
        // checked.
        return getItem(key).path.length() > 0;
    }

    synchronized String getFileName(String key)
    {
        return getItem(key).path;
    }

    synchronized String getFilePath(String key)
    {
        // Example: stored name "1a2b_moan.mp3" gives the audio_cache folder on external storage
        // plus "/1a2b_moan.mp3"; "" when no name is stored.
        return hasFile(key) ? getDirectory() + "/" + getItem(key).path : "";
    }

    /** A file name for an address: its last part, made unique by the address's hash. */
    String createFileName(String key)
    {
        return Integer.toHexString(key.hashCode()) + "_" + AudioItem.getFileName(key);
    }

    synchronized void setFileName(String key, String fileName)
    {
        // Setting any field for an unknown key creates its item, which can evict another.
        obtain(key).path = fileName;
    }

    synchronized void setPinned(String key, boolean pinned)
    {
        obtain(key).cached = pinned;
    }

    synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    void setState(String key, CacheItem.ItemState state)
    {
        // The lock covers only the write; the listener runs after it is released and is called
        // even when the state did not change.
        synchronized (this)
        {
            obtain(key).state = state;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    void setProgressAndState(String key, int progress, CacheItem.ItemState state)
    {
        // Two separately locked steps, so another thread can see the new progress before the new
        // state.
        setProgress(key, progress);
        setState(key, state);
    }

    /** Takes in the other cache's items that this one lacks, or whose file this one lacks. */
    synchronized void merge(AudioCacheMap other)
    {
        // Iterates a copy taken under the other map's lock; the CacheItem objects themselves are
        // shared, so a later change through either map shows in both. Example: mine has name ""
        // and other has "x.mp3", so other's item replaces mine; if both have names, mine stays.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet())
        {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || (mine.path.length() == 0 && entry.getValue().path.length() > 0))
                put(entry.getKey(), entry.getValue());
        }
    }

    private synchronized Map<String, CacheItem> snapshot()
    {
        // The copy constructor reads in the current order without counting as access, so the copy
        // keeps least-to-most-recent order.
        return new LinkedHashMap<>(items);
    }

    private CacheItem obtain(String key)
    {
        // Callers hold the lock; items.get here also marks the key as most recent.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item)
    {
        // The new key becomes the most recent entry, so the loop reaches it last, and the equals
        // check keeps it in any case.
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: maxItems 2 with A pinned and B, then putting C: size 3, A is skipped, B is
        // removed and its file deleted, size 2 ends the loop. If every other item is pinned the
        // map stays over the bound.
        while (items.size() > maxItems && iterator.hasNext())
        {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            if (eldest.getValue().cached || eldest.getKey().equals(key))
                continue;
            // Removal goes through the iterator, the only way to drop entries mid-iteration
            // without a ConcurrentModificationException.
            iterator.remove();
            if (eldest.getValue().path.length() > 0)
            {
                String path = getDirectory() + "/" + eldest.getValue().path;
                boolean deleted = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
            }
        }
    }

    /** Writes the cache to a file in the app's files folder. */
    void save(Context context, String fileName) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            // Builds from a snapshot so the map's lock is held only while copying, not while
            // writing the file.
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet())
            {
                CacheItem item = entry.getValue();
                // Each item is written under the same names load reads back, the state as its enum
                // name.
                array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                        .put("cached", item.cached).put("path", item.path).put("progress", item.progress));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing file of that name.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try
        {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    /** Reads a cache from a file in the app's files folder. */
    static AudioCacheMap load(Context context, String fileName, int maxItems) throws IOException
    {
        // Throws FileNotFoundException when no such file exists, which AudioCacheLoader and
        // AudioCacheUpdater each handle on their own.
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
        }
        finally
        {
            in.close();
        }
        // The loaded map has no delete listener, and items go straight into the map, bypassing
        // put, so a file with more than maxItems entries loads whole and eviction starts only at
        // the next put.
        AudioCacheMap cache = new AudioCacheMap(maxItems, null);
        try
        {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name, which is why
                // it is caught below with JSONException.
                item.state = CacheItem.ItemState.valueOf(o.getString("state"));
                item.cached = o.getBoolean("cached");
                item.path = o.getString("path");
                item.progress = o.getInt("progress");
                cache.items.put(o.getString("key"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Raised as a plain IOException, so AudioCacheLoader answers ERROR here rather than
            // FILE_NOT_FOUND.
            throw new IOException("unreadable cache file " + fileName, e);
        }
        return cache;
    }
}
