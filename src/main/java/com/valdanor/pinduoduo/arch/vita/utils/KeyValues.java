/*
 * Fluent builder that collects string pairs into an ArrayMap; build returns that same map, so puts
 * after build still change it.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.support.v4.util.ArrayMap;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Map;

public class KeyValues {
    private Map<String, String> map;

    private KeyValues() {
        map = new ArrayMap<>();
    }

    public static KeyValues create() {
        return new KeyValues();
    }

    public KeyValues put(String key, String value) {
        SafeCalls.put(map, key, value);
        return this;
    }

    public Map<String, String> build() {
        return map;
    }
}
