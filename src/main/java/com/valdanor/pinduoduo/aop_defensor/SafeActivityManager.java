package com.valdanor.pinduoduo.aop_defensor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Display;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

import java.util.List;

/**
 * Guards for the system-service calls that throw on some devices (a null service, a
 * SecurityException or a dead system server): the failure is reported through
 * CrashDefensorHandler and the caller gets what the platform gives for "nothing" (null, a denied
 * permission, unchanged metrics).
 */
public class SafeActivityManager {

    /** The processes of this app that are running; null when the manager is null or the call fails. */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager am) {
        if (am == null) {
            report("ActivityManager.getRunningAppProcesses() throw npe, due to am is null", new NullPointerException());
            return null;
        }
        try {
            return am.getRunningAppProcesses();
        } catch (RuntimeException e) {
            report("ActivityManager.getRunningAppProcesses() throw " + e, e);
            return null;
        }
    }

    public static List<ActivityManager.RunningAppProcessInfo> safeGetRunningAppProcesses(ActivityManager am) {
        return getRunningAppProcesses(am);
    }

    /** PERMISSION_DENIED when there is no context or the check fails. */
    public static int checkSelfPermission(Context context, String permission) {
        if (context == null) {
            report("Context.checkSelfPermission() throw npe, due to context is null", new NullPointerException());
            return PackageManager.PERMISSION_DENIED;
        }
        try {
            return context.checkSelfPermission(permission);
        } catch (RuntimeException e) {
            report("Context.checkSelfPermission() throw " + e, e);
            return PackageManager.PERMISSION_DENIED;
        }
    }

    /** Whether this process holds the permission; PERMISSION_DENIED as checkSelfPermission. */
    public static int checkPermission(Context context, String permission) {
        if (context == null) {
            report("Context.checkPermission() throw npe, due to context is null", new NullPointerException());
            return PackageManager.PERMISSION_DENIED;
        }
        try {
            return context.checkPermission(permission, Process.myPid(), Process.myUid());
        } catch (RuntimeException e) {
            report("Context.checkPermission() throw " + e, e);
            return PackageManager.PERMISSION_DENIED;
        }
    }

    /** Fills metrics from the display; on failure the metrics are left as they were. */
    public static void getMetrics(Display display, DisplayMetrics metrics) {
        if (display == null || metrics == null) {
            report("Display.getMetrics() throw npe, due to display or metrics is null", new NullPointerException());
            return;
        }
        try {
            display.getMetrics(metrics);
        } catch (RuntimeException e) {
            report("Display.getMetrics() throw " + e, e);
        }
    }

    public static void safeGetMetrics(Display display, DisplayMetrics metrics) {
        getMetrics(display, metrics);
    }

    public static void getDisplayMetrics(Display display, DisplayMetrics metrics) {
        getMetrics(display, metrics);
    }

    /** null when the package is not installed or the call fails. */
    public static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName, int flags) {
        if (pm == null) {
            report("PackageManager.getApplicationInfo() throw npe, due to pm is null", new NullPointerException());
            return null;
        }
        try {
            return pm.getApplicationInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            report("PackageManager.getApplicationInfo() throw " + e, e);
            return null;
        }
    }

    public static void sendBroadcast(Context context, Intent intent) {
        if (context == null) {
            report("Context.sendBroadcast() throw npe, due to context is null", new NullPointerException());
            return;
        }
        try {
            context.sendBroadcast(intent);
        } catch (RuntimeException e) {
            report("Context.sendBroadcast() throw " + e, e);
        }
    }

    /** The active network, null when there is none, no manager, or the call fails. */
    public static android.net.NetworkInfo getActiveNetworkInfo(android.net.ConnectivityManager manager) {
        if (manager == null) {
            report("ConnectivityManager.getActiveNetworkInfo() throw npe, due to manager is null", new NullPointerException());
            return null;
        }
        try {
            return manager.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            report("ConnectivityManager.getActiveNetworkInfo() throw " + e, e);
            return null;
        }
    }

    private static void report(String message, Throwable t) {
        CrashDefensorHandler.reportCrash(101, message, t);
    }
}
