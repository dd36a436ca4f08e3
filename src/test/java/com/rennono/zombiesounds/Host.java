package com.rennono.zombiesounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the start command and the tests: it creates the app's
 * services when the app binds or starts them, hands them the started intents as Android would,
 * and tells the media player how long each sound is.
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host()
    {
        // A new application gets a new broadcast manager, not the last test's one with its receivers.
        try
        {
            // mInstance is the support library's private singleton field; this reflection fails if
            // that field is renamed.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
            {
                // Every sound is 1,500 ms long and prepares with no delay.
                return new ShadowMediaPlayer.MediaInfo(1500, 0);
            }
        });
        bindable(AudioService.class, "com.example.zombiesounds.audio.action.START", "com.example.zombiesounds.audio.action.PLAY");
        // The cast passes one null action, registering the binding for an intent with no action,
        // rather than a null array.
        bindable(AudioCacheService.class, (String) null);
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass)
    {
        // One instance per class, created on first use, as Android keeps one per running service.
        Service service = services.get(serviceClass);
        if (service == null)
        {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (S) service;
    }

    private void bindable(Class<? extends Service> serviceClass, String... actions)
    {
        Service service = service(serviceClass);
        for (String action : actions)
        {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    Audio115001 startScreen()
    {
        ActivityController<Audio115001> controller = Robolectric.buildActivity(Audio115001.class).setup();
        settle();
        return controller.get();
    }

    /** Runs the posted work and the started services until nothing is left to do. */
    void settle()
    {
        // At most 50 rounds, so services that keep starting one another cannot keep the test
        // looping.
        for (int round = 0; round < 50; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            run(intent);
        }
    }

    /**
     * Hands one started intent to its service: an IntentService handles it on this thread. The
     * intents of bindService, which Robolectric lists among the started ones, are passed over.
     */
    void run(Intent intent)
    {
        if ("com.example.zombiesounds.audio.action.START".equals(intent.getAction())
                || (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())))
            return;
        try
        {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // Calling onHandleIntent here instead of on the IntentService's worker thread keeps
            // the work on this thread and in order.
            if (service instanceof IntentService)
            {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            else
            {
                // Each start gets a new startId, as Android gives one to every start command.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        // Runs what the service posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds, for work that runs on background threads. */
    void settleUntil(BooleanSupplier condition)
    {
        // Gives background work 10 seconds, settling and checking every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            settle();
            if (condition.getAsBoolean())
                return;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }
}
