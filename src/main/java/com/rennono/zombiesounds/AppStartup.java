/*
 * Starts AudioCacheService with its START action, using the application-wide context from
 * AndromoApplication so run needs no activity.
 */
package com.rennono.zombiesounds;

import android.content.Context;
import android.content.Intent;

/**
 * Start-up work: starts the download cache service.
 */
final class AppStartup
{
    private AppStartup()
    {
    }

    static void run()
    {
        Context context = AndromoApplication.getAppContext();
        context.startService(new Intent("com.rennono.zombiesounds.AudioCache.action.START", null, context, AudioCacheService.class));
    }
}
