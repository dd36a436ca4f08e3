/*
 * Answers, from the system connectivity service reached through the application context, whether
 * the device is on wifi.
 */
package com.rennono.zombiesounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /** True when the active network is wifi. */
    static boolean isOnWifi()
    {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No connectivity service, no active network, or a wifi network not yet connected all
        // count as not on wifi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
