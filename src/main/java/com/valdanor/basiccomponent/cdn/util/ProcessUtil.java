/*
 * Works out a short label for the current process and caches it for all later calls. The name
 * comes from the caller, from Application.getProcessName on API 28+, or from the running-process
 * list on older releases. The full name is then reduced to "main", to the suffix after ':', or to
 * "empty". A failed lookup is cached as "empty", so it is never retried.
 */
package com.valdanor.basiccomponent.cdn.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.Iterator;

public class ProcessUtil {
    /**
     * Once set, this value is returned by every later call, whatever argument is passed.
     */
    private static String cachedProcessName;

    /**
     * The processName argument only matters on the first call that finds the cache empty.
     */
    public static String getProcessName(String processName) {
        String current = cachedProcessName;
        if (current != null) {
            return current;
        }

        if (TextUtils.isEmpty(processName)) {
            String full = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                full = Application.getProcessName();
            } else {
                // Older releases find their own entry by matching Process.myPid() against the
                // running processes. If no entry matches or the lookup throws, full stays "".
                try {
                    ActivityManager am = (ActivityManager) NullSafeOps.safeGetSystemService(NewBaseApplication.getContext(), Context.ACTIVITY_SERVICE);
                    int pid = Process.myPid();
                    Iterator iterator = NullSafeOps.safeIterator(SafeActivityManager.safeGetRunningAppProcesses(am));
                    while (iterator.hasNext()) {
                        ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) iterator.next();
                        if (info.pid == pid) {
                            full = info.processName;
                            break;
                        }
                    }
                } catch (Throwable e) {
                    Logger.e("Cdn.ProcessUtil", "getProcessName throwable:" + e.toString());
                }
            }
            if (TextUtils.isEmpty(full)) {
                cachedProcessName = "empty";
            } else {
                cachedProcessName = toCustomName(full);
            }
            Logger.i("Cdn.ProcessUtil", "inner get full:" + full + ", custom:" + cachedProcessName);
        } else {
            cachedProcessName = toCustomName(processName);
            Logger.i("Cdn.ProcessUtil", "outer get full:" + processName + ", custom:" + cachedProcessName);
        }
        return cachedProcessName;
    }

    // "main" for the main process, otherwise the suffix after ':'
    private static String toCustomName(String processName) {
        // Examples: "com.example.app" gives "main" and "com.example.app:push" gives "push". A name
        // that splits into anything other than two parts, such as "a:b:c", gives "empty".
        if (!processName.contains(":")) {
            return "main";
        } else {
            String[] temp = NullSafeOps.safeStringSplit(processName, ":");
            if (temp != null && temp.length == 2) {
                return temp[1];
            }
        }
        return "empty";
    }

}
