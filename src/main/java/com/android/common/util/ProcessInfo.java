/*
 * Reports the current process name and whether the runtime is 64-bit, caching each in a static
 * field after the first successful lookup.
 */
package com.android.common.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class ProcessInfo {

    private static String currentProcessName;
    private static Boolean is64BitCache;

    public static String getProcessName(Context context) {
        // Only a non-empty name is cached, so an empty or null lookup result is retried on the
        // next call.
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        currentProcessName = ProcessNames.getProcessName(context);

        return currentProcessName;
    }

    public static boolean is64Bit() {
        // API 23 and above ask Process directly, API 21 and 22 fall back to reflection, and
        // earlier versions are treated as 32-bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.os.Process.is64Bit();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return checkVmIs64Bit();
        }
        return false;
    }

    private static boolean checkVmIs64Bit() {
        // A reflection failure or a non-Boolean result is cached as false, so the reflective
        // lookup runs at most once.
        if (is64BitCache == null) {
            try {
                Class cls = Class.forName("dalvik.system.VMRuntime");
                final Method getRuntime = cls.getMethod("getRuntime", new Class[0]);
                final Object vmRuntime = getRuntime.invoke(null, new Object[0]);
                final Method is64Bit = cls.getMethod("is64Bit", new Class[0]);

                final Object obj = is64Bit.invoke(vmRuntime);
                if (obj instanceof Boolean) {
                    is64BitCache = (Boolean) obj;
                }
            } catch (Exception ignore) {
                is64BitCache = false;
            }
        }
        if (is64BitCache == null) {
            is64BitCache = false;
        }
        return is64BitCache;
    }

}
