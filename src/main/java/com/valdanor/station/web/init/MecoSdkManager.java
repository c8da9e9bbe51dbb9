/*
 * Eagerly built singleton that holds the flat component config and the engine factory from
 * ReleaseProvider, and hands out loaders to MecoInitializer.
 */
package com.valdanor.station.web.init;

import com.android.meco.base.provider.MecoComponentProvider;

/**
 * 持有flat组件配置与引擎工厂，提供内核加载器
 *
 */
public class MecoSdkManager {
    private static final MecoSdkManager INSTANCE = new MecoSdkManager();
    private ComponentConfigBase flatConfig;
    private MecoEngineFactory engineFactory;

    /**
     * The config must exist before bindEngine passes it to the factory; the other order would bind
     * the factory to null.
     */
    private MecoSdkManager() {
        createFlatConfig();
        bindEngine();
    }

    public static MecoSdkManager getInstance() {
        return INSTANCE;
    }

    /**
     * 获取引擎工厂并绑定flat组件配置
     */
    private void bindEngine() {
        engineFactory = ReleaseProvider.getInstance();
        engineFactory.bindConfigSource(flatConfig);
    }

    private void createFlatConfig() {
        flatConfig = new FlatCompExperiment();
    }

    /**
     * Calls createEngine on every call and returns whatever the factory builds.
     */
    public MecoComponentProvider getLoader() {
        return engineFactory.createEngine();
    }


}
