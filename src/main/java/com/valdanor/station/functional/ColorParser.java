package com.valdanor.station.functional;

import android.graphics.Color;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;

/**
 * Colours given as text ("#RRGGBB", "#AARRGGBB" or a colour name), mostly by the server. A missing
 * or unreadable colour gives the fallback, transparent when none is given, instead of throwing.
 */
public class ColorParser {
    private static final String TAG = "Station.ColorParser";

    public static int parseColor(String color) {
        return parseColor(color, Color.TRANSPARENT);
    }

    public static int parseColor(String color, int fallback) {
        if (TextUtils.isEmpty(color)) {
            return fallback;
        }
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            PLog.w(TAG, "bad color: " + color);
            return fallback;
        }
    }

    public static int parseColorOrDefault(String color, int fallback) {
        return parseColor(color, fallback);
    }

    public static int parse(String color) {
        return parseColor(color);
    }
}
