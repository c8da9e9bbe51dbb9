package com.android.meco.core.track;

import com.android.common.util.report.StaticResourceMetrics;

import java.util.Map;

/**
 * Stand-in for the meco kernel SDK's reporting interface (the SDK is not served): the kernel's
 * counters and key-value reports go through the app's implementation (MecoTrackerAdapter).
 * Resource metrics have the SDK's plain default: the app's reporter takes none of them.
 */
public interface MecoReporter {
    void report(int rid, int errorCode);

    void reportDaily(int rid, int errorCode);

    void reportKV(int rid, Map<String, String> strTags, Map<String, String> strValues, Map<String, Long> longValues);

    void reportPMM(int rid, Map<String, String> stringTags, Map<String, String> stringValues, Map<String, Long> longValues);

    default void reportStaticResourceMetrics(StaticResourceMetrics metrics) {
    }
}
