package com.rennono.zombiesounds;

import android.content.Context;
import android.content.res.Resources;

/**
 * The titles of the app's activities, by their index in the activity class list.
 */
final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    static String get(Context context, int index)
    {
        Resources resources = context.getResources();
        // Each entry names an activity; its title is the string resource named by the entry plus
        // "_activity_title", e.g. Main_activity_title.
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        // An index outside the list, or a missing string resource, gives an empty title.
        if (index < 0 || index >= classes.length)
            return "";
        int id = resources.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? resources.getString(id) : "";
    }
}
