package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.CacheConfig;
import com.bumptech.glide.load.engine.disk.impl.CacheType;

/**
 * Single shared instance bound to CacheType.SOCIAL; only reachable through getInstance.
 */
public class SocialCategory extends CacheConfig {
    private final static SocialCategory INSTANCE = new SocialCategory();

    private SocialCategory() {
        super(CacheType.SOCIAL);
    }

    public static SocialCategory getInstance() {
        return INSTANCE;
    }
}
