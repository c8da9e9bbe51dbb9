/*
 * Finds the name of the current process. It first looks for this process's pid in the activity
 * manager's list of running processes. If that gives null or an empty string, it reads
 * /proc/<pid>/cmdline and strips the zero bytes at its ends. The result is null when both lookups
 * fail.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

class Utils {

    // ====================================================================================
    // process
    public static String getProcessName(Context context) {
        String processName = getProcessNameByAM(context);
        // TextUtils.isEmpty treats both null and "" as a miss, so either one falls back to the
        // cmdline read.
        if (TextUtils.isEmpty(processName)) {
            processName = getProcessNameByCmd();
        }
        return processName;
    }

    private static byte[] shrinkBytes(byte[] data) {
        int L = data.length;
        int l = 0;
        int r = L - 1;
        // cmdline is NUL-separated and padded with zeros, so l moves past leading zeros and r
        // moves back over trailing ones; for example {0,'a','b',0,0} gives l=1, r=2 and the copy
        // "ab".
        while (l < L && data[l] == 0) {
            l++;
        }
        // The r >= l bound handles an all-zero array: l ends at L and the copy is empty.
        while (r >= l && data[r] == 0) {
            r--;
        }

        // An empty array, or one with no zeros at either end, is returned as is without a copy.
        if (l == 0 && r == L - 1) {
            return data;
        } else {
            return Arrays.copyOfRange(data, l, r + 1);
        }
    }

    static String getProcessNameByCmd() {
        String processName = null;
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(new File("/proc/" + android.os.Process.myPid() + "/cmdline")));
            byte[] data = source.readByteArray();
            // Zeros between arguments stay in the string; only the outer ones are removed.
            processName = new String(shrinkBytes(data));
        } catch (Exception e) {
            // cmdline unreadable: no process name
        } finally {
            // Closing in finally releases the file even when reading throws; errors from close are
            // ignored.
            if (source != null) {
                try {
                    source.close();
                } catch (Exception ignored) {
                }
            }
        }
        return processName;
    }

    static String getProcessNameByAM(Context context) {
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> pids = SafeActivityManager.getRunningAppProcesses(
                (ActivityManager) SafeCalls.getSystemService(context, Context.ACTIVITY_SERVICE));
        if (pids != null) {
            Iterator iterator = SafeCalls.iterator(pids);
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) iterator.next();
                // The first entry with a matching pid wins; a null list or no match returns null.
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
