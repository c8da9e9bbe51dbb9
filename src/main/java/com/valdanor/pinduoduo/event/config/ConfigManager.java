/*
 * Lazily builds per-domain and general event upload settings and caches them in one process-wide
 * instance. Each getter returns the cached value if present; otherwise it asks
 * EventDelegateFacade, falls back to a default-constructed config when that returns null, logs the
 * result and caches it, so the delegate is asked at most once per domain and once for the general
 * config. Both getters are synchronized on the instance, so concurrent first calls do not build
 * two configs.
 */
package com.valdanor.pinduoduo.event.config;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.event.delegate.EventDelegateFacade;
import com.valdanor.pinduoduo.event.log.EventLogger;

import java.util.HashMap;

public class ConfigManager {

    private final HashMap<String, EventDomainConfig> domainConfigs = new HashMap<>(5);
    private EventGeneralConfig generalConfig;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized EventDomainConfig getDomainConfig(String domain) {
        // A cached default counts as a hit too, so a domain the delegate had no config for keeps
        // the defaults for the life of the process.
        EventDomainConfig config = (EventDomainConfig) NullSafeOps.safeHashMapGet(domainConfigs, domain);
        if (config != null) return config;

        config = EventDelegateFacade.getDomainConfig(domain);
        if (null == config) {
            EventLogger.infof("Event.ConfigManager", "use default domain config for %s", domain);
            config = new EventDomainConfig();
        }

        EventLogger.infof("Event.ConfigManager", "getDomainConfig %s %s", domain, config);
        // Cached before returning so later callers share this exact object; changes made through
        // its setters are seen everywhere.
        NullSafeOps.safeHashMapPut(domainConfigs, domain, config);

        return config;
    }

    public synchronized EventGeneralConfig getGeneralConfig() {
        if (generalConfig != null) {
            return generalConfig;
        }

        generalConfig = EventDelegateFacade.getGeneralConfig();
        if (null == generalConfig) {
            EventLogger.info("Event.ConfigManager", "use default general config");
            generalConfig = new EventGeneralConfig();
        }
        EventLogger.info("Event.ConfigManager", "getGeneralConfig " + generalConfig);

        return generalConfig;
    }

    /**
     * The JVM initializes Holder only on the first getInstance call, which creates exactly one
     * ConfigManager without explicit locking.
     */
    private static class Holder {
        private static final ConfigManager INSTANCE = new ConfigManager();
    }
}
