/*
 * Builds a String-keyed ConcurrentHashMap fluently, starting from of(key, value) and chaining put.
 * Entries with a null key or value are skipped, since ConcurrentHashMap rejects nulls.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapBuilder<V> {
    private Map<String, V> map = new ConcurrentHashMap<>();

    private MapBuilder(String key, V value) {
        // The first entry is dropped for an empty key as well as a null one. put only rejects
        // null, so an empty key is accepted in later calls.
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        NullSafeOps.safeMapPut(map, key, value);
    }

    public static <V> MapBuilder<V> of(String key, V value) {
        return new MapBuilder<V>(key, value);
    }

    public MapBuilder<V> put(String key, V value) {
        if (key == null || value == null) {
            return this;
        }
        NullSafeOps.safeMapPut(map, key, value);
        return this;
    }

    public Map<String, V> getMap() {
        // Returns the live map, not a copy; later put calls on the builder remain visible through
        // it.
        return map;
    }
}
