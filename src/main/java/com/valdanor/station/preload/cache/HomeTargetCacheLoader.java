/*
 * Lazily creates one shared loader through double-checked locking on the class, with the volatile
 * field publishing the finished object. Each loaded TargetResponse is passed on to onTargetLoaded,
 * which does nothing here.
 */
package com.valdanor.station.preload.cache;

import com.valdanor.station.biztools.entity.TargetResponse;

public class HomeTargetCacheLoader extends HomeEntityCacheLoader<TargetResponse> {

    private static volatile HomeTargetCacheLoader instance;

    private HomeTargetCacheLoader () {}

    public static HomeTargetCacheLoader getInstance() {
        if (instance == null) {
            synchronized (HomeTargetCacheLoader.class) {
                if (instance == null) {
                    instance = new HomeTargetCacheLoader();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCacheLoaded(TargetResponse cache) {
        super.onCacheLoaded(cache);
        this.onTargetLoaded(cache);
    }

    public void onTargetLoaded(TargetResponse target) {}

}
