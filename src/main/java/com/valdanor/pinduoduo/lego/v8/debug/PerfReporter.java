package com.valdanor.pinduoduo.lego.v8.debug;

import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;

import java.util.Map;
import java.util.UUID;

/**
 * Request timing records for the debug bridge (template, lib and fetch requests): each request
 * gets an id, and its start, success and failure go to DebugRegistry, which drops them when no
 * debug bridge is attached.
 */
public final class PerfReporter {

    private PerfReporter() {
    }

    public static String newUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Seconds between t0 and now, both in milliseconds.
     */
    public static float elapsed(long now, long t0) {
        return (now - t0) / 1000.0f;
    }

    public static void reportStart(String url, long timeMs, float elapsedSeconds, String id) {
        DebugRegistry.getInstance().requestOnSend(url, timeMs, elapsedSeconds, id);
    }

    public static void reportSuccess(String url, long timeMs, float elapsedSeconds, Map<String, String> headers, String id) {
        DebugRegistry.getInstance().requestOnSuccess(url, timeMs, elapsedSeconds, headers, id);
    }

    public static void reportFailure(String url, long timeMs, float elapsedSeconds, String id, String message) {
        DebugRegistry.getInstance().requestOnFail(url, timeMs, elapsedSeconds, message, id);
    }
}
