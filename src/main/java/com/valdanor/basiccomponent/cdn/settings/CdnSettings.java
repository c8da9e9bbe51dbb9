/*
 * Settings read by the CDN component, including AB keys, a strategy id, a polling interval,
 * session and trace ids, and a keyed lookup with a fallback value.
 */
package com.valdanor.basiccomponent.cdn.settings;

public interface CdnSettings {


    String getMonitorAbKey();

    String getMarmotAbKey();

    long getStrategyId();

    int getPollingInterval();

    String getRecoveryStrategy();

    String getErrorCodes();

    String getSessionId();

    String getTraceId();

    String resolve(String key, String defaultVal);


}
