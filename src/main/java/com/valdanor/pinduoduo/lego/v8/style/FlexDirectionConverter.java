/*
 * Turns an integer into a YogaFlexDirection by its numeric value using YogaFlexDirection.fromInt.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.facebook.yoga.YogaFlexDirection;

public class FlexDirectionConverter {
    public static YogaFlexDirection toFlexDirection(int value) {
        return YogaFlexDirection.fromInt(value);
    }
}
