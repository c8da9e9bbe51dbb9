/*
 * Builds a string-keyed map backed by a ConcurrentHashMap, using chainable put methods that
 * silently drop null keys or values, which that map type would otherwise reject with an exception.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Maps<V> {

    private Map<String, V> map;

    /**
     * An empty key is dropped here as well, while put(String, V) accepts an empty but non-null
     * key; create(null, null) is how the other factories get an empty instance.
     */
    private Maps(String key, V v) {
        map = new ConcurrentHashMap<>();
        if (TextUtils.isEmpty(key) || v == null) {
            return;
        }
        SafeCalls.put(map, key, v);
    }

    public static <V> Maps<V> create(Pair<String, V> pair) {
        Maps<V> maps = new Maps<>(null, null);
        if (pair != null) {
            // Unlike put(Pair), this path does not filter out null entries itself. It relies on
            // SafeCalls.put to tolerate them.
            SafeCalls.put(maps.map,pair.first,pair.second);
        }
        return maps;
    }

    public static <V> Maps<V> create(String key, V v) {
        return new Maps<>(key, v);
    }

    public static <V> Maps<V> create(Map<String, V> initMap){
        Maps<V> maps=new Maps<>(null,null);
        if (initMap != null){
            // putAll skips entries of initMap that hold a null key or value.
            maps.putAll(initMap);
        }
        return maps;
    }

    public Maps<V> put(Pair<String, V> pair) {
        if (pair == null || pair.first == null || pair.second == null) {
            return this;
        }
        SafeCalls.put(map, pair.first, pair.second);
        return this;
    }

    public Maps<V> put(String key, V v) {
        if (key == null || v == null) {
            return this;
        }
        SafeCalls.put(map, key, v);
        return this;
    }

    /**
     * Goes through put(String, V), so null keys or values in initMap are skipped rather than
     * failing the whole copy.
     */
    public Maps<V>putAll(Map<String,V> initMap){
        if (initMap != null){
            for (Map.Entry<String, V> entry : initMap.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /**
     * Returns the live backing map, not a copy, so changes made through it and later puts each
     * show up in the other.
     */
    public Map<String,V>map(){
        return map;
    }
}
