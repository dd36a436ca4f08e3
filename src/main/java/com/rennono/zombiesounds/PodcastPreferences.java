package com.rennono.zombiesounds;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /** The podcast mode the user chose; streaming when none was chosen. */
    static PodcastMode getPodcastMode(Context context)
    {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("podcast_mode", PodcastMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no constant.
        return PodcastMode.valueOf(mode);
    }
}
