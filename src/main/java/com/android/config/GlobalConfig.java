/*
 * Holds process-wide configuration in static fields, each overwritten by its own setter without
 * validation.
 */
package com.android.config;

public class GlobalConfig {

    /**
     * Only enabled is volatile, so a write through setEnabled is visible to other threads without
     * locking. The other fields lack that guarantee.
     */
    private static volatile boolean enabled;
    private static String label;
    private static String version;
    private static int level;
    private static int maxSize;
    private static int timeout;

    public static void setEnabled(boolean isEn) {
        GlobalConfig.enabled = isEn;
    }

    public static void setLabel(String label) {
        GlobalConfig.label = label;
    }

    public static void setVersion(String version) {
        GlobalConfig.version = version;
    }

    public static void setLevel(int level) {
        GlobalConfig.level = level;
    }

    public static void setMaxSize(int maxSize) {
        GlobalConfig.maxSize = maxSize;
    }

    public static void setTimeout(int timeout) {
        GlobalConfig.timeout = timeout;
    }
}
