package com.valdanor.router.util;

import android.util.Log;

/**
 * Error log of the router.
 */
public final class RLog {
    private static final String TAG = "Router";

    private RLog() {
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable t) {
        Log.e(TAG, "router error", t);
    }
}
