package com.bumptech.glide.load.engine;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.cache.MemoryCacheInfo;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.disk.impl.CacheConfig;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cache queries that the modified Glide 3 build the app was made with added to
 * its {@code Glide} class. Glide 3.7.0 has a single disk cache (the build had one per
 * {@link CacheConfig} category) and keeps its memory cache under keys that can't be searched by
 * URL: source files are looked up in Glide 3.7.0's own disk cache, under the key it writes them
 * with; the memory cache answers that nothing is held. Only the members the project calls.
 */
public final class CacheLookup {

    private CacheLookup() {
    }

    /** The file that holds the source data of {@code url}, or null when it is not on disk. */
    public static String getSourceCacheFilePath(Context context, String url) {
        if (context == null || url == null) {
            return null;
        }
        DiskCache diskCache = DiskLruCacheWrapper.get(
                new File(context.getApplicationContext().getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR),
                DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE);
        File file = diskCache.get(new OriginalKey(url, EmptySignature.obtain()));
        return file == null ? null : file.getAbsolutePath();
    }

    /** As {@link #getSourceCacheFilePath(Context, String)}; every category shares the one cache. */
    public static String getSourceCacheFilePath(Context context, String url, CacheConfig cacheConfig) {
        return getSourceCacheFilePath(context, url);
    }

    /** Clears the disk cache; with one cache for every category, clearAll changes nothing. */
    public static void clearDiskCache(Glide glide, CacheConfig cacheConfig, boolean clearAll) {
        glide.clearDiskCache();
    }

    public static MemoryCacheInfo getMemoryCacheInfo(Glide glide, String url, boolean fromPreloadedBytes, boolean exact) {
        return new MemoryCacheInfo(false);
    }

    public static List<MemoryCacheInfo> getMemoryCacheInfoList(Glide glide, String urlHostPath) {
        return new ArrayList<>();
    }
}
