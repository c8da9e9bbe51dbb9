package com.valdanor.station.common;

import android.os.SystemClock;

import com.tencent.mars.xlog.PLog;

/**
 * Tracks the short window after the signed-in app comes to the front, during which requests ask
 * the server not to move them onto the long link (HttpRequestBuilder's e_f_limit). The window
 * opens on setLoggedIn(true) and lasts setMinDelayMillis (2.5 s unless configured); in the
 * background it is closed.
 */
public class LoginStatusTracker {
    private static final String TAG = "Station.LoginStatus";
    private static volatile long minDelayMillis = 2500L;
    /**
     * elapsedRealtime when the window opened, -1 while none is open.
     */
    private static volatile long activeSince = -1L;

    public static void setMinDelayMillis(long delayMillis) {
        minDelayMillis = Math.max(0L, delayMillis);
    }

    public static void setLoggedIn(boolean active) {
        activeSince = active ? SystemClock.elapsedRealtime() : -1L;
    }

    public static boolean isLoginDelayPassed() {
        long since = activeSince;
        return since < 0 || SystemClock.elapsedRealtime() - since >= minDelayMillis;
    }

    /**
     * Logs a sign-in step: what happened, on which page, and how it ended.
     */
    public static void reportLoginStatus(String action, String page, String result) {
        PLog.i(TAG, "action: %s, page: %s, result: %s", action, page, result);
    }
}
