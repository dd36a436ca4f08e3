package com.rennono.zombiesounds;

import android.os.Environment;

final class Storage
{
    private Storage()
    {
    }

    /** True when external storage is mounted for writing. */
    static boolean isAvailable()
    {
        // Media mounted read-only reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
