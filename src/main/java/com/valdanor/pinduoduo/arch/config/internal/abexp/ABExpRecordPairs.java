/*
 * Keeps the latest access record for each key in a concurrent map; put overwrites any earlier
 * record with the same key, and clear drops them all.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 保存ab/exp的访问值的类
 */
public class ABExpRecordPairs {
    private final ConcurrentHashMap<String, ABExpRecord> pairs = new ConcurrentHashMap<>();

    public static class ABExpRecord {
        public String key;
        /**
         * Boxed, so it may be null as well as true or false.
         */
        public Boolean isDefault;
        public String tag;

        public ABExpRecord(String key, String tag, Boolean isDefault) {
            this.key = key;
            this.isDefault = isDefault;
            this.tag = tag;
        }
    }

    public void put(ABExpRecord record) {
        // record.key is the map key, so changing it after put does not move the entry.
        SafeCalls.put(pairs, record.key, record);
    }

    public ABExpRecord get(String key) {
        return (ABExpRecord) SafeCalls.get(pairs, key);
    }

    public void clear() {
        pairs.clear();
    }
}
