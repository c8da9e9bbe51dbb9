/*
 * Adapts RemoteConfig to the core ConfigProxy. Value lookups and status checks delegate directly,
 * while three listener kinds are translated into RemoteConfig's own listener types. Change
 * listeners are wrapped in a new ConfigListenerAdapter on each call. Stat and version listeners
 * are registered once: a repeated registration of the same listener is ignored, and unregistering
 * an unknown listener does nothing. Every registration method rejects null listeners up front,
 * returning false where the signature is boolean.
 */
package com.valdanor.station.appinit.core;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigStatListener;
import com.valdanor.core.config.ConfigVersionListener;
import com.valdanor.core.config.ConfigProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.CvvChangeListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.StatChangeListener;
import com.valdanor.station.appinit.config.ConfigListenerAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ConfigProxy over RemoteConfig. The stat and version listeners are cached so they can be
 * removed later; change listeners rely on ConfigListenerAdapter equality instead.
 */
public class ConfigurationImpl implements ConfigProxy {

    private Map<ConfigChangeListener, com.valdanor.pinduoduo.arch.config.ConfigChangeListener> listenerAdapter = new ConcurrentHashMap<>();
    /**
     * Maps each ConfigVersionListener to the CvvChangeListener registered with RemoteConfig.
     */
    private Map<ConfigVersionListener, CvvChangeListener> cvvAdapter = new ConcurrentHashMap<>();
    /**
     * Maps each ConfigStatListener to the StatChangeListener handed to RemoteConfig.
     */
    private Map<ConfigStatListener, StatChangeListener> startAdapter = new ConcurrentHashMap<>();

    @Override
    public String getConfiguration(String key, String defaultValue) {
        return RemoteConfig.getInstance().getStringOrDefault(key, defaultValue);
    }

    @Override
    public boolean hasInit() {
        return RemoteConfig.isCustomProvider();
    }

    @Override
    public boolean isUpdatedCurrentProcess() {
        // Always calls isEnabledFor with the fixed argument 2, since this interface method takes
        // no version; AbTestImpl forwards the caller's value instead.
        return RemoteConfig.getInstance().isEnabledFor(2);
    }

    @Override
    public void registerConfigStatListener(ConfigStatListener listener) {
        if (listener == null) return;
        StatChangeListener adapter = NullSafeOps.safeMapGet(startAdapter, listener);
        // The early return keeps one adapter per listener, so this instance never hands
        // RemoteConfig a duplicate stat listener.
        if (adapter != null) return;
        adapter = listener::onConfigStatChange;
        NullSafeOps.safeMapPut(startAdapter, listener, adapter);
        RemoteConfig.getInstance().addStatListener(adapter);
    }

    @Override
    public void registerConfigVersionListener(ConfigVersionListener listener) {
        if (listener == null) return;
        CvvChangeListener adapter = NullSafeOps.safeMapGet(cvvAdapter, listener);
        if (adapter != null) return;
        adapter = listener::onVersionChange;
        NullSafeOps.safeMapPut(cvvAdapter, listener, adapter);
        RemoteConfig.getInstance().addCvvListener(adapter);
    }

    @Override
    public boolean registerListener(String s, ConfigChangeListener configChangeListener) {
        // Plain registration is staticRegisterListener with fromCurrent set to false.
        return staticRegisterListener(s, false, configChangeListener);
    }

    @Override
    public boolean staticRegisterListener(String namespace, boolean fromCurrent, ConfigChangeListener listener) {
        if (listener == null) return false;
        return RemoteConfig.addListener(namespace, fromCurrent, new ConfigListenerAdapter(listener));
    }

    @Override
    public boolean staticUnregisterListener(String namespace, ConfigChangeListener listener) {
        if (listener == null) return false;
        return RemoteConfig.removeListener(namespace, new ConfigListenerAdapter(listener));
    }

    @Override
    public void unRegisterConfigStatListener(ConfigStatListener listener) {
        if (listener == null) return;
        StatChangeListener adapter = NullSafeOps.safeMapGet(startAdapter, listener);
        // Unknown listeners return before any RemoteConfig call, so a second unregister of the
        // same listener does nothing.
        if (adapter == null) return;
        startAdapter.remove(listener);
        RemoteConfig.getInstance().removeStatListener(adapter);
    }

    @Override
    public void unRegisterConfigVersionListener(ConfigVersionListener listener) {
        if (listener == null) return;
        CvvChangeListener adapter = NullSafeOps.safeMapGet(cvvAdapter, listener);
        if (adapter == null) return;
        cvvAdapter.remove(listener);
        RemoteConfig.getInstance().removeCvvListener(adapter);
    }

    @Override
    public boolean unregisterListener(String s, ConfigChangeListener configChangeListener) {
        return staticUnregisterListener(s, configChangeListener);
    }

}
