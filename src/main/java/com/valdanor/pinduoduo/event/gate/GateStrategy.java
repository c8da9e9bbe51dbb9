package com.valdanor.pinduoduo.event.gate;

public interface GateStrategy {
    boolean isAllowed(String url);

    boolean isForced();

    boolean isDenied(String appName);

    /**
     * Implementations that omit this report debug as off.
     */
    default boolean isDebug() {
        return false;
    }
}
