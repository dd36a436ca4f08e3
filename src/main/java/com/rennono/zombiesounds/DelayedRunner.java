/*
 * Repeats a task on the main thread: the wrapped runnable runs the task and posts itself again
 * after delayMillis, but only while scheduled is true, and cancel clears that flag and removes any
 * post still pending.
 */
package com.rennono.zombiesounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again, every delayMillis, while it is scheduled.
 */
final class DelayedRunner
{
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    boolean scheduled;
    final Runnable runnable;

    DelayedRunner(final Runnable task)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (scheduled)
                {
                    task.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void cancel()
    {
        scheduled = false;
        handler.removeCallbacks(runnable);
    }
}
