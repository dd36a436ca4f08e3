/*
 * Tests what the application does when it starts under Robolectric. Robolectric calls the
 * Application's onCreate before each test, so one launch has already been recorded when a test
 * begins. The tests check the rate library's preferences, the services the app starts, the rate
 * dialog and the AppVisibility.inForeground flag. Screens are started through Host, so the
 * services are bound and the started intents are run.
 */
package com.rennono.zombiesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The application's start: launch counting, the rate prompt and foreground tracking. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences ratePrefs()
    {
        // The rate library keeps its own preferences file; mode 0 is private.
        return app.getSharedPreferences("android_rate_pref_file", 0);
    }

    /** The SAVE_CACHE requests the app has made, the intents before them passed over. */
    private int saveRequests()
    {
        // Each call to getNextStartedService takes an intent off the queue, so a later count sees
        // only new requests. Every SAVE_CACHE request must ask to save only if changed, or the
        // assertion fails.
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if ("com.rennono.zombiesounds.AudioCache.action.SAVE_CACHE".equals(intent.getAction()))
            {
                assertTrue(intent.getBooleanExtra("com.rennono.zombiesounds.extra.ONLY_IF_CHANGED", false));
                count++;
            }
        }
        return count;
    }

    @Test
    public void installDateIsWrittenOnceAndEachStartIsCounted()
    {
        // This state comes from the onCreate call Robolectric already made: an install date is
        // set, the launch count is 1, and the cache START was started first.
        long installDate = ratePrefs().getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0);
        assertEquals(1, ratePrefs().getInt("android_rate_launch_times", 0));
        assertEquals("com.rennono.zombiesounds.AudioCache.action.START", shadowOf(app).getNextStartedService().getAction());

        // A second onCreate must keep the install date and raise the count to 2.
        app.onCreate();
        assertEquals(installDate, ratePrefs().getLong("android_rate_install_date", 0));
        assertEquals(2, ratePrefs().getInt("android_rate_launch_times", 0));
    }

    @Test
    public void ratePromptShowsOnceDue() throws Exception
    {
        // AppRate keeps the first application it was given; under Robolectric each test has its own.
        java.lang.reflect.Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        // Once the singleton is cleared, the onCreate below sets AppRate up again with this test's
        // application.
        singleton.setAccessible(true);
        singleton.set(null, null);
        app.onCreate();
        new Host().startScreen();
        // The install date is only moments old, so no prompt is due yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The install date is moved two days back (2 × 86,400,000 ms) to make the prompt due.
        // commit writes it at once, so the next screen reads the new date.
        ratePrefs().edit().putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        new Host().startScreen();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.rate_popup_text),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void leavingTheForegroundSavesTheCacheButSwitchingScreensDoesNot()
    {
        // Host is built first so its services are bound before any screen starts.
        new Host();
        ActivityController<Audio115001> first = Robolectric.buildActivity(Audio115001.class).setup();
        assertTrue(AppVisibility.inForeground);
        // This drains the intents from the first screen's start, so the counts below see only what
        // pausing and stopping cause.
        saveRequests();

        // The second screen starts before the first one stops, as when switching screens, so the
        // app never counts as gone from the foreground.
        ActivityController<Audio115001> second = Robolectric.buildActivity(Audio115001.class).setup();
        first.pause().stop();
        assertTrue(AppVisibility.inForeground);
        assertEquals(0, saveRequests());

        // When the last started screen stops, the app leaves the foreground and exactly one save
        // request follows.
        second.pause().stop();
        assertFalse(AppVisibility.inForeground);
        assertEquals(1, saveRequests());
    }
}
