/*
 * Provides a per-key reentrant lock: threads locking the same key run one at a time, while
 * different keys never block each other. Each first lock installs its own already-held semaphore
 * in the shared map, then waits on the one the previous holder installed, forming a queue. A
 * thread-local map counts nested locks, so unlock must run on the locking thread; from any other
 * thread it finds no entry and does nothing.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;

public class KeyLock<K> {
    private final ConcurrentMap<K, Semaphore> map = new ConcurrentHashMap<>();
    private final ThreadLocal<Map<K, LockInfo>> local = new ThreadLocal<Map<K, LockInfo>>() {
        @Override
        protected Map<K, LockInfo> initialValue() {
            return new HashMap<>();
        }
    };

    public void lock(final K k) {
        if (k == null) {
            return;
        }

        LockInfo lockInfo = (LockInfo) SafeCalls.get(local.get(), k);
        if (lockInfo == null) {
            Semaphore newSemaphore = new Semaphore(1);
            newSemaphore.acquireUninterruptibly();
            // Swapping our semaphore in before waiting makes later callers queue behind us: A
            // holds S1, B installs S2 and blocks on S1, C installs S3 and blocks on S2.
            Semaphore oldSemaphore = map.put(k, newSemaphore);
            if (oldSemaphore != null) {
                oldSemaphore.acquireUninterruptibly();
            }

            SafeCalls.put(local.get(), k, new LockInfo(newSemaphore));
        } else {
            lockInfo.lockCount++;
        }
    }

    public void unlock(final K k) {
        if (k == null) {
            return;
        }

        LockInfo lockInfo = (LockInfo) SafeCalls.get(local.get(), k);
        if (lockInfo == null) {
            return;
        }

        if (--lockInfo.lockCount == 0) {
            lockInfo.current.release();
            // The conditional remove keeps the entry when a waiter has already replaced it, so
            // that waiter's successors still queue behind it.
            map.remove(k, lockInfo.current);
            local.get().remove(k);
        }
    }

    /**
     * Keys are locked in array order, so threads locking several keys should share one order or
     * they can wait on each other.
     */
    public void lock(K[] keys) {
        if (keys == null) {
            return;
        }

        for (K key : keys) {
            lock(key);
        }
    }

    public void unlock(K[] keys) {
        if (keys == null) {
            return;
        }

        for (K key : keys) {
            unlock(key);
        }
    }

    private static class LockInfo {
        private final Semaphore current;
        private int lockCount;

        private LockInfo(Semaphore current) {
            this.current = current;
            lockCount = 1;
        }
    }
}
