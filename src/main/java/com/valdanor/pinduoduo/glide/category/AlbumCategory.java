package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.CacheConfig;
import com.bumptech.glide.load.engine.disk.impl.CacheType;

/**
 * Single shared instance bound to CacheType.ALBUM; only reachable through getInstance.
 */
public class AlbumCategory extends CacheConfig {
    private final static AlbumCategory INSTANCE = new AlbumCategory();

    private AlbumCategory() {
        super(CacheType.ALBUM);
    }

    public static CacheConfig getInstance() {
        return INSTANCE;
    }
}
