/*
 * Broad engine contract covering release, power-saving and memory state, and string and boolean
 * parameters in flat or namespaced form. It also covers version and naming, counts, item listing
 * and path resolution. Many members are defaults that return false or null, or do nothing.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.content.Context;
import android.os.Debug;
import android.util.Pair;

import java.util.List;

public interface MediaEngine {
    class EngineStringPair {
        public String key;
        public String value;
    }

    /**
     * Holds two results, each a string list paired with a Boolean flag.
     */
    class EngineRangeResult {
        public Pair<List<String>, Boolean> leftPair;
        public Pair<List<String>, Boolean> rightPair;
    }

    void release();
    boolean isPowerSaving();
    Debug.MemoryInfo getMemoryInfo();
    default boolean isTablet() {
        return false;
    }
    EngineRangeResult createSessionInfo(String key, boolean isEmpty, boolean onlyLeft, long timeoutMs, int pageSize, boolean lastOnly);
    void setParam(String name, String value);
    String getParam(String key, String defaultValue);
    void setParamTriple(String namespace, String key, String value);
    String getParamTriple(String namespace, String key, String defaultValue);
    void setFlag(String namespace, String key, boolean value);
    boolean checkFlag(String namespace, String key, boolean defaultValue);
    String getVersion();
    boolean getBool(String key, boolean defaultValue);

    /**
     * Takes an int default yet returns a long.
     */
    long getLong(int defaultValue);

    default boolean isEnabledDefault() {
        return false;
    }

    boolean isAvailable();
    boolean isRunning();

    Pair<Boolean, Long> getPairInfo(int index);

    default List<String> listItems(String scope, String query, boolean asc) {
        return null;
    }

    default void reset() {}
    String getStringByKey(String key);
    String getName();
    int getCount();
    default void setTag(String key) {}
    default boolean checkCode(int value) {return false;}
    default String mapValue(String key) {return null;}
    default Context getContext() {return null;}
    String resolvePath(Context context, String fileName);
    /**
     * This is the one default in the interface that returns true. An implementation that does not
     * override it passes every permission check, whatever labels are given.
     */
    default boolean checkPermissions(Context context, String... permLabels) {
            return true;
    }

    default boolean isSupportedDevice() {
        return false;
    }
}
