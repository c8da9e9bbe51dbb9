/*
 * Logging contract with one key-and-message method per level. It also has a variant that carries a
 * Throwable and a formatted variant that takes a format string and varargs.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public interface Logger2 {
    void logVerbose(String key, String message);

    void logDebug(String key, String message);

    void logInfo(String key, String message);

    void logWarning(String key, String message);

    void logError(String key, String message);

    void logThrowable(String key, String message, Throwable throwable);

    void logFormatted(String tag, String fmt, Object...extra);
}
