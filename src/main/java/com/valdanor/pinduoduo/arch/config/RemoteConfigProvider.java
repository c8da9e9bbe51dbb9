/*
 * Contract a host app implements to connect a real backend to RemoteConfig. It supplies the app
 * key, header info, session and device ids, a config store supplier, snapshots, settings and raw
 * bytes. Most hooks have defaults that return empty maps, empty strings or all-false flags, or do
 * nothing, so an implementation overrides only what it uses. The nested types carry header info, a
 * flag triple, a payload filter and a value source.
 */
package com.valdanor.pinduoduo.arch.config;

import android.app.ActivityManager;

import com.valdanor.pinduoduo.arch.config.internal.store.AbExpPair;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.HashMap;
import java.util.Map;

public interface RemoteConfigProvider {

    default boolean isEnabled() {
        return true;
    }

    default String getExtraInfo() {
        return "";
    }

    String getAppKey();

    Supplier<ConfigStore> getConfigStore(String namespace, boolean fallback);

    ConfigInfo getHeader();

    String getSessionId();

    ConfigSnapshot getConfigSnapshot();

    boolean isDebug();

    String getDeviceId();

    default void onFilterRegistered(ConfigPredicate predicate) {

    }

    default void onConfigLoaded(Map<String, String> sync) {

    }

    default void onStatsReport(long groupId, Map<String, String> tags, Map<String, String> extras, Map<String, Long> values) {

    }

    default Map<String, String> getHeaders() {
        // Each default map is a new instance on every call, so callers may fill it without
        // affecting later calls.
        return new HashMap<>();
    }

    default Map<String, String> getCache() {
        return new HashMap<>();
    }

    default Map<String, String> getDefaults() {
        return new HashMap<>();
    }

    default ConfigFlags getFlags() {
        // All three flags are off by default.
        return new ConfigFlags(false, false, false);
    }

    default ConfigValueProvider getValueProvider() {
        return new ConfigValueProvider() {
            @Override
            public String getDefaultValue() {
                return "";
            }

            @Override
            public String getFallbackValue() {
                return "";
            }

            @Override
            public String getValueFor(boolean isKeyReportEnabled) {
                return "";
            }
        };
    }

    default boolean shouldListen(String key, AbExpPair pair) {
        // By default no key is listened to, whatever pair is passed.
        return false;
    }

    /**
     * Which debuggers start switched on; all off unless the host says otherwise (it turns them
     * on later through the debug stores).
     */
    default RcProvider.DebugSwitchInfo getDebugSwitches() {
        return new RcProvider.DebugSwitchInfo(false, false, false);
    }

    /**
     * Whether the user started this process: true while it runs in the foreground.
     */
    default boolean isProcessStartByUser() {
        // getMyMemoryState fills info for the calling process, and any importance other than
        // foreground, such as visible or service, yields false.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    class ConfigInfo {
        public String appKey;
        public String userId;
        public String channel;

        public ConfigInfo(String app, String userId, String channel) {
            this.appKey = app;
            this.userId = userId;
            this.channel = channel;
        }
    }

    class ConfigFlags {
        public boolean readEnabled = false;
        public boolean writeEnabled = false;
        public boolean reportEnabled = false;

        /**
         * Arguments map by position: the first sets readEnabled, the second writeEnabled and the
         * third reportEnabled.
         */
        public ConfigFlags(boolean abateEnabled, boolean ignoreWrite, boolean overrideEnabled) {
            this.readEnabled = abateEnabled;
            this.writeEnabled = ignoreWrite;
            this.reportEnabled = overrideEnabled;
        }
    }

    interface ConfigPredicate {
        boolean accept(String payload);
    }

    interface ConfigValueProvider {
        String getValueFor(boolean isKeyReportEnabled);

        String getDefaultValue();

        String getFallbackValue();
    }

    default void onRemoteKey(String key) {

    }

    String getSetting(int i);

    byte[] getBytes(int media);
}
