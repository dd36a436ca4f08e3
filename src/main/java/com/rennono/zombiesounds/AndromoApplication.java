/*
 * Sets up the process-wide application: it installs MultiDex, keeps static handles to resources
 * and the application context, and counts started activities so a static ForegroundListener hears
 * each switch between foreground and background. onCreate then runs AppStartup and AppServices,
 * configures the AppRate rating prompt, and keeps an install date and a launch counter in the
 * rating library's preferences file.
 */
package com.rennono.zombiesounds;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication
{
    /**
     * Number of activities started but not yet stopped. Only the 0→1 and 1→0 changes notify the
     * listener: with A started (1, foreground), B started (2), A stopped (1), nothing fires for
     * the switch from A to B.
     */
    public int activityCount = 0;

    /**
     * Static, so it outlives any single activity, and null by default, which is why both callbacks
     * check it before calling.
     */
    public static ForegroundListener foregroundListener;

    /**
     * Returns null until onCreate has assigned appContext.
     */
    public static Context getAppContext()
    {
        return appContext;
    }

    private static Resources resources;
    private static Context appContext;

    /**
     * Passes appContext only on the background path, so a call before onCreate hands AppVisibility
     * null.
     */
    static void updateForegroundState(boolean inForeground) {
        if (inForeground) {
            AppVisibility.onForeground();
        }
        else {
            AppVisibility.onBackground(appContext);
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // before any startup code touches them.
        MultiDex.install(this);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
                // We are in foreground
                if (activityCount == 1 && foregroundListener != null) {

                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                // We are in background
                if (activityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // Both statics are assigned before AppStartup.run and AppServices.init, so getAppContext
        // returns the application context from this point on.
        resources = getResources();
        appContext = getApplicationContext();
        AppStartup.run();
        AppServices.init(this);

        // Prompt settings: one install day, zero launch times and a one-day remind interval.
        AppRate rateThisApp = AppRate.with(this);
        rateThisApp.setInstallDays(1);
        rateThisApp.setLaunchTimes(0);
        rateThisApp.setRemindInterval(1);
        rateThisApp.setMessage(R.string.rate_popup_text);

        // Record the install date on first launch, then count this launch for the rating prompt.
        if (getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        // Increments the stored count on every process start, for example 4 stored becomes 5;
        // apply writes the value asynchronously.
        int launchTimes = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;
        SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
    public static interface ForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }
}
