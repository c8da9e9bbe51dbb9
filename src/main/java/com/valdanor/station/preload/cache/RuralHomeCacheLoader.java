package com.valdanor.station.preload.cache;

import com.valdanor.station.biztools.entity.RuralHomeData;

/**
 * Loader for the rural home cache, typed as RuralHomeData so that parseResponse can resolve the
 * generic type.
 */
public class RuralHomeCacheLoader extends HomeEntityCacheLoader<RuralHomeData> {

    private static volatile RuralHomeCacheLoader instance;

    private RuralHomeCacheLoader() {}

    public static RuralHomeCacheLoader getInstance() {
        if (instance == null) {
            synchronized (RuralHomeCacheLoader.class) {
                if (instance == null) {
                    instance = new RuralHomeCacheLoader();
                }
            }
        }
        return instance;
    }
}
