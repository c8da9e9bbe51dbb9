/*
 * Formats an exception as its simple class name and message, e.g. "exceptionType:IOException
 * exceptionStr:reset". A null message appears as "null", and a null input or any failure gives "".
 */
package com.valdanor.pinduoduo.net_base.hera.util;

public final class ThrowableUtils2 {

    public static String describeThrowable(Throwable e) {
        if (e == null) {
            return "";
        }
        try {
            return "exceptionType:" + e.getClass().getSimpleName() + " exceptionStr:" + e.getMessage();
        } catch (Throwable ex) {
            return "";
        }
    }
}
