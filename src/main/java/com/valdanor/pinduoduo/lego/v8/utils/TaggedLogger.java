/*
 * Extends ILegoLog with a settable tag and convenience methods that delegate to its e and i calls.
 * The code variants put the numeric code into the message, as "[e" + code + "], " for
 * errorWithCause, or through the "[e%d], %s" and "[i%d], %s" formats.
 */
package com.valdanor.pinduoduo.lego.v8.utils;

import com.valdanor.pinduoduo.lego.log.ILegoLog;

public interface TaggedLogger extends ILegoLog {

    void setTag(String tag);

    default void error(String tag, String message) {
        e(tag, message);
    }

    default void error(String tag, String message, Throwable cause) {
        e(tag, message, cause);
    }

    default void info(String tag, String message) {
        i(tag, message);
    }

    default void errorWithCause(String tag, int code, String message, Throwable cause) {
        e(tag, "[e" + code + "], " + message, cause);
    }

    default void errorFormat(String tag, int code, String message) {
        e(tag, "[e%d], %s", code, message);
    }

    default void infoFormat(String tag, int code, String message) {
        i(tag, "[i%d], %s", code, message);
    }

}
