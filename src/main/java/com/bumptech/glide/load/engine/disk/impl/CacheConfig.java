/*
 * Pairs a disk cache type with an optional session id; getDefault returns one shared instance of
 * type DEFAULT with no session id.
 */
package com.bumptech.glide.load.engine.disk.impl;

public class CacheConfig {

    private static final CacheConfig DEFAULT = new CacheConfig(CacheType.DEFAULT);

    protected CacheType diskCacheType;
    /**
     * 会话
     */
    protected String sessionId;

    public CacheConfig(CacheType diskCacheType) {
        this.diskCacheType = diskCacheType;
    }

    public static CacheConfig getDefault() {
        return DEFAULT;
    }

    public CacheType getDiskCacheType() {
        return diskCacheType;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        // Calls name() on the type, so this throws if the type was given as null.
        return "CacheConfig{" +
                "diskCacheType=" + diskCacheType.name() +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }
}
