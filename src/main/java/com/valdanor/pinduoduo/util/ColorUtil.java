/*
 * Resolves colors from resources or strings, falling back to a caller-supplied default when the
 * input can't be used.
 */
package com.valdanor.pinduoduo.util;

import android.app.PddActivityThread;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtil {
    public static int getColorOrDefault(int resId, int defaultColor) {
        Context context = PddActivityThread.getApplication();
        if (context == null) {
            return defaultColor;
        }
        if (context.getResources() == null) {
            return defaultColor;
        }
        // A resId that is not found still throws from getColor. The default covers only a missing
        // application or missing Resources.
        return context.getResources().getColor(resId);
    }

    public static int parseColorOrDefault(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }
        try {
            // Accepts forms such as "#RRGGBB" and "#AARRGGBB". Input like "#12" throws
            // IllegalArgumentException, which yields defaultColor.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
