/*
 * Builds a disk cache for one CacheType. The constructor settles the directory and the byte limit.
 * build() then creates the directory and returns a ChatDiskCache for CHAT or a DefaultDiskCache
 * for every other type. build() returns null when no root directory was available or the directory
 * cannot be made.
 */
package com.bumptech.glide.load.engine.disk.impl;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.util.HashUtils;
import com.bumptech.glide.load.engine.disk.DefaultDiskCache;
import com.bumptech.glide.load.engine.disk.DiskCache;
import com.valdanor.core.log.Logger;

import java.io.File;

public class CommonDiskCacheFactory implements DiskCache.DiskCacheFactory {

    private final long cacheSize;
    private final CacheType cacheType;
    private final File cacheDir;

    public CommonDiskCacheFactory(Context context, long size, CacheType cacheType) {
        this(context, size, cacheType, "");
    }

    public CommonDiskCacheFactory(Context context, long size, CacheType cacheType, String cacheName) {
        this.cacheType = cacheType;
        File rootDir;
        // Only PERMANENT is placed under the app's files directory; every other type goes under
        // the cache directory.
        if (cacheType == CacheType.PERMANENT) {
            rootDir = context.getFilesDir();
        } else {
            rootDir = context.getCacheDir();
        }
        // A null root leaves cacheDir null, which build() later turns into a null result.
        if (rootDir == null) {
            cacheDir = null;
        } else {
            // A null or empty name falls back to the per-type default from getCacheName.
            if (TextUtils.isEmpty(cacheName)) {
                cacheName = getCacheName(cacheType);
            }
            cacheDir = new File(rootDir, cacheName);
        }

        // DEFAULT takes the requested size as is; other types use the smaller of the request and
        // HashUtils.maxSizeFor(size), so they never exceed the request.
        if (CacheType.DEFAULT.equals(cacheType)) {
            cacheSize = size;
        } else {
            long cacheMax = HashUtils.maxSizeFor(size);
            cacheSize = Math.min(size, cacheMax);
        }
        Logger.i("Image.CommonCacheFactory", "diskCacheName:" + cacheName + ", size:" + cacheSize + " byte");
    }

    private DiskCache createCache(CacheType cacheType, File cacheDir, long cacheSize) {
        switch (cacheType) {
            case DEFAULT:
            case SOCIAL:
            case PERMANENT:
            case ACTIVITY:
            case ALBUM:
                return DefaultDiskCache.getInstance(cacheDir, cacheSize);
            case CHAT:
                return ChatDiskCache.getInstance(cacheDir, cacheSize);
            default:
                return DefaultDiskCache.getInstance(cacheDir, cacheSize);
        }
    }

    private String getCacheName(CacheType cacheType) {
        switch (cacheType) {
            case DEFAULT:
                return "image_manager_disk_cache";
            case SOCIAL:
                return "image_social_disk_cache";
            case ACTIVITY:
                return "image_activity_disk_cache";
            case ALBUM:
                return "image_album_disk_cache";
            case CHAT:
                return "image_chat_disk_cache";
            // Only PERMANENT reaches this branch, because every other value has its own case.
            default:
                return "image_permanent_disk_cache";
        }
    }

    @Override
    public DiskCache build() {
        if (cacheDir == null) {
            Logger.w("Image.CommonCacheFactory", "cacheDir == null");
            return null;
        }
        // mkdirs() returns false when the directory already exists, so failure is declared only
        // when the path is then missing or is not a directory.
        if (!cacheDir.mkdirs() && (!cacheDir.exists() || !cacheDir.isDirectory())) {
            Logger.w("Image.CommonCacheFactory", "cacheDir.mkdirs() return false");
            return null;
        }
        return createCache(this.cacheType, cacheDir, cacheSize);
    }
}
