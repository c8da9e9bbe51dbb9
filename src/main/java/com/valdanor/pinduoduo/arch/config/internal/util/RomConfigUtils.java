/*
 * Collects device details for config requests: the security patch level, a vendor-prefixed ROM
 * version and the manufacturer. getDeviceInfo calls the two private helpers and puts each
 * non-empty result into a new map, so a missing value leaves its key absent rather than mapped to
 * an empty string.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.os.Build;
import android.os.PddSystemProperties;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

import java.util.HashMap;
import java.util.Map;

class RomConfigUtils {
    private static final String TAG = "RomConfigUtils";

    RomConfigUtils() {
    }

    static Map<String, String> getDeviceInfo() {
        HashMap hashMap = new HashMap();
        String securePatchVersion = getSecurePatchVersion();
        if (!TextUtils.isEmpty(securePatchVersion)) {
            SafeCalls.put((Map) hashMap, "secure_patch_version", (Object) securePatchVersion);
        }
        String formatRomVersion = formatRomVersion(RomOsUtil.getRomVersion());
        if (!TextUtils.isEmpty(formatRomVersion)) {
            SafeCalls.put((Map) hashMap, "rom_os_version", (Object) formatRomVersion);
        }
        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer)) {
            SafeCalls.put((Map) hashMap, "manufacturer", (Object) manufacturer);
        }
        Logger.info(TAG, "securePatchVersion is %s, romOsVersion is %s, manufacturer is %s", securePatchVersion, formatRomVersion, manufacturer);
        return hashMap;
    }

    /**
     * Returns "" for an empty ROM version or the literal text "null". Huawei, Oppo and Xiaomi
     * prefixes are stripped and replaced by a vendor tag, e.g. "EmotionUI_9.1.0" becomes
     * "huawei/9.1.0" and an Oppo "V7.1" becomes "oppo/7.1". Vivo versions are tagged but otherwise
     * unchanged, and any other case is returned as is.
     */
    private static String formatRomVersion(String romVersion) {
        if (TextUtils.isEmpty(romVersion) || SafeCalls.stringEquals("null", romVersion)) {
            return "";
        }
        if (RomOsUtil.isHuawei() && romVersion.startsWith("EmotionUI_")) {
            return "huawei/" + SafeCalls.substring(romVersion, 10);
        } else if (RomOsUtil.isOppo() && romVersion.startsWith("V")) {
            return "oppo/" + SafeCalls.substring(romVersion, 1);
        } else if (RomOsUtil.isVivo()) {
            return "vivo/" + romVersion;
        } else {
            if (!RomOsUtil.isXiaomi() || !romVersion.startsWith("V")) {
                return romVersion;
            }
            return "xiaomi/" + SafeCalls.substring(romVersion, 1);
        }
    }

    /**
     * Build.VERSION.SECURITY_PATCH exists only from API 23, hence the early "" below that level;
     * on Huawei a non-empty vendor property takes precedence over it.
     */
    private static String getSecurePatchVersion() {
        String securePatch;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "";
        }
        if (RomOsUtil.isHuawei()) {
            securePatch = PddSystemProperties.get("ro.huawei.build.version.security_patch");
            if (!TextUtils.isEmpty(securePatch)) {
                return securePatch;
            }
        }
        securePatch = Build.VERSION.SECURITY_PATCH;
        return securePatch;
    }
}
