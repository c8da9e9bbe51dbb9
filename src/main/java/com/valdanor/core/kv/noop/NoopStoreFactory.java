/*
 * Store factory whose single shared store ignores every name and flag and keeps nothing: writes
 * and remove are discarded, reads return the supplied default, and getAllKeys returns an empty
 * array.
 */
package com.valdanor.core.kv.noop;

import com.valdanor.core.kv.StoreFactory;

public class NoopStoreFactory implements StoreFactory {
    private NoopStore store = new NoopStore();

    @Override
    public Store getStore(String name, boolean globalUsed) {
        return store;
    }

    private static class NoopStore implements Store {
        @Override
        public void putString(String key, String value) {
        }

        @Override
        public String getString(String key, String defValue) {
            return defValue;
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            return defValue;
        }

        @Override
        public void putBoolean(String key, boolean value) {
        }

        @Override
        public void remove(String key) {
        }

        @Override
        public int getInt(String key, int defValue) {
            return defValue;
        }

        @Override
        public void putInt(String key, int value) {

        }

        @Override
        public long getLong(String key, long defValue) {
            return defValue;
        }

        @Override
        public void putLong(String key, long value) {

        }

        @Override
        public String[] getAllKeys() {
            // A new empty array per call rather than null, so callers can iterate without a null
            // check.
            return new String[0];
        }
    }
}
