/*
 * Maps an integer onto a YogaPositionType by its numeric value using YogaPositionType.fromInt.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.facebook.yoga.YogaPositionType;

public class PositionTypeConverter {
    public static YogaPositionType toPositionType(int value) {
        return YogaPositionType.fromInt(value);
    }
}
