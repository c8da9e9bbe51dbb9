package com.valdanor.basiccomponent.connectivity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a usable network right now, from the system's active network.
 */
public class NetworkStatus {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ConnectivityUtils.getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }
}
