package com.rennono.zombiesounds;

/**
 * A background task that gets a track's info, and can be cancelled.
 */
interface TrackInfoTask
{
    /**
     * Same signature as AsyncTask.cancel, so an AsyncTask subclass meets this interface without
     * extra code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
