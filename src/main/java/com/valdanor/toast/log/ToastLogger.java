package com.valdanor.toast.log;

public class ToastLogger {
    private static boolean enabled;

    /**
     * Does nothing with its arguments, so errors passed here are dropped.
     */
    public static void logError(String message, Throwable throwable) {
        // Logging is a no-op.
    }
}
