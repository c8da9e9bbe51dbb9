/*
 * Reports whether this app's process appears in ActivityManager's running list with foreground
 * importance, answering false when the context, the service or the process list is missing, or
 * when the query throws.
 */
package com.valdanor.basiccomponent.connectivity.netstate;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Iterator;
import java.util.List;

public class ForegroundChecker {
    public static boolean isAppInForeground(Context context) {
        if(context == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) NullSafeOps.safeGetSystemService(context, Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        String packageName = NullSafeOps.safeGetPackageName(context);
        List<ActivityManager.RunningAppProcessInfo> processInfos = null;
        try {
             // A throw here is printed and leaves processInfos null, which falls through to false.
             processInfos = activityManager.getRunningAppProcesses();
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (processInfos != null && !processInfos.isEmpty()) {
            Iterator iterator = NullSafeOps.safeListIterator(processInfos);
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo) iterator.next();
                // Only a process whose name equals the package name counts, so a process named
                // like package:remote never matches; TextUtils.equals treats two nulls as equal.
                if (TextUtils.equals(processInfo.processName, packageName) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }
}
