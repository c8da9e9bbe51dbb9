/*
 * Holds process-wide static flags for whether recording may be used. Each setter only sets its
 * flag to true, and nothing shown clears a flag afterwards. Recording counts as supported only
 * while it is neither forbidden nor unsupported.
 */
package com.valdanor.video_record_core.util;

public class RecordAbility {
    private static String TAG = "RecordAbility";

    private static boolean forbidden = false;
    private static boolean unsupported = false;

    private static boolean blocked = false;


    public static boolean isSupported() {
        if (forbidden) {
            return false;
        }
        return !unsupported;
    }

    public static boolean isNotBlocked() {
        return !blocked;
    }

    public static void setForbidden() {
        RecordAbility.forbidden = true;
    }

    public static void setUnsupported() {
        RecordAbility.unsupported = true;
    }

    public static void setBlocked() {
        RecordAbility.blocked = true;
    }
}
