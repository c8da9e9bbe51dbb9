/*
 * Creates exceptions labelled with a tag. The three plain factories combine tag and message into
 * one formatted message. createCallJSException instead passes tag and message separately to
 * CallJSException.fromMessage.
 */
package com.valdanor.el.v8.regexp;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import xmg.mobilebase.lego.c_m2.CallJSException;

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

    public static CallJSException createCallJSException(String tag, String message) {
        return CallJSException.fromMessage(tag, message);
    }

    /**
     * For tag "re" and message "bad", the result is "[re]:bad". Formatting goes through
     * SafeCalls.formatSafely.
     */
    private static String formatMessage(String tag, String message) {
        return SafeCalls.formatSafely("[%s]:%s", tag, message);
    }
}
