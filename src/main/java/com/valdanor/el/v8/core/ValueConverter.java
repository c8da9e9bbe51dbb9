/*
 * Turns a JsValue into an int according to its type code.
 */
package com.valdanor.el.v8.core;

import com.valdanor.pinduoduo.m2.value.JsValue;

public class ValueConverter {
    public static int toInt(JsValue object) {
        switch (object.type) {
        case 1:
            return (int) object.longValue;
        case 4:
            return (int) object.longValue;

        // A double is cast to long, then to int, which keeps the low 32 bits, and NaN or infinity
        // give 0. Example: 4294967301.7 becomes 4294967301, then 5.
        case 3:
            if (!Double.isNaN(object.doubleValue) && !Double.isInfinite(object.doubleValue)) {
                return (int) ((long) object.doubleValue);
            }
            return 0;

        default:
            return (int) object.longValue;
        }
    }
}
