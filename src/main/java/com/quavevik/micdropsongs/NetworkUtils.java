/*
 * Reports connectivity through the static context that AudioCacheApplication saves, so it needs
 * that onCreate to have run first.
 */
package com.quavevik.micdropsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
    /**
     * True when the active network is connected.
     */
    public static boolean isConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) AudioCacheApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Having no active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
