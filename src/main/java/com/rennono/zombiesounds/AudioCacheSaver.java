/*
 * Runs as a foreground IntentService: each request names a cache already registered with
 * AudioCacheService, which is written to the private file of that name, and a local broadcast
 * whose action ends in SAVED or ERROR reports back with the file name. A name with no registered
 * cache and a failed write both answer ERROR.
 */
package com.rennono.zombiesounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the registered cache of FILENAME to its file, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA = "com.rennono.zombiesounds.extra.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service started in the foreground. */
    static Notification foregroundNotification(Context context)
    {
        // Shared with AudioCacheUpdater; the ongoing flag keeps it from being swiped away while a
        // service holds it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Promoted to the foreground on every start command, before the base class queues the
        // intent, so a save can keep running while the app is in the background.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        // Starts as ERROR so the no-cache case and a failed save end the same way.
        String answer = "ERROR";
        if (cache != null)
        {
            try
            {
                cache.save(this, fileName);
                answer = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent out = new Intent("com.rennono.zombiesounds.AudioCacheSaver.broadcast." + answer);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
