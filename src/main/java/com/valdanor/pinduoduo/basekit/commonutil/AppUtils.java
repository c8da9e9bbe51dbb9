package com.valdanor.pinduoduo.basekit.commonutil;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * What the system says of this app's process: whether it is in the foreground (its importance as
 * ActivityManager ranks it), and its name.
 */
public class AppUtils {

    /** Whether this process runs at foreground importance; false when the system can't tell. */
    public static boolean isAppOnForeground(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isForeground(Context context) {
        return isAppOnForeground(context);
    }

    public static String getProcessName(Context context) {
        return ProcessUtils.getProcessName(context);
    }
}
