package com.valdanor.el.v8.regexp;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

/**
 * Builds exceptions whose message reads "[tag]:message", e.g. tag "io" and message "fail" give
 * "[io]:fail".
 */
public class ErrorFactory {
    public static Exception newException(String tag, String message) {
        return new Exception(formatMessage(tag, message));
    }
    public static RuntimeException newRuntimeException(String tag, String message) {
        return new RuntimeException(formatMessage(tag, message));
    }
    public static IllegalStateException newIllegalStateException(String tag, String message) {
        return new IllegalStateException(formatMessage(tag, message));
    }

    private static String formatMessage(String tag, String message) {
        // formatSafely is used for the formatting call instead of String.format.
        return SafeCalls.formatSafely("[%s]:%s", tag, message);
    }
}
