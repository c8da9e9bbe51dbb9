/*
 * Routes error codes and throwables to TrackerToolShell.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.text.TextUtils;

public class StatHelper {
    /**
     * The no-track code is dropped because TrackerToolShell sends it here when no tracker exists.
     * Forwarding it would call reportCode again with no tracker and recurse without end. Every
     * other code goes out under 30518.
     */
    public static void reportError(String errorMessage) {
        if (! TextUtils.equals(errorMessage, "error_interface_no_track_impl")) {
            TrackerToolShell.getInstance().reportCode(30518, errorMessage);
        }
    }

    public static void reportThrowable(Throwable throwable) {
        TrackerToolShell.getInstance().reportThrowable(throwable);
    }
}
