package com.valdanor.pinduoduo.secure.common;

/**
 * Stand-in for the Java side of the app's native security SDK: the SDK's key-value cache, which
 * keeps its values in the store the app hands it (ProviderHolder.setDataCallback).
 * Only the members the project calls.
 */
public class KeyValueCache {

    /** The app's store for the SDK's values. */
    public interface DataCallback {
        String get(String key, String defVal);

        void put(String key, String val);

        void remove(String key);
    }
}
