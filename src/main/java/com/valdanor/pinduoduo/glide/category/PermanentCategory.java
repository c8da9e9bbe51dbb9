package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.CacheConfig;
import com.bumptech.glide.load.engine.disk.impl.CacheType;

/**
 * Single shared instance bound to CacheType.PERMANENT; the private constructor prevents other instances.
 */
public class PermanentCategory extends CacheConfig {
    private final static PermanentCategory INSTANCE = new PermanentCategory();

    private PermanentCategory() {
        super(CacheType.PERMANENT);
    }

    public static PermanentCategory getInstance() {
        return INSTANCE;
    }
}
