package com.valdanor.pinduoduo.pmm.utils;

import android.os.Build;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;

/**
 * The device values of the reports' common tags: "d" (the app's device id) and "osV".
 */
public class DeviceInfo {

    public static String getDeviceId() {
        return AppSession.getInstance().getDeviceId();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
