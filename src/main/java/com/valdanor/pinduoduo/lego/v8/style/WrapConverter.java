/*
 * Converts an integer to a YogaWrap by its numeric value through YogaWrap.fromInt.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.facebook.yoga.YogaWrap;

public class WrapConverter {
    public static YogaWrap toWrap(int value) {
        return YogaWrap.fromInt(value);
    }
}
