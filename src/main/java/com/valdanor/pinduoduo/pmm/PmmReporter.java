package com.valdanor.pinduoduo.pmm;

import java.util.Map;

/**
 * Supplies app, device and session details plus extra tags to the reporting module.
 */
public interface PmmReporter {
    com.valdanor.pinduoduo.pmm.cmt.SoLoader getSoLoader();

    /**
     * Implementations add entries to the given map instead of returning a new one.
     */
    void fillCommonTags(Map<String, String> tags);

    void fillCurErrExtraReportTags(Map<String, String> tags);

    void fillExtraTags(Map<String, String> tags);

    String getAppName();

    String getAppVersion();

    String getBuildId();

    String getCarrier();

    String getChannel();

    boolean isAnalyticsEnabled();

    boolean isDebug();

    String getDeviceId();

    String getSessionId();

    String getUserId();

    boolean isForeground();

    boolean isTestEnvironment();

    /**
     * Asked once at sampling init: true makes every report pass unsampled. A reporter that does
     * not ask for it keeps sampling on.
     */
    default boolean shouldIgnoreSampling() {
        return false;
    }
}
