/*
 * Keeps the config cache version as a LocalConfigVer in one process-wide instance that starts as
 * LocalConfigVer("0", "0"). setCacheVer swaps in a new object reference instead of editing the
 * current one, and the open-cache flag comes from BaseCacheVer.
 */
package com.valdanor.pinduoduo.arch.config.internal.cache;

import com.valdanor.pinduoduo.arch.config.model.LocalConfigVer;

public class ConfigCacheVer extends BaseCacheVer<LocalConfigVer>{
    private static final ConfigCacheVer INSTANCE = new ConfigCacheVer(new LocalConfigVer("0", "0"));

    private ConfigCacheVer(LocalConfigVer version) {
        super(version);
    }

    @Override
    public void setCacheVer(LocalConfigVer version) {
        this.ver = version;
    }

    @Override
    public LocalConfigVer getCacheVer() {
        return this.ver;
    }

    public static ConfigCacheVer getInstance() {
        return INSTANCE;
    }
}
