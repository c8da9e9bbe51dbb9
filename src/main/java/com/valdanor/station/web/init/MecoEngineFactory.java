/*
 * Abstract factory: bindConfigSource takes the component config, then createEngine builds the
 * loader.
 */
package com.valdanor.station.web.init;

import com.android.meco.base.provider.MecoComponentProvider;

/**
 * 绑定组件配置，并负责创建内核加载器
 */
public abstract class MecoEngineFactory {

    public abstract void bindConfigSource(ComponentConfigBase configSource);

    public abstract MecoComponentProvider createEngine();
}
