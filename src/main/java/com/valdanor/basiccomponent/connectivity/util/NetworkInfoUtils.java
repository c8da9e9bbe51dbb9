package com.valdanor.basiccomponent.connectivity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Names the active network: its type name, plus the carrier's extra info (the APN, or the wifi
 * SSID where the system gives it), so two different networks of one type tell apart.
 */
public class NetworkInfoUtils {

    /** Null without a connected network. */
    public static String getNetworkName(Context context) {
        NetworkInfo info = ConnectivityUtils.getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return null;
        }
        String extra = info.getExtraInfo();
        return info.getTypeName() + (extra == null || extra.isEmpty() ? "" : ":" + extra);
    }

    public static boolean isWifi(Context context) {
        return ConnectivityUtils.getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }
}
