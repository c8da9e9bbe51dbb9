/*
 * Fluent wrapper over a ConcurrentHashMap with string keys; a create overload starts it, the put
 * methods chain on it, and map() hands out the live map rather than a copy.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Maps<V> {
    private Map<String, V> map;

    private Maps(String key, V value) {
        map = new ConcurrentHashMap<>();
        // Empty keys are dropped here, while put(String, V) rejects only a null key and accepts
        // "".
        if (!TextUtils.isEmpty(key) && value != null) {
            SafeCalls.put(map, key, value);
        }
    }

    public static <V> Maps<V> create(Pair<String, V> pair) {
        Maps<V> instance = new Maps<>(null, null);
        if (pair != null) {
            SafeCalls.put(instance.map, pair.first, pair.second);
        }

        return instance;
    }

    public static <V> Maps<V> create(String key, V value) {
        return new Maps<>(key, value);
    }

    /**
     * ConcurrentHashMap rejects null keys and values with a NullPointerException, so a map passed
     * here or to putAll must hold none.
     */
    public static <V> Maps<V> create(Map<String, V> map) {
        Maps<V> instance = new Maps<>(null, null);
        if (map != null) {
            instance.map.putAll(map);
        }

        return instance;
    }

    public Maps<V> put(Pair<String, V> pair) {
        // Pairs with a null key or value are skipped, since the backing map cannot store them.
        if (pair != null && pair.first != null && pair.second != null) {
            SafeCalls.put(map, pair.first, pair.second);
        }

        return this;
    }

    public Maps<V> put(String key, V value) {
        if (key != null && value != null) {
            SafeCalls.put(map, key, value);
        }

        return this;
    }

    public Maps<V> putAll(Map<String, V> map) {
        if (map != null) {
            this.map.putAll(map);
        }

        return this;
    }

    public Map<String, V> map() {
        return map;
    }
}
