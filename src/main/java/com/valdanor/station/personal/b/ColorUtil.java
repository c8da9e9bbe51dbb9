/*
 * Parses color strings with Android's Color.parseColor and returns a fallback for null, empty or
 * unparseable input. parseColor uses opaque white, 0xFFFFFFFF, as that fallback.
 */
package com.valdanor.station.personal.b;

import android.graphics.Color;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;

public class ColorUtil {


    public static int parseColor(String color) {
        return parseColorOrDefault(color, 0xFFFFFFFF);
    }

    public static int parseColorOrDefault(String color, int defaultColor) {
        if (!TextUtils.isEmpty(color)) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                Logger.e("ChatColorUtil", " color parse error, color string: " + color);
                return defaultColor;
            }
        }

        return defaultColor;
    }
}
