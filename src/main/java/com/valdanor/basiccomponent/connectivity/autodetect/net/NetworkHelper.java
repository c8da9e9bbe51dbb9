/*
 * Static pass-throughs that forward each argument unchanged to the platform call and return its
 * result as is.
 */
package com.valdanor.basiccomponent.connectivity.autodetect.net;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * Thin wrappers around Network and ConnectivityManager calls.
 */
public final class NetworkHelper {


    /**
     * A null network throws NullPointerException here, since the method is called on it directly
     * without a check.
     */
    public static long getNetworkHandle(Network network) {
        return network.getNetworkHandle();
    }

    public static Network getActiveNetwork(ConnectivityManager connectivityManager) {
        return connectivityManager.getActiveNetwork();
    }

    public static NetworkInfo getNetworkInfo(ConnectivityManager connectivityManager, Network network) {
        return connectivityManager.getNetworkInfo(network);
    }
}
