package com.valdanor.pinduoduo.aop_defensor;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

/**
 * The parsing SafeCalls shares: an empty text gives 0 (false) quietly, a malformed one gives 0 and
 * is reported (code 104, as SafeCalls' other guards) instead of throwing NumberFormatException.
 */
public class ValueParser {

    public static int parseInt(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            report("Integer.parseInt()", e);
            return 0;
        }
    }

    public static long parseLong(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0L;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            report("Long.parseLong()", e);
            return 0L;
        }
    }

    public static float parseFloat(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0f;
        }
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            report("Float.parseFloat()", e);
            return 0f;
        }
    }

    /** true only for "true", in any case, as Boolean.parseBoolean. */
    public static boolean parseBoolean(String s) {
        return s != null && Boolean.parseBoolean(s.trim());
    }

    private static void report(String call, NumberFormatException e) {
        CrashDefensorHandler.reportCrash(104, call + " throw NumberFormatException", e);
    }
}
