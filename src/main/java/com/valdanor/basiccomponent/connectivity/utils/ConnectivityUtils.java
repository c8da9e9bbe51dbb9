package com.valdanor.basiccomponent.connectivity.utils;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Whether the active network is wifi.
 */
public class ConnectivityUtils {

    public static boolean isWifiConnected(Context context) {
        return com.valdanor.basiccomponent.connectivity.util.ConnectivityUtils.getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }
}
