package com.rennono.zombiesounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: no ad is loaded, and the ad area is left
 * empty and gone.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void loadAd(Activity activity, LinearLayout layout)
    {
        if (layout != null)
        {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void reset()
    {
    }
}
