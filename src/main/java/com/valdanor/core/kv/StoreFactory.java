package com.valdanor.core.kv;

/**
 * @see Store
 */
public interface StoreFactory {
    /**
     * Returns the store for name; what globalUsed selects is up to the implementation.
     */
    Store getStore(String name, boolean globalUsed);

    /**
     * Key-value store API; every getter returns its default when the key is absent.
     */
    interface Store {
        /**
         * Set a {@link String} value.
         *
         * @param key   the name of the preference to modify
         * @param value the new value for the preference
         */
        void putString(String key, String value);

        /**
         * Retrieve a {@link String} value from the preferences.
         *
         * @param key      the name of the preference to retrieve
         * @param defValue Value to return if this preference does not exist.
         * @return the preference value if it exists, or defValue.
         */
        String getString(String key, String defValue);

        /**
         * Retrieve a boolean value from the preferences.
         *
         * @param key      the name of the preference to retrieve
         * @param defValue Value to return if this preference does not exist.
         * @return the preference value if it exists, or defValue.
         */
        boolean getBoolean(String key, boolean defValue);

        /**
         * Set a boolean value in the preferences.
         *
         * @param key   The name of the preference to modify.
         * @param value The new value for the preference.
         */
        void putBoolean(String key, boolean value);

        /**
         * Remove the mapping for the given key.
         *
         * @param key the name of the preference to remove
         */
        void remove(String key);

        /**
         * Retrieve an int value from the preferences.
         *
         * @param key      the name of the preference to retrieve
         * @param defValue Value to return if this preference does not exist.
         * @return the preference value if it exists, or defValue.
         */
        int getInt(String key, int defValue);

        /**
         * 向KV存入一个int
         * @param key   The name of the preference to modify.
         * @param value The new value for the preference.
         */
        void putInt(String key, int value);

        /**
         * 获取一个long
         * @param key      the name of the preference to retrieve
         * @param defValue Value to return if this preference does not exist.
         * @return the preference value if it exists, or defValue.
         */
        long getLong(String key, long defValue);

        /**
         * 向KV存入一个long
         * @param key   The name of the preference to modify.
         * @param value The new value for the preference.
         */
        void putLong(String key, long value);

        /**
         * 获取所有的key
         * @return 所有的KEY, 组成的字符串数据
         */
        String[] getAllKeys();
    }
}
