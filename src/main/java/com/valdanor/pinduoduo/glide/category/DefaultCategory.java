package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.CacheConfig;
import com.bumptech.glide.load.engine.disk.impl.CacheType;

/**
 * Single shared instance bound to CacheType.DEFAULT; the private constructor prevents other instances.
 */
public class DefaultCategory extends CacheConfig {
    private final static DefaultCategory INSTANCE = new DefaultCategory();

    private DefaultCategory() {
        super(CacheType.DEFAULT);
    }

    public static DefaultCategory getInstance() {
        return INSTANCE;
    }
}
