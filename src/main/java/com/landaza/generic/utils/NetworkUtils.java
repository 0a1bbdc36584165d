/*
 * Reports whether the device has an active network that is connected, as Android's
 * ConnectivityManager sees it.
 */
package com.landaza.generic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * @param context the context whose ConnectivityManager is asked
     * @return whether there is an active, connected network
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, and a network that is still connecting is not counted.
        return networkInfo != null && networkInfo.isConnected();
    }
}
