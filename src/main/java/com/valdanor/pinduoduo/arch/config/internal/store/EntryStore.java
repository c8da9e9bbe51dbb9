/*
 * Thread-safe map of entries keyed by each entry's own key; putting an entry with an existing key
 * replaces the old one, and clearEntries empties the map.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.concurrent.ConcurrentHashMap;

public class EntryStore {
    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap();

    public EntryStore() {
    }

    /**
     * entry must be non-null, since its key is read before the map call.
     */
    public void putEntry(Entry entry) {
        NullSafeOps.safeConcurrentMapPut(this.entries, entry.key, entry);
    }

    public Entry getEntry(String key) {
        return (Entry)NullSafeOps.safeConcurrentMapGet(this.entries, key);
    }

    public void clearEntries() {
        this.entries.clear();
    }

    public static class Entry {
        public String key;
        public Boolean enabled;
        public String value;

        public Entry(String key, String value, Boolean enabled) {
            this.key = key;
            this.enabled = enabled;
            this.value = value;
        }
    }
}
