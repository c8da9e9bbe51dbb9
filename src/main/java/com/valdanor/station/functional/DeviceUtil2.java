package com.valdanor.station.functional;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.station.base.AppContextProvider;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * What the station sends about the device it runs on: its id (the Android ID, read once through
 * the sensitive-API guard), its model, its ROM and its mobile network operator.
 */
public class DeviceUtil2 {
    private static volatile String deviceId;

    /**
     * "" while the guard refuses or the id can't be read; not cached then, so a later call retries.
     */
    public static String getDeviceId() {
        return getDeviceId(AppContextProvider.getContext());
    }

    public static String getDeviceId(Context context) {
        String id = deviceId;
        if (TextUtils.isEmpty(id)) {
            id = context == null ? null
                    : SensitiveApiGuard.getSecureSetting(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                return "";
            }
            deviceId = id;
        }
        return id;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDevice() {
        return Build.MODEL;
    }

    public static String getDeviceInfo() {
        return Build.MODEL;
    }

    /**
     * The ROM's name in upper case (MIUI, EMUI, OPPO, VIVO, FLYME, or the maker, such as IUNI).
     */
    public static String getRomName() {
        return RomOsUtil.getRomName();
    }

    /**
     * The MCC+MNC of the registered network, "" without a SIM or telephony.
     */
    public static String getNetworkOperator(Context context) {
        if (context == null) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        return operator == null ? "" : operator;
    }

    /**
     * A device the system itself marks as low on RAM.
     */
    public static boolean isLowEndDevice() {
        Context context = AppContextProvider.getContext();
        ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }
}
