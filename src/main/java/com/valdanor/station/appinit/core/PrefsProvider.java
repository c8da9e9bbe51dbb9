/*
 * Gives the core library key-value stores. Each getStore call creates a KvStore with the given
 * name and multi-process flag and returns a new wrapper that forwards every Store call to it.
 */
package com.valdanor.station.appinit.core;

import com.valdanor.core.kv.StoreFactory;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;

public class PrefsProvider  implements StoreFactory {
    @Override
    public Store getStore(String name, boolean multiProcess) {
        // A new wrapper is returned on every call. Sharing of the underlying store for the same
        // name is left to KvStoreFactory.
        KvStore prefs = KvStoreFactory.create(name, multiProcess);
        return new PrefsWrapper(prefs);
    }

    /**
     * Each method calls the KvStore method of the same name with the same arguments. Default
     * values are passed through, so handling of a missing key is left to the store.
     */
    private static class PrefsWrapper implements Store {
        private final KvStore prefs;

        private PrefsWrapper(KvStore prefs) {
            this.prefs = prefs;
        }

        @Override
        public void putString(String key, String value) {
            prefs.putString(key, value);
        }

        @Override
        public String getString(String key, String defValue) {
            return prefs.getString(key, defValue);
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            prefs.putBoolean(key, value);
        }

        @Override
        public void remove(String key) {
            prefs.remove(key);
        }

        @Override
        public int getInt(String key, int defValue) {
            return prefs.getInt(key, defValue);
        }

        @Override
        public void putInt(String key, int value) {
            prefs.putInt(key, value);
        }

        @Override
        public long getLong(String key, long defValue) {
            return prefs.getLong(key, defValue);
        }

        @Override
        public void putLong(String key, long value) {
            prefs.putLong(key, value);
        }

        @Override
        public String[] getAllKeys() {
            // The store's key array is returned as is, without copying.
            return prefs.getAllKeys();
        }
    }
}
