/*
 * Float.compare treats every NaN as equal, so this detects NaN.
 */
package com.valdanor.pinduoduo.lego.v8.utils;

public class FloatUtils {

    public static boolean isNaNValue(float val) {
        return Float.compare(val, Float.NaN) == 0;
    }
}
