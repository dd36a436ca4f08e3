package com.rennono.zombiesounds;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A preference screen whose onCreatePreferences override does nothing, so no preferences are added.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }
}
