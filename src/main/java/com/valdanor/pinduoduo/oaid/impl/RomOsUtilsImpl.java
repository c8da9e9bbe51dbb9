/*
 * Identifies the device's vendor ROM and its version by probing build system properties, then
 * answers per-vendor checks from that result. matchesRom runs the probe once and stores the name
 * and version in two fields. Later calls compare against the cached name, and getName and
 * getVersion call it with an empty string only to fill that cache. isMiui reads its property
 * directly on each call, and isFlyme adds a separate check that does not use the cache.
 */
package com.valdanor.pinduoduo.oaid.impl;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.oaid.interfaces.IRomOsUtil;

import java.lang.reflect.Method;

public class RomOsUtilsImpl implements IRomOsUtil {
    private String cachedName;
    private String cachedVersion;

    /**
     * Reads a property through the hidden android.os.SystemProperties.get(String) by reflection; a
     * null or empty value, or any reflection failure, yields defaultValue.
     */
    private  String getSystemProperty(String property, String defaultValue) {
        try {
            Class clPro = Class.forName("android.os.SystemProperties");
            Method method = clPro.getDeclaredMethod("get", String.class);
            method.setAccessible(true);
            String value = (String) method.invoke((Object) null, property);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Exception e) {
            Log.d("RomOsUtilsImpl", "Unable to read system properties");
        }

        return defaultValue;
    }

    private boolean checkSmartBar() {
        boolean alt = this.isMeizu();

        try {
            Method hasSmartBarMethod = Build.class.getMethod("hasSmartBar");
            // getMethod throws when the method is absent rather than returning null, so a normal
            // return here always yields true; the catch path falls back to the manufacturer check.
            return hasSmartBarMethod != null || alt;
        } catch (Exception e) {
            return this.isMeizu();
        }
    }

    private boolean isMeizu() {
        return NullSafeOps.safeStringEqualsIgnoreCase("meizu", Build.MANUFACTURER);
    }

    public boolean matchesRom(String rom) {
        // Once a name is cached the probe is skipped, so results stay fixed for the life of this
        // object.
        if (cachedName != null) {
            return NullSafeOps.safeStringEquals(cachedName, rom);
        }

        String name;
        String version;

        // Properties are tried in a fixed order, and the first non-empty one decides both the name
        // and the version; the first two properties map to the same name.
        version = getSystemProperty("ro.build.version.opporom", "");
        if (!TextUtils.isEmpty(version)) {
            name = "OPPO";
        } else {
            version = getSystemProperty("ro.build.version.oplusrom", "");
            if (!TextUtils.isEmpty(version)) {
                name = "OPPO";
            } else {
                version = getSystemProperty("ro.vivo.os.version", "");
                if (!TextUtils.isEmpty(version)) {
                    name = "VIVO";
                } else {
                    version = getSystemProperty("ro.build.version.emui", "");
                    if (!TextUtils.isEmpty(version)) {
                        name = "EMUI";
                    } else {
                        version = getSystemProperty("ro.miui.ui.version.name", "");
                        if (!TextUtils.isEmpty(version)) {
                            name = "MIUI";
                        } else {
                            version = getSystemProperty("ro.smartisan.version", "");
                            if (!TextUtils.isEmpty(version)) {
                                name = "SMARTISAN";
                            } else {
                                // With no vendor property set, the display string becomes the
                                // version and is matched case-insensitively against the marker by
                                // uppercasing it.
                                version = Build.DISPLAY;
                                if (version != null && version.toUpperCase().contains("FLYME")) {
                                    name = "FLYME";
                                } else {
                                    // Last resort: the uppercased manufacturer becomes the name,
                                    // and this is the only way the second names checked by isOppo
                                    // and isVivo can arise.
                                    name = Build.MANUFACTURER.toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
        }
        this.cachedName = name;
        this.cachedVersion = version;

        return TextUtils.equals(name, rom);
    }

    @Override
    public String getName() {
        if (cachedName == null) {
            // Passing an empty string only forces the probe; the boolean result is discarded.
            this.matchesRom("");
        }

        return cachedName;
    }

    @Override
    public String getVersion() {
        if (cachedVersion == null) {
            this.matchesRom("");
        }

        return cachedVersion;
    }

    @Override
    public boolean isEmui() {
        return this.matchesRom("EMUI");
    }

    @Override
    public boolean isFlyme() {
        return this.matchesRom("FLYME") || this.checkSmartBar();
    }

    @Override
    public boolean isMiui() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name", ""));
    }

    @Override
    public boolean isOppo() {
        // Either name satisfies the check; after the first call both comparisons read the cached
        // name only.
        return this.matchesRom("OPPO") || this.matchesRom("REALME");
    }

    @Override
    public boolean isVivo() {
        return this.matchesRom("VIVO") || this.matchesRom("BBK");
    }
}
