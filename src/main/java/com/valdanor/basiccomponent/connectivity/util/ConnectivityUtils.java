package com.valdanor.basiccomponent.connectivity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as the system reports it.
 */
public class ConnectivityUtils {

    /** -1 without a connected network, else the ConnectivityManager type (0 mobile, 1 wifi, ...). */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (SecurityException e) {
            // no ACCESS_NETWORK_STATE: nothing is known
            return null;
        }
    }
}
