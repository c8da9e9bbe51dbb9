/*
 * Lists the app's running processes from ActivityManager as ProcInfo entries. It also checks
 * whether a given process is alive. fastGetRunningAppProcess keeps one static list shared by all
 * callers and rebuilds it at most once per UPDATE_TIMEOUT of uptime. isProcessAlive scans that
 * cached list, so its answer can be up to about 1.5 seconds old.
 */
package com.valdanor.pinduoduo.process_stats.utils;

import android.app.ActivityManager;
import android.app.PddActivityThread;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PowerProcessUtils {
    private static final String TAG = "PowerIpc.PowerProcessUtils";
    /**
     * Cache lifetime in milliseconds of SystemClock.uptimeMillis, the clock the refresh checks
     * use.
     */
    private static final long UPDATE_TIMEOUT = 1500;
    private static List<ProcInfo> sProcInfoCacheList = new ArrayList<>();
    /**
     * Starts at 0, so the first call always refreshes once uptime exceeds 1500 ms.
     */
    private static long sUpdateTime = 0;

    public static List<ProcInfo> fastGetRunningAppProcess() {
        // For example, with sUpdateTime 10000 a call at uptime 11200 returns the cached list,
        // while a call at 11600 rebuilds it.
        if (SystemClock.uptimeMillis() - sUpdateTime > UPDATE_TIMEOUT) {
            synchronized (PowerProcessUtils.class) {
                // double check
                if (SystemClock.uptimeMillis() - sUpdateTime > UPDATE_TIMEOUT) {
                    sProcInfoCacheList = getRunningAppProcesses(PddActivityThread.getApplication());
                    sUpdateTime = SystemClock.uptimeMillis();
                }
            }

            Logger.i(TAG, "update proc list " + NullSafeOps.safeListSize(sProcInfoCacheList) + " " + sProcInfoCacheList);
        }
        return sProcInfoCacheList;
    }


    /**
     * Builds a new list on every call, one entry per process with its name and pid. If anything
     * throws, including a null process list from the system, the error is logged and the entries
     * added so far are returned, which can be an empty list.
     */
    public static List<ProcInfo> getRunningAppProcesses(Context context) {
        List<ProcInfo> list = new ArrayList<>();
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
                    ProcInfo para = new ProcInfo(runningAppProcessInfo.processName, runningAppProcessInfo.pid);
                    list.add(para);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return list;
    }


    /**
     * Passing -1 turns off the pid filter, so only the process name is compared.
     */
    public static boolean isProcessAlive(String processName) {
        return isProcessAlive(processName, -1);
    }

    /**
     * Returns true when a cached entry has an equal name and, if targetPid is positive, the same
     * pid. For example, targetPid 0 or -1 matches on name alone, while 1234 also needs pid 1234.
     */
    public static boolean isProcessAlive(String processName, int targetPid) {
        Iterator iterator = NullSafeOps.safeListIterator(fastGetRunningAppProcess());
        while (iterator.hasNext()) {
            ProcInfo info = (ProcInfo) iterator.next();
            if (targetPid > 0 && info.pid != targetPid) {
                continue;
            }

            if (TextUtils.equals(processName, info.name)) {
                return true;
            }
        }
        return false;
    }
}
