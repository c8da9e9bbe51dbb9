/*
 * Fallback settings that also act as their own provider, returning fixed AB keys, identifiers and
 * names.
 */
package com.valdanor.basiccomponent.cdn.settings;

import java.util.UUID;

public class DefaultCdnConfig implements CdnSettings, CdnSettingsProvider {

    /**
     * Generated once when the class loads, so every instance reports the same value as both
     * session id and trace id for as long as the class stays loaded.
     */
    private static final String sessionId = UUID.randomUUID().toString();

    @Override
    public String getMonitorAbKey() {
        return "ab_cdn_open_monitor";
    }

    @Override
    public String getMarmotAbKey() {
        return "ab_cdn_open_marmot";
    }

    @Override
    public long getStrategyId() {
        return 70150;
    }

    @Override
    public int getPollingInterval() {
        return 30380;
    }

    @Override
    public String getRecoveryStrategy() {
        return "cdn.recovery_strategy";
    }

    @Override
    public String getErrorCodes() {
        return "cdn.error_codes_v3";
    }

    @Override
    public CdnSettings getSettings() {
        return this;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getTraceId(){
        return sessionId;
    }

    @Override
    public String resolve(String key, String defaultVal) {
        // Ignores the key and always returns the given default.
        return defaultVal;
    }
}
