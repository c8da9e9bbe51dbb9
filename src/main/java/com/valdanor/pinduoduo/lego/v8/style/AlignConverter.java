/*
 * Converts an integer to YogaAlign by its numeric value through YogaAlign.fromInt.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.facebook.yoga.YogaAlign;

public class AlignConverter {
    public static YogaAlign toAlign(int value) {
        return YogaAlign.fromInt(value);
    }
}
