/*
 * Parses decimal int or long text, returning the given default for null or empty input and for
 * text the JDK parser rejects. Rejected text is logged as a warning.
 */
package com.valdanor.pinduoduo.net_base.hera.util;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;

public class NumberUtil2 {
    
    public static int parseIntOrDefault(String s, int defaultVlue) {
        if (TextUtils.isEmpty(s)) {
            return defaultVlue;
        }
        if (TextUtils.isEmpty(s)) {
            return defaultVlue;
        }

        try {
            // Integer.parseInt accepts an optional leading sign but no whitespace. A value outside
            // the int range, e.g. "2147483648", throws and yields the default.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Logger.w("NumberUtil", "parseInt s:%s, NumberFormatException", s);
            return defaultVlue;
        }
    }

    /**
     * 解析long，异常捕获
     */
    public static long parseLongOrDefault(String s, long defaultValue){
        if (TextUtils.isEmpty(s)) {
            return defaultValue;
        }

        try {
            // Same rules with the long range; e.g. " 5" with a space gives the default.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            Logger.w("NumberUtil", "parseInt s:%s, NumberFormatException", s);
            return defaultValue;
        }
    }
}
