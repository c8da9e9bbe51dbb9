package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.CacheConfig;
import com.bumptech.glide.load.engine.disk.impl.CacheType;

/**
 * Single shared instance bound to the CacheType.ACTIVITY category; the private constructor keeps it the
 * only one.
 */
public class ActivityCategory extends CacheConfig {

    private final static ActivityCategory INSTANCE = new ActivityCategory();

    private ActivityCategory() {
        super(CacheType.ACTIVITY);
    }

    public static ActivityCategory getInstance() {
        return INSTANCE;
    }
}
