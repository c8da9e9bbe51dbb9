/*
 * Finds the current process name in up to three steps: Application.getProcessName on Android P and
 * later, then a reflective call to ActivityThread.currentProcessName, then a search of the running
 * processes for this pid. A failed step is logged as a warning and the next step is tried. An
 * empty string comes back when the pid is not found.
 */
package com.android.common.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

import meco.logger.MLog;

public class ProcessNames {

    /**
     * Keeps the API 28 call in its own class, which is reached only after the SDK check below.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static class ProcessNameApi28 {

        static String getProcessName(){
            return Application.getProcessName();
        }

    }

    static String getProcessName(Context ctx){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            try {
                return ProcessNameApi28.getProcessName();
            } catch (NoSuchMethodError e) {
                MLog.w("Meco.ApiCompatibilityUtils", "getProcessName: call method error", e);
            }
        }

        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method m = activityThread.getMethod("currentProcessName");
            return (String) m.invoke(null);
        } catch (Exception ex) {
            MLog.w("Meco.ApiCompatibilityUtils", "getProcessName: fallback to AM", ex);
            // Fall back to looking up the current pid among the running processes
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // This path is reached only when the reflective lookup throws, and it is the only
            // place ctx is used.
            for (ActivityManager.RunningAppProcessInfo info: am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
            MLog.w("Meco.ApiCompatibilityUtils", "getProcessName: get failed, return empty");
            return "";
        }
    }
}
