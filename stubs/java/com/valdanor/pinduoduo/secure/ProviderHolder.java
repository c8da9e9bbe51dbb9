package com.valdanor.pinduoduo.secure;

import com.valdanor.pinduoduo.secure.common.InfoLogger;
import com.valdanor.pinduoduo.secure.common.KeyValueCache;

/**
 * Stand-in for the Java side of the app's native security SDK: holds the storage, log and feature
 * callbacks the app hands the SDK (the SDK's own classes read them; here InfoLogger and
 * KeyValueCache do). The native checks that would ask the provider can't run here.
 * Only the members the project calls, and the getters the stand-ins beside it read.
 */
public class ProviderHolder {

    /** What the SDK asks the app: switches, config values, the signed-in user's token. */
    public interface Provider {
        boolean isRiskEnabled();

        boolean isEnabledFor(String ab, String firstAid);

        boolean isDebugMode();

        boolean isAppInForeground();

        boolean getFlag(String key, boolean defVal);

        /** Loads the named native library: 0 loaded, 1 not yet (fetched), 2 not here, 99 failed. */
        int getIntValue(String soName);

        String getStringValue(String key, String defVal);

        String getToken();
    }

    private static volatile KeyValueCache.DataCallback dataCallback;
    private static volatile InfoLogger.LogCallback logCallback;
    private static volatile Provider provider;

    public static void setDataCallback(KeyValueCache.DataCallback callback) {
        dataCallback = callback;
    }

    public static void setLogCallback(InfoLogger.LogCallback callback) {
        logCallback = callback;
    }

    public static void setProvider(Provider value) {
        provider = value;
    }

    public static KeyValueCache.DataCallback getDataCallback() {
        return dataCallback;
    }

    public static InfoLogger.LogCallback getLogCallback() {
        return logCallback;
    }

    public static Provider getProvider() {
        return provider;
    }
}
