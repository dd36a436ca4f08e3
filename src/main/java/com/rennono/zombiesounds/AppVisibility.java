package com.rennono.zombiesounds;

import android.content.Context;
import android.content.Intent;

/**
 * Records whether the app is in the foreground; leaving it saves the download cache if it changed.
 */
final class AppVisibility
{
    /**
     * Volatile, so a change made on one thread is seen by readers on other threads.
     */
    static volatile boolean inForeground;

    private AppVisibility()
    {
    }

    static void onForeground()
    {
        inForeground = true;
    }

    static void onBackground(Context context)
    {
        inForeground = false;
        Intent intent = new Intent("com.rennono.zombiesounds.AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
        // Every move to the background asks for a save, limited to caches that changed.
        intent.putExtra("com.rennono.zombiesounds.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }
}
