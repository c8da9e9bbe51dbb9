package com.valdanor.pinduoduo.basekit.util;

import android.os.Build;
import android.os.PddSystemProperties;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

/**
 * ROM版本信息：
 * 华为(HUAWEI/HONOR) -- EMUI version
 * 小米(XIAOMI/REDMI) -- MIUI version
 * oppo(OPPO) -- ro.build.version.opporom
 * oppo realme -- ro.build.version.oplusrom
 */
public class RomOsUtil {

    public static boolean isEmui() {
        return isRom("EMUI");
    }

    /**
     * Reads the property directly instead of using the cached name.
     */
    public static boolean isMiui() {
        return !TextUtils.isEmpty(PddSystemProperties.get("ro.miui.ui.version.name"));
    }

    public static boolean isVivo() {
        // VIVO comes from the property. BBK can only come from the manufacturer fallback.
        return isRom("VIVO") || isRom("BBK");
    }

    /**
     * REALME can only match through the manufacturer fallback, since both OPPO properties report
     * OPPO.
     */
    public static boolean isOppo() {
        return isRom("OPPO") || isRom("REALME");
    }

    public static boolean isFlyme() {
        return isRom("FLYME") || FlymeUtil.isFlyme();
    }

    /**
     * vivo's Funtouch OS, told by its version property.
     */
    public static boolean isFuntouch() {
        return !TextUtils.isEmpty(PddSystemProperties.get("ro.vivo.os.version"));
    }

    /**
     * The MIUI version name, such as "V125" for MIUI 12.5; empty off MIUI.
     */
    public static String getMiuiVersion() {
        return StringUtil.getNonNullString(PddSystemProperties.get("ro.miui.ui.version.name"));
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static boolean isSamsung() {
        return isRom("SAMSUNG");
    }

    /**
     * isRom("") fills the cache as a side effect, and its boolean result is ignored.
     */
    public static String getRomName() {
        if (null == romName) {
            isRom("");
        }
        return romName;
    }

    public static String getRomVersion() {
        if (null == romVersion) {
            isRom("");
        }
        return romVersion;
    }

    /**
     * If the input param is empty, make sure {@link #getRomName()} is not null.
     *
     * @param name rom name
     * @return true if @param name is equal to current rom name; false otherwise.
     */
    public static boolean isRom(String name) {
        // Computed on the first call and cached. Later calls compare case-sensitively, so names
        // passed in must be upper case.
        if (null != romName) {
            return NullSafeOps.safeStringEquals(romName, name);
        }
        String rom = null;
        String version = null;
        PropertyReader pr = PropertyReader.create();

        // Properties are tried in order and the first non-empty one wins. A device reporting both
        // opporom and emui versions counts as OPPO.
        if (!TextUtils.isEmpty(version = pr.getProperty("ro.build.version.opporom"))) {
            rom = "OPPO";
        } else if (!TextUtils.isEmpty(version = pr.getProperty("ro.build.version.oplusrom"))) {
            rom = "OPPO";
        } else if (!TextUtils.isEmpty(version = pr.getProperty("ro.vivo.os.version"))) {
            rom = "VIVO";
        } else if (!TextUtils.isEmpty(version = pr.getProperty("ro.build.version.emui"))) {
            rom = "EMUI";
        } else if (!TextUtils.isEmpty(version = pr.getProperty("ro.miui.ui.version.name"))) {
            rom = "MIUI";
        } else if (!TextUtils.isEmpty(version = pr.getProperty("ro.smartisan.version"))) {
            rom = "SMARTISAN";
        }

        // 无属性遇到的一般型号手机
        else {
            // Without a known property, the version is Build.DISPLAY and the name is FLYME or the
            // upper-cased manufacturer, so "Xiaomi" becomes "XIAOMI".
            version = Build.DISPLAY;
            if (null != version && version.toUpperCase().contains("FLYME")) {
                rom = "FLYME";
            } else {
                rom = StringUtil.getNonNullString(Build.MANUFACTURER).toUpperCase();
            }
        }

        RomOsUtil.romVersion = version;
        RomOsUtil.romName = rom;

        return TextUtils.equals(rom, name);
    }

    public static boolean isOppoManufacturer() {
        return NullSafeOps.safeStringEqualsIgnoreCase("oppo", Build.MANUFACTURER)
                || NullSafeOps.safeStringEqualsIgnoreCase("realme", Build.MANUFACTURER);
    }

    public static boolean isVivoManufacturer() {
        return NullSafeOps.safeStringEqualsIgnoreCase("vivo", Build.MANUFACTURER)
                || NullSafeOps.safeStringEqualsIgnoreCase("bbk", Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        return NullSafeOps.safeStringEqualsIgnoreCase("huawei", Build.MANUFACTURER);
    }

    public static boolean isHonor() {
        return NullSafeOps.safeStringEqualsIgnoreCase("honor", Build.MANUFACTURER);
    }

    /**
     * ROMs whose system installer checks and manages side-loaded APK installs: Huawei and Honor.
     */
    public static boolean isManagedInstallRom() {
        return isHuawei() || isHonor();
    }

    /**
     * ROMs that put their own installer in front of side-loaded APKs: OPPO/realme and vivo.
     */
    public static boolean isCustomInstallRom() {
        return isOppoManufacturer() || isVivoManufacturer();
    }

    /**
     * ROMs the app treats as special (as ToastUtil does): IUNI and 欧新.
     */
    public static boolean isSpecialRom() {
        String rom = getRomName();
        return !TextUtils.isEmpty(rom) && (rom.contains("IUNI") || rom.contains("欧新"));
    }

    public static boolean isXiaomi() {
        return NullSafeOps.safeStringEqualsIgnoreCase("xiaomi", Build.MANUFACTURER)
                || NullSafeOps.safeStringEqualsIgnoreCase("redmi", Build.MANUFACTURER);
    }

    /**
     * 判断是否oppo rom
     *
     * @return 是否oppo rom
     */
    public static boolean hasOppoRomProperty() {
        // Reads both properties on every call, bypassing the isRom cache.
        return !TextUtils.isEmpty(PddSystemProperties.get("ro.build.version.oplusrom", "")) || !TextUtils.isEmpty(PddSystemProperties.get("ro.build.version.opporom", ""));
    }

    private static volatile String romName = null;

    private static String romVersion = null;

    public enum MIUIVersion {
        UNKNOWN,
        V7,
        V8,
        V9,
        V10,
        V11,
        V12,
        V125,
        V130,
        V140
    }

}
