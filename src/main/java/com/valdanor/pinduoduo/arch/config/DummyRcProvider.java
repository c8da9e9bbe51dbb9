/*
 * Inert RemoteConfigProvider whose ConfigStore treats every write as failed and answers reads with
 * the caller's default. Its id, key and setting getters all return empty strings, empty arrays or
 * blank objects. RemoteConfig starts out holding an instance of this class and checks for it with
 * instanceof, so this class's presence is how the rest of the code recognises that no real
 * provider has been set. In that case it reports the dummy instance and falls back to
 * NoOpRemoteConfig.
 */
package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.model.ValueBox;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;

import java.util.Map;
import java.util.Set;

public class DummyRcProvider implements RemoteConfigProvider{
    @Override
    public Supplier<ConfigStore> getConfigStore(String app, boolean release) {
        // The inner supplier's get builds a new anonymous store on every call, so any reuse of one
        // store depends on Lazies.memoize.
        return Lazies.memoize(new Supplier<ConfigStore>() {
            private ConfigStore createStore() {
                return new ConfigStore() {
                    @Override
                    public boolean putString(String key, String value) {
                        // Every put here returns false, so callers see each write as rejected and
                        // nothing is kept between calls.
                        return false;
                    }

                    @Override
                    public String getString(String key, String defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public boolean putBoolean(String key, boolean value) {
                        return false;
                    }

                    @Override
                    public boolean getBoolean(String key, boolean defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public boolean putLong(String key, long value) {
                        return false;
                    }

                    @Override
                    public long getLong(String key, long defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public boolean putInt(String key, int value) {
                        return false;
                    }

                    @Override
                    public int getInt(String key, int defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public boolean putStringSet(String key, Set<String> values) {
                        return false;
                    }

                    @Override
                    public Set<String> getStringSet(String key, Set<String> defaultValue) {
                        // Returns the default the caller passed.
                        return defaultValue;
                    }

                    @Override
                    public ValueBox getValue(String key, String flag) {
                        // Returns a box with the flag set to true and no payload, whatever key and
                        // flag are passed.
                        return createDefault();
                    }

                    @Override
                    public ValueBox getValueOrNull(String key, String defaultValue) {
                        // Echoes the default back as the payload, with the flag set to true.
                        return createWithPayload(defaultValue);
                    }

                    @Override
                    public String remove(String key) {
                        // Removal reports an empty string rather than null, so callers need no
                        // null check on the result.
                        return "";
                    }

                    @Override
                    public void reset() {

                    }

                    @Override
                    public String[] getAllKeys() {
                        // Zero-length array rather than null, so callers can loop over the keys
                        // without a null check.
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
    public void onStatsReport(long groupId, Map<String, String> tags, Map<String, String> extras, Map<String, Long> values) {

    }

    @Override
    public ConfigInfo getHeader() {
        // Header with empty app key, user id and channel. PddConfigInterceptor returns early for
        // this provider, so these blanks never reach a request header.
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
        // A new, empty anonymous snapshot on every call.
        return new ConfigSnapshot() {
        };
    }

    @Override
    public boolean isDebug() {
        // Reports debug mode as on for this provider.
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
        // Every setting index yields an empty string.
        return "";
    }

    @Override
    public byte[] getBytes(int media) {
        // Zero-length array for any media value.
        return new byte[0];
    }
}
