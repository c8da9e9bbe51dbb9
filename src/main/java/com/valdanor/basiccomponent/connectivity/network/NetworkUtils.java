package com.valdanor.basiccomponent.connectivity.network;

import android.content.Context;

import com.valdanor.basiccomponent.connectivity.util.NetworkStatus;

/**
 * Network checks for screens that must not start a request offline.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return NetworkStatus.isNetworkAvailable(context);
    }
}
