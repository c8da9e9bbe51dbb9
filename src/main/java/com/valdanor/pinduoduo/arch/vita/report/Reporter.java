/*
 * Defines the sink for analytics events, free-form logs, values and errors, plus two shortcuts.
 */
package com.valdanor.pinduoduo.arch.vita.report;

import java.util.Map;

public interface Reporter {
    void reportEvent(String eventName, Map<String, String> map);

    /**
     * Both shortcuts pass a null map, so every implementation must accept a null map argument.
     */
    default void reportSimpleEvent(String eventName) {
        reportEvent(eventName, null);
    }

    void logEvent(String tag, String value, Map<String, String> map);

    default void reportValue(String key, String value) {
        logEvent(key, value, null);
    }

    void reportThrowable(Throwable e);

    void logError(String tag, String message, Throwable tr);
}
