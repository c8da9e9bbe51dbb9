/*
 * Tells which Android process the code runs in by comparing the current process name with a
 * package name.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class ProcessUtils {
    private static final String TAG = "Vita.ProcessUtils";

    public static boolean isMainProcess() {
        try {
            // Any exception while reading the application or process name yields false.
            return VitaContext.getDelegate().getApplication().getPackageName().equals(PddActivityThread.currentProcessName());
        } catch (Exception e) {
            Logger.error(TAG, "get isMainProcess exception", e);
        }

        return false;
    }

    public static boolean isTitanProcess() {
        // Matches only the process named after the package plus ":titan", as in
        // "com.example:titan".
        return TextUtils.equals(PddActivityThread.currentProcessName(), PddActivityThread.currentPackageName() + ":titan");
    }
}
