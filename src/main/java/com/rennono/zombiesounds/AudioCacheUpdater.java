/*
 * Records a finished download for a named cache: it takes the map registered under that file name,
 * else loads the file, else starts an empty map, then marks the key downloaded and pinned with the
 * file's name and saves it. Each request is answered by a local broadcast ending in SAVED or ERROR
 * that carries all the request's extras.
 */
package com.rennono.zombiesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache that isn't the current one: KEY is downloaded to PATH in
 * the cache AUDIO_CACHE_FILENAME, which is then saved. Answers SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String EXTRA = "com.rennono.zombiesounds.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Uses the saver's notification and id, so both services fill the same notification slot.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String answer = "SAVED";
        try
        {
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null)
            {
                try
                {
                    cache = AudioCacheMap.load(this, fileName, AudioCacheService.defaultCacheSize());
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error here: an empty map of default size takes its
                    // place, while an unreadable file still answers ERROR.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last path part is stored, since getFilePath later prefixes the cache
            // folder; ".../audio_cache/1a_x.mp3" stores "1a_x.mp3".
            cache.setFileName(key, new File(path).getName());
            // Pinned, so AudioCacheMap.put never evicts this item.
            cache.setPinned(key, true);
            cache.setState(key, CacheItem.ItemState.DOWNLOADED);
            cache.save(this, fileName);
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            // RuntimeException is caught too, such as File's NullPointerException for a missing
            // PATH, so a bad request still gets an answer.
            answer = "ERROR";
        }
        Intent out = new Intent("com.rennono.zombiesounds.AudioCacheUpdater.broadcast." + answer);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver can match the answer to its request by
        // KEY or PATH.
        out.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
