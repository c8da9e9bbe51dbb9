package com.valdanor.pinduoduo.basekit.commonutil;

import android.os.Build;

/**
 * The device's security patch level, as the platform reports it.
 */
public class SecurityPatchUtils {

    /** The patch date ("2024-05-01"); "" before API 23, where the platform has no such field. */
    public static String getSecurityPatch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "";
        }
        String patch = Build.VERSION.SECURITY_PATCH;
        return patch == null ? "" : patch;
    }
}
