/*
 * Builds the disk cache lazily through the factory and hands the same instance to every caller.
 * When the factory returns null, it falls back to a NoOpDiskCache.
 */
package com.bumptech.glide.load.engine.disk.impl;

import com.bumptech.glide.load.engine.DecodeJob;
import com.bumptech.glide.load.engine.disk.DiskCache;
import com.bumptech.glide.load.engine.disk.NoOpDiskCache;
import com.valdanor.core.log.Logger;

public class CommonDiskCacheProvider implements DecodeJob.DiskCacheProvider {

    private volatile DiskCache diskCache;
    private final DiskCache.DiskCacheFactory factory;

    public CommonDiskCacheProvider(DiskCache.DiskCacheFactory diskCacheFactory) {
        factory = diskCacheFactory;
    }

    @Override
    public DiskCache getDiskCache() {
        // Double-checked locking on the volatile field means build() runs at most once. The field
        // is never left null after the locked block, so callers never receive null.
        if (diskCache == null) {
            // get diskCache slowly, but just once.
            synchronized (this) {
                if (diskCache == null) {
                    diskCache = factory.build();
                }
                if (diskCache == null) {
                    Logger.w("Image.CommonDiskCacheProvider", "diskCache is DiskCacheAdapter");
                    diskCache = new NoOpDiskCache();
                }
            }
        }
        return diskCache;
    }
}
