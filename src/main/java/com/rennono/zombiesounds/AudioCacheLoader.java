/*
 * Runs each request on the IntentService worker thread: it reads the named cache file, hands the
 * map to AudioCacheService under that same name, then sends a local broadcast whose action suffix
 * gives the outcome, with the file name and merge flag attached.
 */
package com.rennono.zombiesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME, registers it with the cache service and answers LOADED,
 * FILE_NOT_FOUND or ERROR, with MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService
{
    static final String EXTRA = "com.rennono.zombiesounds.extra.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String answer;
        try
        {
            // The loaded map holds the service's default number of items; nothing is registered if
            // loading throws.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName, AudioCacheService.defaultCacheSize()));
            answer = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            // Caught before IOException because FileNotFoundException is a subclass; the separate
            // answer lets the receiver tell a missing file from an unreadable one.
            answer = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            answer = "ERROR";
        }
        Intent out = new Intent("com.rennono.zombiesounds.AudioCacheLoader.broadcast." + answer);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(EXTRA + "FILENAME", fileName);
        // The merge flag is not used here; it is echoed from the request, false when absent, so
        // the receiver of the answer gets it back.
        out.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
