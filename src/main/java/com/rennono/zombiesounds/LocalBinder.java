package com.rennono.zombiesounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: it hands the service itself to the bound client.
 */
public class LocalBinder<S> extends Binder
{
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service)
    {
        // Held weakly, so the binder keeps no service alive; get() returns null once the service
        // is collected.
        serviceRef = new WeakReference<>(service);
    }
}
