package com.android.meco.common.util;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Stand-in for the meco kernel SDK's log describer (the SDK is not served): null-safe text of
 * objects and maps for the kernel's log lines.
 */
public class FaceRecorder {
    private static final Gson GSON = new Gson();

    public static String describe(Object object) {
        return String.valueOf(object);
    }

    public static String format(Map<?, ?> map) {
        return String.valueOf(map);
    }

    public static String toJson(Object object) {
        if (object == null) {
            return "null";
        }
        try {
            return GSON.toJson(object);
        } catch (Exception e) {
            return String.valueOf(object);
        }
    }
}
