/*
 * Same conversion as AlignConverter: an integer becomes a YogaAlign through YogaAlign.fromInt.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.facebook.yoga.YogaAlign;

public class AlignTypeConverter {
    public static YogaAlign toAlignType(int value) {
        return YogaAlign.fromInt(value);
    }
}
