/*
 * Chooses the transport for two remote-config network requests. The A/B experiment fetch returns a
 * SystemCallFetcher or a QuickCallFetcher behind the PendingRequest interface. The config fetch
 * goes through ConfigFetchClient, either by system call or by the CDN client. In both cases the
 * system path is taken only in the prod environment under extra switches, and every other case
 * takes the alternative path.
 */
package com.valdanor.pinduoduo.arch.config.call;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpWorker;
import com.valdanor.pinduoduo.arch.config.security.ReportConfig;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.List;

import xmg.mobilebase.common.base.info.BaseInfoProvider;

public class CallManager {


    /**
     * Set from outside through setUseSystemCall; it is the first of three conditions
     * buildAbExpCall checks before it picks SystemCallFetcher.
     */
    private static boolean useSystemCall;

    /**
     * Only stored and returned here; neither builder method reads it.
     */
    private static boolean systemCallEnabled;

    public static void setUseSystemCall(boolean systemCall) {
        useSystemCall = systemCall;
    }

    public static void setSystemCallEnabled(boolean enable) {
        systemCallEnabled = enable;
    }

    public static boolean isSystemCallEnabled() {
        return systemCallEnabled;
    }

    public static PendingRequest<AbExpWorker.ExpEntity> buildAbExpCall(Supplier<String> appKey,List<String> forceUpdateKeys, long expVersion, boolean ignoreCfgVer, long cfgVer, ConfigDelegate.Component component) {
        // SystemCallFetcher needs this flag, an environment of exactly "prod" and ReportConfig's
        // switch. If any one fails, QuickCallFetcher is built with the same arguments.
        if(useSystemCall && NullSafeOps.safeStringEquals("prod", BaseInfoProvider.get().getEnv())) {
            if (ReportConfig.isAbtestSystemCallOpen()) {
                Logger.i("PinRC.CallManager", "buildAbExpCall use systemCall");
                return new SystemCallFetcher(appKey, forceUpdateKeys, expVersion, ignoreCfgVer,cfgVer, component);
            }
        }
        Logger.i("PinRC.CallManager", "buildAbExpCall use quickCall");
        return new QuickCallFetcher(appKey, forceUpdateKeys, expVersion, ignoreCfgVer, cfgVer, component);
    }


    public static FetchResponse fetchConfig(String url, boolean requestFullConfig) throws Exception {
        // The system call is used only for full-config requests in prod with the AB switch on,
        // which is off by default. Exceptions from either client propagate to the caller.
        if(requestFullConfig && "prod".equals(BaseInfoProvider.get().getEnv()) && AbTest.isTrue("open_config_use_system_call_7010", false)) {
            Logger.i("PinRC.CallManager", "fetch config use system call");
            return ConfigFetchClient.getInstance().fetchBySystemCall(url);
        }
        Logger.i("PinRC.CallManager", "fetch config use cdnTransportClient");
        return ConfigFetchClient.getInstance().fetchByCdnClient(url);
    }
}
