/*
 * Reports whether the device has a smart bar, decided once when the class loads. Navigation-bar
 * queries are passed through to NavigationBarUtil.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.app.Activity;
import android.os.Build;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class SmartBarDetector {
    private static boolean hasSmartBar = detectSmartBar();

    public static boolean isSmartBar() {
        return hasSmartBar;
    }

    public static boolean hasNavigationBar(Activity activity, boolean enabled) {
        return NavigationBarUtil.hasNavigationBar(activity, enabled);
    }

    /**
     * True if Build declares a public hasSmartBar method or the maker is Meizu. getMethod throws
     * when the method is missing, so the catch decides by maker alone.
     */
    private static boolean detectSmartBar() {
        boolean isMeizu = isMeizu();
        try {
            return Build.class.getMethod("hasSmartBar") != null || isMeizu;
        } catch (Exception e) {
            return isMeizu();
        }
    }

    private static boolean isMeizu() {
        return NullSafeOps.safeStringEqualsIgnoreCase("meizu", Build.MANUFACTURER);
    }
}
