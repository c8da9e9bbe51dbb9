/*
 * Creates a new CompatController from ShellClasses.pnnClass on every call by casting the
 * constructed instance. Returns null when none can be made.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.util.Log;

public class PnnCompatShell {
    private static final String TAG = "PnnManagerShell";

    /**
     * The final error line runs after a construction exception as well as when no class is
     * registered.
     */
    public static CompatController createPnnCompat() {
            if (ShellClasses.pnnClass != null) {
                try {
                    return (CompatController) ShellClasses.pnnClass.newInstance();
                } catch (Exception e) {
                    LogShell.getInstance().formatLog(TAG, "newInstance exception: ",
                            Log.getStackTraceString(e));
                }
            }
            LogShell.getInstance().error(TAG, "sHorizonCompatCls is null");
        return null;
    }
}
