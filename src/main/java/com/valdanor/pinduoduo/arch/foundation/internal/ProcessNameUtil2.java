/*
 * Looks up the current process name, first by matching Process.myPid() against the running-process
 * list from ActivityManager. If that gives a null or zero-length name, it reads
 * /proc/<pid>/cmdline and strips the zero bytes at its ends. Both lookups return null instead of
 * throwing when nothing is found.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

/**
 * 通过 ActivityManager 或 /proc/&lt;pid&gt;/cmdline 获取进程名的方法。
 */
class ProcessNameUtil2 {

    /**
     * 获取进程名。
     * <p>
     * 先从 ActivityManager 查找，找不到时读取 cmdline。
     *
     * @param context Context
     * @return 进程名，可能为 null
     */
    public static String getProcessName(Context context) {
        String name = findProcessName(context);
        if (TextUtils.isEmpty(name)) {
            // TextUtils.isEmpty treats a missing name and a zero-length name alike, so either one
            // triggers the cmdline fallback.
            name = readCmdlineProcessName();
        }
        return name;
    }

    /**
     * 通过 /proc/&lt;pid&gt;/cmdline 读取进程名。
     *
     * @return 进程名，可能为 null
     */
    static String readCmdlineProcessName() {
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(new File("/proc/" + Process.myPid() + "/cmdline")));
            // Any failure while opening, reading or decoding returns null from the catch. The
            // finally block closes the source in every case, and a close failure is ignored.
            byte[] allBytes = source.readByteArray();
            // The bytes are decoded with the platform default charset, and zero bytes are trimmed
            // only at the two ends.
            return new String(trimZeroBytes(allBytes));
        } catch (Exception e) {
            return null;
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 在 ActivityManager 的运行进程列表中按当前 pid 查找进程名。
     *
     * @return 进程名，可能为 null
     */
    static String findProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) com.valdanor.pinduoduo.aop_defensor.NullSafeOps.getSystemService(context, Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = com.valdanor.pinduoduo.aop_defensor.SafeActivityManager.getRunningAppProcesses(am);
        if (procs != null) {
            Iterator iterator = com.valdanor.pinduoduo.aop_defensor.NullSafeOps.iterator(procs);
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) iterator.next();
                // The first entry whose pid matches wins. Null is returned when the list is null
                // or has no match.
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * For example, {0,'a','b',0,0} gives start 1, end 2 and a copy holding "ab". An input needing
     * no trim is returned as the same array, and an all-zero input yields an empty array.
     */
    private static byte[] trimZeroBytes(byte[] array) {
        int n = array.length;
        int start = 0;
        int end = n - 1;

        while (start < n && array[start] == 0) {
            start++;
        }

        while (end >= start && array[end] == 0) {
            end--;
        }

        if (start == 0 && end == n - 1) {
            return array;
        }

        return Arrays.copyOfRange(array, start, end + 1);
    }
}
