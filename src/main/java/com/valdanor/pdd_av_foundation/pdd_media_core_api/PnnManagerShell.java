/*
 * Creates a new SessionStarter from ShellClasses.horizonClass on every call. Returns null when the
 * class is unset or construction throws.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.util.Log;

public class PnnManagerShell {
    private static final String TAG = "PnnManagerShell";

    /**
     * Both null outcomes end with the error line; an exception's stack trace is logged first.
     */
    public static SessionStarter createPnnManager() {
            if (ShellClasses.horizonClass != null) {
                try {
                    return (SessionStarter) ShellClasses.horizonClass.newInstance();
                } catch (Exception e) {
                    LogShell.getInstance().formatLog(TAG, "newInstance exception: ",
                            Log.getStackTraceString(e));
                }
            }
            LogShell.getInstance().error(TAG, "sHorizonCompatCls is null");
        return null;
    }
}
