/*
 * Keeps the AB cache version as a String in one process-wide instance that starts at "0"; storage
 * and the open-cache flag come from BaseCacheVer.
 */
package com.valdanor.pinduoduo.arch.config.internal.cache;

public class AbCacheVer extends BaseCacheVer<String> {
    private static final AbCacheVer INSTANCE = new AbCacheVer("0");

    private AbCacheVer(String version) {
        super(version);
    }

    @Override
    public void setCacheVer(String version) {
        this.ver = version;
    }

    @Override
    public String getCacheVer() {
        return this.ver;
    }

    public static AbCacheVer getInstance() {
        return INSTANCE;
    }
}
