package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DummyRcProvider implements RcProvider{

    @Override
    public void cmtReport(long timeCost, Map<String, String> defines, Map<String, String> counters,
                          Map<String, Long> longCounters) {

    }

    @Override
    public void autoTriggerTrack(Map<String, String> params) {

    }

    @Override
    public void pmmReport(long timeCost, Map<String, String> defines, Map<String, String> counters,
                          Map<String, Long> longCounters) {

    }

    @Override
    public MetaInfo provideMetaInfo() {
        // All three MetaInfo fields are empty strings.
        return new MetaInfo("", "", "");
    }

    @Override
    public IControlCenter getControlCenter() {
        // An anonymous implementation with no overrides, so every answer is an interface default,
        // for example a report frequency of "200"; openGetManufacture still queries RemoteConfig.
        return new IControlCenter() {
        };
    }

    @Override
    public String provideUid() {
        return "";
    }

    @Override
    public Supplier<IMangoMmkv> createKv(String module, boolean multi_process) {
        // module and multi_process are ignored, and each call builds a new supplier; the returned
        // store has no fields and so no state.
        return Functions.cache(new Supplier<IMangoMmkv>() {
            @Override
            public IMangoMmkv get() {
                return new IMangoMmkv() {
                    @Override
                    public boolean put(String key, String cv) {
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
                    public boolean putFloat(String key, float value) {
                        return false;
                    }

                    @Override
                    public boolean putBoolean(String key, boolean value) {
                        return false;
                    }

                    @Override
                    public boolean putStringSet(String key, Set<String> value) {
                        return false;
                    }

                    @Override
                    public String get(String key, String def) {
                        // Every typed get returns the default it was given, since nothing is ever
                        // stored.
                        return def;
                    }

                    @Override
                    public int getInt(String key, int value) {
                        return value;
                    }

                    @Override
                    public long getLong(String key, long value) {
                        return value;
                    }

                    @Override
                    public float getFloat(String key, float value) {
                        return value;
                    }

                    @Override
                    public boolean getBoolean(String key, boolean value) {
                        return value;
                    }

                    @Override
                    public Set<String> getStringSet(String key, Set<String> value) {
                        // Unlike the other getters, this ignores the supplied default and returns
                        // a new empty set.
                        return new HashSet<>();
                    }

                    @Override
                    public MMKVDataWithCode encodeStringWithCode(String key, String cv) {
                        // Each coded encode reports a put state of true with no response data,
                        // though the value is discarded.
                        return encodeWithCode();
                    }

                    @Override
                    public MMKVDataWithCode decodeStringWithCode(String key, String defaultVal) {
                        // Each coded decode wraps the caller's default, for example
                        // decodeIntWithCode(key, 5) yields response data 5 with put state true.
                        return decodeWithCode(defaultVal);
                    }

                    @Override
                    public MMKVDataWithCode encodeBoolWithCode(String key, boolean cv) {
                        return encodeWithCode();
                    }

                    @Override
                    public MMKVDataWithCode decodeBoolWithCode(String key, boolean defaultVal) {
                        return decodeWithCode(defaultVal);
                    }


                    @Override
                    public MMKVDataWithCode encodeLongWithCode(String key, long cv) {
                        return encodeWithCode();
                    }

                    @Override
                    public MMKVDataWithCode decodeLongWithCode(String key, long defaultVal) {
                        return decodeWithCode(defaultVal);
                    }

                    @Override
                    public MMKVDataWithCode encodeIntWithCode(String key, int cv) {
                        return encodeWithCode();
                    }

                    @Override
                    public MMKVDataWithCode decodeIntWithCode(String key, int defaultVal) {
                        return decodeWithCode(defaultVal);
                    }

                    // Boxes the default into the response data and marks the put state true, so
                    // callers treat the default as a successful read.
                    private MMKVDataWithCode decodeWithCode(Object data) {
                        MMKVDataWithCode dataWithCode = new MMKVDataWithCode();
                        dataWithCode.setPutDataState(true);
                        dataWithCode.setResponseData(data);
                        return dataWithCode;
                    }

                    private MMKVDataWithCode encodeWithCode() {
                        MMKVDataWithCode dataWithCode = new MMKVDataWithCode();
                        dataWithCode.setPutDataState(true);
                        return dataWithCode;
                    }

                    @Override
                    public String remove(String key) {
                        // Returns an empty string for every key, as there is never a stored value
                        // to hand back.
                        return "";
                    }

                    @Override
                    public void clear() {

                    }

                    @Override
                    public String[] getAllKeys() {
                        // An empty array, consistent with a store that holds no keys.
                        return new String[0];
                    }
                };
            }
        });
    }

    @Override
    public String getRunTimeArch() {
        // Both architecture strings are empty.
        return "";
    }

    @Override
    public String getAppArch() {
        return "";
    }
}
