/*
 * Reads and caches a short ROM version for two specific handheld models, and answers exact
 * model-name checks for others. init() must run before getRomVersion(), which returns null until
 * then and stays null on other devices or models. The version comes from a system property read
 * through reflection on android.os.SystemProperties, and any failure there is logged and
 * swallowed.
 */
package com.valdanor.station.util;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.commonutil.DeviceUtil;
import com.valdanor.station.common.appinfo.AppInfo;

import java.lang.reflect.Method;

public class DeviceRomUtil {
    /**
     * Set only by init(). It stays null when the device is not one of the two supported models.
     */
    private static String romVersion = null;

    public static void init() {
        if (!AppInfo.isPda()) {
            return;
        }
        // These are exact model-string matches. Any other model returns before system properties
        // are touched.
        if (!TextUtils.equals(DeviceUtil.getPhoneModel(), "NLS-NFT10") && !TextUtils.equals(DeviceUtil.getPhoneModel(), "NLS-PDD-D1")) {
            return;
        }
        String key = null;
        if (TextUtils.equals(DeviceUtil.getPhoneModel(), "NLS-NFT10")) {
            key = "ro.build.display.id";
        } else if (TextUtils.equals(DeviceUtil.getPhoneModel(), "NLS-PDD-D1")) {
            key = "ro.build.display.index";
        }

        if (key == null) {
            return;
        }

        Class<?> surportPdaClazz = null;
        try {
            surportPdaClazz = Class.forName("android.os.SystemProperties");
            Method method = surportPdaClazz.getMethod("get", String.class, String.class);
            // The static method is invoked with a null receiver. The second argument is the
            // default returned when the property is unset.
            romVersion = (String) method.invoke(null, key, "");
            // 取版本号最后一段作为短版本
            if (key.equals("ro.build.display.id") && romVersion != null) {
                // Example: "1.2.15" gives "15" and "1.2.015" gives "15"; any other segment count
                // gives "0", and a non-numeric last segment also gives "0".
                String[] strs = romVersion.split("\\.");
                if (strs.length == 3) {
                    try {
                        romVersion = "" + Integer.parseInt(strs[2]);
                    } catch (NumberFormatException e) {
                        romVersion = "0";
                    }
                } else {
                    romVersion = "0";
                }
            }
            PLog.i("PDD.PdaDeviceUtils", "rom version:" + romVersion);
        } catch (Throwable e) {
            PLog.i("PDD.PdaDeviceUtils", e.toString());

        }
    }

    public static String getRomVersion() {
        return romVersion;
    }

    /**
     * 是否是L2s设备
     */
    public static boolean isL2s() {
        return TextUtils.equals(DeviceUtil.getPhoneModel(), "L2s-pdd");
    }

    /**
     * 是否是新版DT50或CT58
     */
    public static boolean isDT50OrCT58(){
        return TextUtils.equals("DT50",DeviceUtil.getPhoneModel()) || TextUtils.equals(DeviceUtil.getPhoneModel(),"CT58 pro-PDD-D2");
    }
}
