/*
 * Converts an integer to a YogaOverflow by its numeric value through YogaOverflow.fromInt.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.facebook.yoga.YogaOverflow;

public class OverflowConverter {
    public static YogaOverflow toOverflow(int value) {
        return YogaOverflow.fromInt(value);
    }
}
