/*
 * A single process-wide DiskLruCache for chat images that names its entries through
 * ChatKeyGenerator, so grouped keys get a group id prefix.
 */
package com.bumptech.glide.load.engine.disk.impl;

import com.bumptech.glide.load.engine.disk.DiskCache;
import com.bumptech.glide.load.engine.disk.DiskLruCache;
import com.bumptech.glide.load.engine.disk.KeyGenerator2;

import java.io.File;

public class ChatDiskCache extends DiskLruCache {
    private static ChatDiskCache instance;

    private ChatDiskCache(File directory, long maxSize, KeyGenerator2 keyGenerator) {
        super(directory, maxSize, keyGenerator);
    }

    /**
     * The first call fixes the directory and size; later calls return that same instance and
     * ignore their arguments.
     */
    public synchronized static DiskCache getInstance(File directory, long maxSize) {
        if (instance == null) {
            instance = new ChatDiskCache(directory, maxSize, new ChatKeyGenerator());
        }
        return instance;
    }

    @Override
    public synchronized void remove(String uri) {
        super.remove(uri);
    }
}
