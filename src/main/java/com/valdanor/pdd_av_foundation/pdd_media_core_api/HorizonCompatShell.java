/*
 * Creates a fresh ActivityChecker from ShellClasses.activityCheckerClass on each call, with no
 * caching.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.util.Log;

public class HorizonCompatShell {
    private static final String TAG = "HorizonCompatShell";

    /**
     * The final error line runs both when no class is registered and after a construction
     * exception, so either case logs it before null is returned.
     */
    public static ActivityChecker createHorizonCompat() {
            if (ShellClasses.activityCheckerClass != null) {
                try {
                    return ShellClasses.activityCheckerClass.newInstance();
                } catch (Exception e) {
                    LogShell.getInstance().formatLog(TAG, "newInstance exception: ",
                            Log.getStackTraceString(e));
                }
            }
            LogShell.getInstance().error(TAG, "sHorizonCompatCls is null");
        return null;
    }
}
