/*
 * Startup helpers that cache AB switches and the main-process answer in static fields. They
 * identify the current process by comparing its name with the app's process name, and they track
 * first launch in the "setting" preferences. Each cached value is read once and not refreshed
 * afterwards.
 */
package com.valdanor.station.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;

public class StartupUtils {
    private static boolean longLinkChecked = false;
    private static boolean longLinkEnabled = false;

    /**
     * Null means not yet read. After the first call this holds the AB result for the rest of the
     * process.
     */
    private static Boolean networkCostEnabled = null;

    public static boolean isNetworkCostEnabled() {
        if (networkCostEnabled == null) {
            networkCostEnabled = AbTest.isTrue("ab_station_network_cost_22200", false)
                    ? Boolean.TRUE
                    : Boolean.FALSE;
        }
        return UnboxGuard.unboxBoolean(networkCostEnabled);
    }

    // AB实验只拉取一次，之后返回缓存值
    public static boolean isLongLinkRequest() {
        // The first call reads the switch and logs with "1". Later calls log the cached value with
        // "2".
        if (!longLinkChecked) {
            longLinkEnabled = AbTest.isTrue("ab_request_long_link_22200", false);
            Logger.i("PDD.StartupUtils", "abLongLinkRequest1:" + longLinkEnabled);
            longLinkChecked = true;
            return longLinkEnabled;
        }
        Logger.i("PDD.StartupUtils", "abLongLinkRequest2:" + longLinkEnabled);
        return longLinkEnabled;
    }

    public static boolean ready = false;
    private static Boolean mainProcessCache = null;

    public static boolean isMainProcess(Context context) {
        // Once set, the cached answer is returned whatever context is passed later.
        if (mainProcessCache != null) {
            return UnboxGuard.unboxBoolean(mainProcessCache);
        }

        ApplicationInfo info = context.getApplicationInfo();
        String processName = null;
        if (info != null) {
            processName = info.processName;
        }
        if (TextUtils.isEmpty(processName)) {
            // Falls back to the package name when the application info has no process name.
            processName = NullSafeOps.safeGetPackageName(context);
        }
        String main = ProcessUtils.getCurrentProcessName(context);
        if (main == null || NullSafeOps.safeStringLength(main) == 0) {
            main = "";
        }
        // The current process is the main one when its name equals that expected name. An unknown
        // current name compares as empty.
        mainProcessCache = NullSafeOps.safeStringEquals(processName, main);
        return UnboxGuard.unboxBoolean(mainProcessCache);
    }

    public static boolean isTitanProcess(Context context){
        ApplicationInfo info = context.getApplicationInfo();
        String processName = null;
        if (info != null) {
            processName = info.processName;
        }
        if (TextUtils.isEmpty(processName)) {
            processName = NullSafeOps.safeGetPackageName(context);
        }
        String main = ProcessUtils.getCurrentProcessName(context);
        if (main == null || NullSafeOps.safeStringLength(main) == 0) {
            main = "";
        }

        // Matches a process named after the app's process plus ":titan", e.g. "com.a.b:titan".
        // This answer is not cached, so each call resolves both names again.
        return TextUtils.equals(processName + ":titan", main);
    }


    /**
     * 是否首次启动APP
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Defaults to true until markNotFirstLaunch has stored false.
        return sp.getBoolean("is_first", true);
    }

    /**
     * 用户已经启动过APP，标记下
     */
    public static void markNotFirstLaunch(Context context) {
        // commit writes synchronously, so isFirstLaunch sees false as soon as this returns.
        context.getSharedPreferences("setting", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_first", false)
                .commit();
    }

    public static String getProcessSuffix(Context context) {
        String main = ProcessUtils.getCurrentProcessName(context);
        if (main == null || NullSafeOps.safeStringLength(main) == 0) {
            main = "";
        }
        // The second part after splitting on ":" names the process: "com.a.b:push" gives "push",
        // and a name without a colon gives "main".
        String[] split = NullSafeOps.safeStringSplit(main, ":");
        if (split == null || split.length < 2) {
            return "main";
        } else {
            return split[1];
        }
    }
}
