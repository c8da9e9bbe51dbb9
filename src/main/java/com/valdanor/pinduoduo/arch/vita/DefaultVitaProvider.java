/*
 * Supplies a fixed configuration: an empty channel, zero create time, the current application,
 * dummy preference, config and stats objects, ComponentStoreImpl as update gate and a
 * NoopVitaManager. Each getter that returns a map, store, provider or manager builds a new one per
 * call, so callers needing shared state must keep the returned object.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.app.Application;
import android.app.PddActivityThread;

import com.valdanor.pinduoduo.arch.vita.core.ComponentStoreImpl;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyConfigCenter;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyVitaReporter;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Default configuration.
 * <p>
 * Most importantly, disable updating of components.
 */
public class DefaultVitaProvider implements VitaConfig {

    @Override
    public String getChannel() {
        return "";
    }

    @Override
    public Application getApplication() {
        return PddActivityThread.currentApplication();
    }

    @Override
    public long getCreateTime() {
        return 0L;
    }

    @Override
    public Map<String, String> getCommonParams() {
        return new HashMap<>();
    }

    @Override
    public ExtendedPreferences createFetcher(String name, boolean compatible, String namespace) {
        // All three arguments are ignored and a new DummySharePreference comes back each time.
        return new DummySharePreference();
    }

    @Override
    public ConfigProvider getConfigProvider() {
        return new DummyConfigCenter();
    }

    @Override
    public ExecutionGuard getUpdateGate() {
        return new ComponentStoreImpl();
    }

    @Override
    public VitaManager.StatsReporter getStatsListener() {
        return new DummyVitaReporter();
    }

    @Override
    public VitaManager createManager(VitaConfig vitaConfig) {
        // The given config is passed on to a manager whose methods change nothing.
        return new NoopVitaManager(vitaConfig);
    }

}
