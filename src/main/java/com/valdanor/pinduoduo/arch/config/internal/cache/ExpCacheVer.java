/*
 * Keeps the experiment cache version as a Long in one process-wide instance that starts at 0L; the
 * open-cache flag comes from BaseCacheVer.
 */
package com.valdanor.pinduoduo.arch.config.internal.cache;

public class ExpCacheVer extends BaseCacheVer<Long> {
    private static final ExpCacheVer INSTANCE = new ExpCacheVer(0L);

    private ExpCacheVer(Long version) {
        super(version);
    }

    @Override
    public void setCacheVer(Long version) {
        this.ver = version;
    }

    @Override
    public Long getCacheVer() {
        return this.ver;
    }

    public static ExpCacheVer getInstance() {
        return INSTANCE;
    }
}
