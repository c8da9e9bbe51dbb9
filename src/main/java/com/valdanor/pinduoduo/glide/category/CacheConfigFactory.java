package com.valdanor.pinduoduo.glide.category;

import com.bumptech.glide.load.engine.disk.impl.CacheConfig;
import com.bumptech.glide.load.engine.disk.impl.CacheType;

/**
 * Gives the shared cache category for a type id, the ordinal of its {@link CacheType}; an unknown
 * id gives the default category.
 */
public class CacheConfigFactory {

    public static CacheConfig fromId(int typeId) {
        CacheType[] types = CacheType.values();
        if (typeId < 0 || typeId >= types.length) {
            return DefaultCategory.getInstance();
        }
        switch (types[typeId]) {
            case SOCIAL:
                return SocialCategory.getInstance();
            case CHAT:
                return ChatCategory.getInstance();
            case PERMANENT:
                return PermanentCategory.getInstance();
            case ALBUM:
                return AlbumCategory.getInstance();
            case ACTIVITY:
                return ActivityCategory.getInstance();
            default:
                return DefaultCategory.getInstance();
        }
    }
}
