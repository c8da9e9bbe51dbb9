package com.valdanor.pinduoduo.safemode;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network check of the safe mode page, and leaving safe mode without a fix.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The user declined the fix: the start crash count starts over and the app opens as usual.
     */
    public static void exitSafeMode(Context context) {
        SafeModeManager.getInstance().exitSafeMode(context);
    }
}
