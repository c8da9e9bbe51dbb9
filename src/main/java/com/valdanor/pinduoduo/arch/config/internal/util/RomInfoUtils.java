/*
 * Collects up to three device fields, the security patch level, a vendor-tagged ROM version and
 * the manufacturer, into a fresh map that the request builders copy into their parameters. Each
 * field is put only when non-empty, so the map may be empty but is never null. The patch level
 * prefers a vendor system property over the platform value.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.basekit.util.PropertyReader;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

import java.util.HashMap;
import java.util.Map;

public class RomInfoUtils {

    public static Map<String, String> getDeviceConfigMap() {
        Map<String, String> result = new HashMap<>();
        String securePatchVersion = getSecurePatchVersion();
        if (!TextUtils.isEmpty(securePatchVersion)) {
            NullSafeOps.safeMapPut(result, "secure_patch_version", securePatchVersion);
        }
        String romOsVersion = RomInfoUtils.formatRomOsVersion(RomOsUtil.getRomVersion());
        if (!TextUtils.isEmpty(romOsVersion)) {
            NullSafeOps.safeMapPut(result, "rom_os_version", romOsVersion);
        }
        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer)) {
            NullSafeOps.safeMapPut(result, "manufacturer", manufacturer);
        }
        Logger.i("RomConfigUtils", "securePatchVersion is %s, romOsVersion is %s, manufacturer is %s", securePatchVersion, romOsVersion, manufacturer);
        return result;
    }

    // 按厂商给系统版本加前缀
    private static String formatRomOsVersion(String osVersion) {
        // Empty input and the literal text "null" in any letter case both map to the empty string,
        // which getDeviceConfigMap then leaves out. A vendor branch needs both the vendor check
        // and, where given, the prefix match; otherwise the version is returned unchanged. For
        // example, on a Huawei device "EmotionUI_10.1" is cut from index 10, the length of
        // "EmotionUI_", giving "huawei/10.1"; on Oppo "V7.1" gives "oppo/7.1"; on vivo the version
        // is only prefixed.
        if (!TextUtils.isEmpty(osVersion) && !NullSafeOps.safeStringEqualsIgnoreCase("null", osVersion)) {
            if (RomOsUtil.isHuawei() && osVersion.startsWith("EmotionUI_")) {
                return "huawei/" + SafeOperations.safeSubstring(osVersion, 10);
            } else if (RomOsUtil.isOppo() && osVersion.startsWith("V")) {
                return "oppo/" + SafeOperations.safeSubstring(osVersion, 1);
            } else if (RomOsUtil.isVivo()) {
                return "vivo/" + osVersion;
            } else if (RomOsUtil.isXiaomi() && osVersion.startsWith("V")) {
                return "xiaomi/" + SafeOperations.safeSubstring(osVersion, 1);
            } else {
                return osVersion;
            }
        } else {
            return "";
        }

    }

    private static String getSecurePatchVersion() {
        String securePatchVersion = "";
        // Below Android M (API 23) the result stays empty, since Build.VERSION.SECURITY_PATCH
        // exists only from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (RomOsUtil.isHuawei()) {
                String sSecurePatchVersion = PropertyReader.create().getProperty("ro.huawei.build.version.security_patch");
                if (!TextUtils.isEmpty(sSecurePatchVersion)) {
                    securePatchVersion = sSecurePatchVersion;
                }
            }
            // The platform patch level is the fallback both when the Huawei property is empty and
            // on non-Huawei devices.
            if (securePatchVersion.isEmpty()) {
                securePatchVersion = Build.VERSION.SECURITY_PATCH;
            }
        }
        return securePatchVersion;
    }
}
