package com.valdanor.pinduoduo.basekit.commonutil;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import java.lang.reflect.Method;

/**
 * The device's model names and settings.
 */
public class DeviceUtil {

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Maker and model, e.g. "Xiaomi MI 8".
     */
    public static String getPhoneModelWithManufacturer() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The model's marketing name where the ROM publishes one, else the model.
     */
    public static String getMarketModel() {
        String name = systemProperty("ro.product.marketname");
        if (TextUtils.isEmpty(name)) {
            name = systemProperty("ro.config.marketing_name");
        }
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    /**
     * The build's incremental (OTA) version.
     */
    public static String getOtaVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    /**
     * The API level the device first shipped with ("ro.product.first_api_level"); the running
     * level when the ROM does not publish it.
     */
    public static int getFirstApiLevel() {
        String level = systemProperty("ro.product.first_api_level");
        try {
            return TextUtils.isEmpty(level) ? Build.VERSION.SDK_INT : Integer.parseInt(level.trim());
        } catch (NumberFormatException e) {
            return Build.VERSION.SDK_INT;
        }
    }

    /**
     * The ROM's build date as it publishes it ("ro.build.date"); "" when absent.
     */
    public static String getBuildDate() {
        String date = systemProperty("ro.build.date");
        return date == null ? "" : date;
    }

    /**
     * Whether a spoken-feedback accessibility service (touch exploration) is on.
     */
    public static boolean enableAccessibility() {
        Context context = PddActivityThread.getApplication();
        AccessibilityManager manager = context == null ? null
                : (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    private static String systemProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
