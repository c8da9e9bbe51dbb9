/*
 * Finds the current process's name, compares it with the package name, and answers whether the
 * device can run native inference. getCurrentProcessName first looks up this pid among the
 * ActivityManager's running processes. When no entry matches, it reads the name from /proc
 * instead. isMainProcess relies on that lookup, and isDeviceSupported defers entirely to CpuUtils.
 */
package com.valdanor.almighty.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;

import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;

public class DeviceSupport {
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        String packageName = NullSafeOps.safeGetPackageName(context);
        String processName = getCurrentProcessName(context);
        // The main process is named after the package; a process such as "pkg:remote", or a null
        // name, gives false.
        return TextUtils.equals(packageName, processName);
    }

    public static String getPackageName(Context ctx) {
        if (ctx == null) {
            return null;
        }
        return NullSafeOps.safeGetPackageName(ctx);
    }

    public static String getCurrentProcessName(Context context) {
        // Get pid of current process
        int pid  = android.os.Process.myPid();
        if (context == null) {
            return null;
        }
        ActivityManager activityManager = (ActivityManager) (NullSafeOps.safeGetSystemService(context, Context.ACTIVITY_SERVICE));
        if (activityManager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppList = SafeActivityManager.getRunningAppProcesses(activityManager);
        // A null list returns null at once without trying /proc; only a list that lacks this pid
        // reaches the fallback.
        if (runningAppList == null) {
            return null;
        }
        Iterator<ActivityManager.RunningAppProcessInfo> it = NullSafeOps.safeListIterator(runningAppList);
        while (it.hasNext()) {
            ActivityManager.RunningAppProcessInfo processInfo = it.next();
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        // Fall back to reading the process name from /proc/<pid>/cmdline
        FileInputStream in = null;
        try {
            // At most 128 bytes are read, so longer names are cut short.
            byte[] fileContent = new byte[128];
            in = new FileInputStream("/proc/" + pid + "/cmdline");
            int readSize = in.read(fileContent);
            if (readSize <= 0)
                return null;
            for (int index = 0; index < readSize; index++) {
                // cmdline ends the name with a NUL byte, so "com.app\0" gives "com.app"; bytes at
                // or above 0x80 read as negative in Java and also end the name.
                if (fileContent[index] <= 0) {
                    readSize = index;
                    break;
                }
            }
            // Bytes are decoded with the platform default charset.
            return new String(fileContent, 0, readSize);
        } catch (Exception e) {
            // Read errors are logged and fall through to return null.
            Logger.w("Almighty.AlmightyProcessUtils", "get running process error : %s", Log.getStackTraceString(e));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Whether this device can run the inference engine: its native code needs NEON (an arm64-v8a
     * ABI, or an ARM CPU whose cpuinfo lists neon), which CpuUtils decides.
     */
    public static boolean isDeviceSupported(Context context) {
        // The context is not used; the answer comes only from the ABI list and cpuinfo.
        return CpuUtils.supportsNeon();
    }
}
