package com.valdanor.pinduoduo.so_loader;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Per-library lock on a library's so folders: loading holds READ, replacing or deleting holds
 * WRITE, so a folder is never removed while it is being loaded from.
 */
public class SoFileLock {
    public static final int READ = 0;
    public static final int WRITE = 1;

    private static final ConcurrentHashMap<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<>();

    private static ReentrantReadWriteLock lockOf(String soName) {
        ReentrantReadWriteLock lock = locks.get(soName);
        if (lock == null) {
            ReentrantReadWriteLock created = new ReentrantReadWriteLock();
            lock = locks.putIfAbsent(soName, created);
            if (lock == null) {
                lock = created;
            }
        }
        return lock;
    }

    public static void lock(String soName, int mode) {
        ReentrantReadWriteLock lock = lockOf(soName);
        if (mode == WRITE) {
            lock.writeLock().lock();
        } else {
            lock.readLock().lock();
        }
    }

    /**
     * Releases what the calling thread holds on the library, its write lock first.
     */
    public static void unlock(String soName) {
        ReentrantReadWriteLock lock = locks.get(soName);
        if (lock == null) {
            return;
        }
        if (lock.isWriteLockedByCurrentThread()) {
            lock.writeLock().unlock();
        } else if (lock.getReadHoldCount() > 0) {
            lock.readLock().unlock();
        }
    }
}
