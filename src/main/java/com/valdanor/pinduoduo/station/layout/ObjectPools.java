/*
 * Three object pools behind one Pool interface. BoundedPool keeps up to a fixed number of
 * instances in an array and refuses releases once full. SimplePool stores them in an ArrayList
 * with no cap. SynchronizedPool runs BoundedPool's acquire and release under a private lock. Each
 * one returns the most recently released instance first and throws IllegalStateException when an
 * instance already in the pool is released again.
 */
package com.valdanor.pinduoduo.station.layout;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;

public final class ObjectPools {

    public interface Pool<T> {
        T acquire();
        boolean release(T instance);
        void clear();
    }

    public static class BoundedPool<T> implements Pool<T> {
        private final Object[] pool;

        /**
         * Slots 0 to size-1 hold pooled instances, and slots from size upward are null.
         */
        private int size;

        public BoundedPool(int maxPoolSize) {
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            this.pool = new Object[maxPoolSize];
        }

        private boolean isInPool(T instance) {
            // The scan compares by identity (==), so a release costs O(size).
            for (int i = 0; i < size; i++) {
                if (pool[i] == instance) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public T acquire() {
            if (size > 0) {
                final int lastPooledIndex = size - 1;
                T instance = (T) pool[lastPooledIndex];
                // Nulling the slot means the pool holds no reference to an object it has handed
                // out.
                pool[lastPooledIndex] = null;
                size--;
                return instance;
            }
            return null;
        }

        @Override
        public boolean release(T instance) {
            if (isInPool(instance)) {
                throw new IllegalStateException("Already in the pool!");
            }
            // A full pool returns false and the caller keeps the instance. For example, with
            // capacity 2 and two pooled, a third release returns false.
            if (size < pool.length) {
                pool[size] = instance;
                size++;
                return true;
            }
            return false;
        }

        @Override
        public void clear() {

        }
    }

    public static class SimplePool<T> implements Pool<T> {
        private final ArrayList<T> pool;

        public SimplePool(int maxPoolSize) {
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The init pool size must be > 0");
            }
            // maxPoolSize sets only the initial capacity, so release never refuses an instance.
            this.pool = new ArrayList<T>(maxPoolSize);
        }

        private boolean isInPool(T instance) {
            for (int i = 0; i < NullSafeOps.safeArrayListSize(pool); i++) {
                if (NullSafeOps.safeArrayListGet(pool, i) == instance) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public T acquire() {
            if (NullSafeOps.safeArrayListSize(pool) > 0) {
                final int lastPooledIndex = NullSafeOps.safeArrayListSize(pool) - 1;
                T instance = (T) NullSafeOps.safeArrayListGet(pool, lastPooledIndex);
                // An int argument selects remove(int index), not remove(Object).
                pool.remove(lastPooledIndex);
                return instance;
            }
            return null;
        }

        @Override
        public boolean release(T instance) {
            if (isInPool(instance)) {
                throw new IllegalStateException("Already in the pool!");
            }
            pool.add(instance);
            return true;
        }

        @Override
        public void clear() {
            pool.clear();
        }
    }

    /**
     * Synchronized wrapper for a pool. All methods are thread safe.
     *
     * @param <T> The pooled type.
     */
    public static class SynchronizedPool<T>
            extends ObjectPools.BoundedPool<T> {
        /**
         * A private lock, so outside code cannot synchronize on it and contend.
         */
        private final Object lock = new Object();

        public SynchronizedPool(int maxPoolSize) {
            super(maxPoolSize);
        }

        @Override
        public T acquire() {
            // Using one lock for both methods makes the duplicate check and the insert in release
            // atomic with respect to acquire.
            synchronized (lock) {
                return super.acquire();
            }
        }

        @Override
        public boolean release(T element) {
            synchronized (lock) {
                return super.release(element);
            }
        }
    }
}
