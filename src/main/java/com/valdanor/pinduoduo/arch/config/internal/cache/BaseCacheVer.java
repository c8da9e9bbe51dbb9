/*
 * Base for cache-version holders: a protected version value of type T that subclasses read and
 * replace, plus an atomic flag telling whether caching is on, initially off.
 */
package com.valdanor.pinduoduo.arch.config.internal.cache;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseCacheVer<T> {

    /**
     * 是否开启缓存
     */
    private final AtomicBoolean openCache = new AtomicBoolean(false);

    /**
     * 缓存的版本
     */
     protected T ver;

     public BaseCacheVer(T ver) {
         this.ver = ver;
     }

    /**
     * compareAndSet(!isOpen, isOpen) changes the flag only when it holds the opposite value, so it
     * always ends equal to isOpen; for example, false with isOpen true becomes true.
     */
    public void setOpenCache(boolean isOpen) {
        openCache.compareAndSet(!isOpen, isOpen);
    }

    public boolean isOpenCache() {
        return openCache.get();
    }

    public abstract void setCacheVer(T ver);

    public abstract T getCacheVer();
}
