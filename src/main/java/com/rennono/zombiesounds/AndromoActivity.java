package com.rennono.zombiesounds;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import hotchemi.android.rate.AppRate;

/**
 * The base of the app's screens: lays out the content, sets up its toolbar and shows the rate
 * prompt once it is due.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen's parent, one of the app's screens listed in its parent class
     * names, exists to navigate up to.
     */
    static class ParentChecker
    {
        /**
         * True as soon as one listed parent class, other than this screen's own class, loads.
         * Names are taken relative to the app's package.
         */
        boolean isReachable(AndromoActivity activity, String themeName)
        {
            String packagePrefix = activity.getPackageName() + ".";
            for (String className : activity.getParentClassNamesArray())
            {
                String parentName = packagePrefix + className;
                // A screen listing itself as a parent does not count as reachable.
                if (parentName.equals(activity.getClass().getName()))
                    continue;
                try
                {
                    Class.forName(parentName);
                    return true;
                }
                catch (ClassNotFoundException e)
                {
                    // not part of this app
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up below.
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                // The toolbar must become the support action bar before getSupportActionBar
                // returns it.
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        // Runs after the toolbar set-up on every creation; AppRate decides whether the prompt is
        // due.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /** Once the screen has built its views, it gets the toolbar's colour. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null)
        {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; any other background, or none, gives
            // -1.
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(color, -1);
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Falls back to the window title when no action bar was set up, e.g. with the toolbar
     * disabled.
     */
    protected void setToolbarTitle(int titleResId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
        else
            setTitle(titleResId);
    }

    /** Called once the toolbar is set up, with its colour (-1 for none) and -1 as the index. */
    protected void onToolbarSwatchReady(int swatchColor, int index)
    {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** Called when an ad may be loaded again. */
    public void onDelayedAdLoad()
    {
    }
}
