package com.rennono.zombiesounds;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A preference screen whose a() override does nothing, so no preferences are added.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void a()
    {
    }
}
