/*
 * Converts an integer to a YogaJustify by its numeric value through YogaJustify.fromInt.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.facebook.yoga.YogaJustify;

public class JustifyConverter {
    public static YogaJustify toJustify(int value) {
        return YogaJustify.fromInt(value);
    }
}
