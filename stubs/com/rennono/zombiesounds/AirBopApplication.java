package com.rennono.zombiesounds;

import android.app.Application;

/**
 * Stand-in for the push-notification SDK's application base class, which can't be had here. It
 * is a plain Application: no push registration is made.
 */
public class AirBopApplication extends Application
{
}
