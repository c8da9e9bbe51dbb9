package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.model.ValueBox;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;

import java.util.Map;
import java.util.Set;

/**
 * Fallback provider that stores nothing, has no identity and returns each caller's default where
 * one is given.
 */
public class DummyRcProvider implements RemoteConfigProvider{
    @Override
    public Supplier<ConfigStore> getConfigStore(String app, boolean release) {
        // memoize builds the store once; later gets reuse it instead of calling createStore again.
        return Lazies.memoize(new Supplier<ConfigStore>() {
            private ConfigStore createStore() {
                return new ConfigStore() {
                    @Override
                    public boolean putString(String str, String iStat) {
                        return false;
                    }

                    @Override
                    public String getString(String str, String cvv) {
                        return cvv;
                    }

                    @Override
                    public boolean putBoolean(String str, boolean e) {
                        return false;
                    }

                    @Override
                    public boolean getBoolean(String str, boolean e) {
                        return e;
                    }

                    @Override
                    public boolean putLong(String str, long defaultValue) {
                        return false;
                    }

                    @Override
                    public long getLong(String str, long defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public boolean putInt(String str, int defaultValue) {
                        return false;
                    }

                    @Override
                    public int getInt(String str, int e) {
                        return e;
                    }

                    @Override
                    public boolean putStringSet(String str, Set<String> se) {
                        return false;
                    }

                    @Override
                    public Set<String> getStringSet(String str, Set<String> se) {
                        // Returns the default the caller passed.
                        return se;
                    }

                    @Override
                    public ValueBox getValue(String str, String flag) {
                        return createDefault();
                    }

                    @Override
                    public ValueBox getValueOrNull(String str, String flag) {
                        // Echoes the flag argument back as the payload, with the flag set to true.
                        return createWithPayload(flag);
                    }

                    @Override
                    public String remove(String str) {
                        return "";
                    }

                    @Override
                    public void reset() {

                    }

                    @Override
                    public String[] getAllKeys() {
                        return new String[0];
                    }

                    private ValueBox createWithPayload(Object payload) {
                        ValueBox box = new ValueBox();
                        box.setFlag(true);
                        box.setPayload(payload);
                        return box;
                    }

                    private ValueBox createDefault() {
                        ValueBox box = new ValueBox();
                        box.setFlag(true);
                        return box;
                    }
                };
            }

            @Override
            public ConfigStore get() {
                return createStore();
            }
        });
    }

    @Override
    public void onStatsReport(long updateTimeNow, Map<String, String> tags, Map<String, String> keyList, Map<String, Long> expMap) {

    }

    @Override
    public ConfigInfo getHeader() {
        return new ConfigInfo("", "", "");
    }

    @Override
    public String getAppKey() {
        return "";
    }

    @Override
    public void onConfigLoaded(Map<String, String> sync) {

    }

    @Override
    public ConfigSnapshot getConfigSnapshot() {
        return new ConfigSnapshot() {
        };
    }

    @Override
    public boolean isDebug() {
        // Reports debug mode as on for the placeholder.
        return true;
    }

    @Override
    public String getDeviceId() {
        return "";
    }

    @Override
    public String getSessionId() {
        return "";
    }

    @Override
    public String getSetting(int i) {
        return "";
    }

    @Override
    public byte[] getBytes(int media) {
        return new byte[0];
    }
}
