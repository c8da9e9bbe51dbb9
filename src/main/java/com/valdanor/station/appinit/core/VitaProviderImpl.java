/*
 * Answers the vita component manager's configuration hooks for this app. Most hooks return fixed
 * values or defer to the base adapter. The environment switches to online test for one ServiceEnv
 * value, the base URL can be overridden in debug or silent builds, and each key-value store is
 * wrapped in ExtendedPreferencesImpl. When the manager is ready it is handed to the
 * VitaComponentTaskManager held here. The config bridge, stats reporter and app-info provider are
 * new objects on each call.
 */
package com.valdanor.station.appinit.core;

import android.app.Application;
import android.app.PddActivityThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.VitaConfigAdapter;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.VitaManager.StatsReporter;
import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.web.kv.ExtendedPreferencesImpl;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.core.common.appinfo.AppInfoDelegate;

public class VitaProviderImpl extends VitaConfigAdapter {
    /**
     * Supplies the build number, app version, the value sent as network, and the device id for
     * provideAppInfoProvider.
     */
    private final AppInfoDelegate storage = new AppInfoProvider();
    /**
     * Receives the manager in onManagerReady; nothing else in this class calls it.
     */
    private final VitaComponentTaskManager updateHandler = new VitaComponentTaskManager();

    @Override
    public Map<String, String> getCommonParams() {
        // A new empty map on each call, so a caller that adds entries shares nothing with other
        // callers.
        return new HashMap<>(0);
    }

    @Override
    public String getChannel() {
        return "";
    }

    @Override
    public ExtendedPreferences createFetcher(String path, boolean isGlobal, String fileName) {
        // fileName plays no part: the store is chosen by path and isGlobal alone. The elapsed
        // milliseconds for opening it are logged.
        long t0 = SystemClock.elapsedRealtime();
        KvStore kvStore = KvStoreFactory.getKvStore(path, isGlobal);
        ExtendedPreferences ret = new ExtendedPreferencesImpl(kvStore);
        Logger.i("vita.VitaProviderImpl", "create MMKV instance cost: %d", SystemClock.elapsedRealtime() - t0);
        return ret;
    }

    @Override
    public ComponentApi.Environment2 getEnvironment() {
        // Only an env value of 2 maps to ONLINE_TEST; any other value defers to the base class.
        return ServiceEnv.getEnv() == 2 ? ComponentApi.Environment2.ONLINE_TEST : super.getEnvironment();
    }

    /**
     * Vita's server; in debug or silent builds a stored "vita_base_url" (startup switch store) points
     * it elsewhere, as EnvConfig does for the API.
     */
    @Override
    public String getBaseUrl() {
        if (AppInfo.isDebugEnabled() || AppInfo.isSilent()) {
            String custom = ServiceEnv.startupSwitch.getString("vita_base_url", "");
            // An empty stored value falls through to the default, so clearing the key restores the
            // normal server. Other builds never read the store.
            if (!TextUtils.isEmpty(custom)) {
                return custom;
            }
        }
        return super.getBaseUrl();
    }

    @Override
    public void onManagerReady(VitaManager vitaManager) {
        updateHandler.initialize(vitaManager);
    }

    @Override
    public Application getApplication() {
        return PddActivityThread.getApplication();
    }

    @Override
    public ConfigProvider getConfigProvider() {
        // A new bridge on every call; no instance is kept.
        return new VitaConfigBridge();
    }

    @Override
    public StatsReporter getStatsListener() {
        // A new reporter on every call, like the config bridge above.
        return new VitaReporter();
    }

    /**
     * The app info vita sends with its requests, read from the app's own AppInfoDelegate.
     */
    @Override
    public com.valdanor.pinduoduo.arch.vita.http.AppInfoProvider provideAppInfoProvider() {
        return new com.valdanor.pinduoduo.arch.vita.http.AppInfoProvider() {
            @Override
            public String buildNo() {
                return storage.getVersionCode();
            }

            @Override
            public String appVersion() {
                return storage.getAppVersion();
            }

            @Override
            public long internalNo() {
                // A fixed 0 here, not the manifest value that RequestInfoUtils.getInternalNo
                // reads.
                return 0;
            }

            @Override
            public String operator() {
                // Always empty, not the SIM operator that RequestInfoUtils.getOperator looks up.
                return "";
            }

            @Override
            public String network() {
                // AppInfoDelegate's getAppName gives the network type.
                return storage.getAppName();
            }

            @Override
            public String channel() {
                // Delegates to getChannel, so it is "" unless a subclass overrides that method.
                return getChannel();
            }

            @Override
            public String deviceId() {
                return storage.getBasekitId();
            }
        };
    }

    @Override
    public long getCreateTime() {
        // The same process create time that RequestInfoUtils.getStartTime returns.
        return ProcessInfo.appCreateTime;
    }
}
