/*
 * Formats only a throwable's stack frames, each followed by a newline, without its message or
 * causes; a null or frameless throwable gives "".
 */
package com.valdanor.almighty.util;

public class ThrowableUtils {
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StackTraceElement[] elements = tr.getStackTrace();
        if (elements == null || elements.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : elements) {
            sb.append(element);
            sb.append('\n');
        }
        return sb.toString();
    }
}
