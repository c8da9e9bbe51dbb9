/*
 * Provides an IMangoMmkv that stores nothing: writes are discarded and reads hand back the
 * caller's default. The *WithCode methods wrap results in a fresh MMKVDataWithCode marked
 * putDataState true, so callers that check that state see success. The plain put methods return
 * false, and remove returns null. A read after a write therefore never sees the written value.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import com.valdanor.pinduoduo.arch.config.mango.IMangoMmkv;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;

import java.util.Set;

public class DummyMangoMmkv implements IMangoMmkv {
    @Override
    public MMKVDataWithCode encodeStringWithCode(String key, String value) {
        return getEncodeMMKVDataWithCode();
    }

    @Override
    public MMKVDataWithCode decodeStringWithCode(String key, String defaultValue) {
        return getMMKNDataWithCode(defaultValue);
    }

    @Override
    public MMKVDataWithCode encodeBoolWithCode(String key, boolean value) {
        return getEncodeMMKVDataWithCode();
    }

    @Override
    public MMKVDataWithCode decodeBoolWithCode(String key, boolean defaultValue) {
        return getMMKNDataWithCode(defaultValue);
    }

    @Override
    public MMKVDataWithCode encodeLongWithCode(String key, long value) {
        return getEncodeMMKVDataWithCode();
    }

    @Override
    public MMKVDataWithCode decodeLongWithCode(String key, long defaultValue) {
        return getMMKNDataWithCode(defaultValue);
    }

    @Override
    public MMKVDataWithCode encodeIntWithCode(String key, int value) {
        return getEncodeMMKVDataWithCode();
    }

    @Override
    public MMKVDataWithCode decodeIntWithCode(String key, int defaultValue) {
        return getMMKNDataWithCode(defaultValue);
    }


    /**
     * Every decode*WithCode method goes through here. The default is boxed into responseData, so
     * the caller gets back exactly the defaultValue it passed.
     */
    private MMKVDataWithCode getMMKNDataWithCode(Object responseData) {
        final MMKVDataWithCode mmkvDataWithCode = new MMKVDataWithCode();
        mmkvDataWithCode.setPutDataState(true);
        mmkvDataWithCode.setResponseData(responseData);
        return mmkvDataWithCode;
    }


    /**
     * Encode results carry only the success state and no responseData. A new instance per call
     * means one caller's changes to a result never reach another caller.
     */
    private MMKVDataWithCode getEncodeMMKVDataWithCode() {
        final MMKVDataWithCode mmkvDataWithCode = new MMKVDataWithCode();
        mmkvDataWithCode.setPutDataState(true);
        return mmkvDataWithCode;
    }

    @Override
    public void clear() {

    }

    @Override
    public String get(String key, String defaultValue) {
        return defaultValue;
    }

    /**
     * Returns an empty array rather than null, so callers can loop over the keys without a null
     * check.
     */
    @Override
    public String[] getAllKeys() {
        return new String[0];
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return defaultValue;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return defaultValue;
    }

    /**
     * Unlike encodeStringWithCode, which reports success, the plain writers report failure, so
     * what a caller sees depends on which API it uses.
     */
    @Override
    public boolean put(String key, String value) {
        return false;
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        return false;
    }

    @Override
    public boolean putFloat(String key, float value) {
        return false;
    }

    @Override
    public boolean putInt(String key, int value) {
        return false;
    }

    @Override
    public boolean putLong(String key, long value) {
        return false;
    }

    @Override
    public boolean putStringSet(String key, Set<String> values) {
        return false;
    }

    @Override
    public String remove(String key) {
        return null;
    }
}
