package com.valdanor.pinduoduo.oaid.interfaces.mmkv;

/**
 * A key-value store the device-id code keeps its values in.
 */
public interface IMMKV {

    void putString(String key, String value);

    /** The value, or null when there is none. */
    String getString(String key);

    void putLong(String key, long value);

    long getLong(String key, long defaultValue);
}
