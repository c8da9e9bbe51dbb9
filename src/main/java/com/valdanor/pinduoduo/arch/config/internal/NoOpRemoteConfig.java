/*
 * A RemoteConfig that holds no data and does no work. Every lookup returns the default the caller
 * passed or, when there is none, an empty string, zero, false or null. Every setter, sync and
 * listener method does nothing.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.pinduoduo.arch.config.ConfigChangeListener;
import com.valdanor.pinduoduo.arch.config.CvvChangeListener;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.StatChangeListener;
import com.valdanor.pinduoduo.arch.config.debugger.Debugger;

import java.util.List;
import java.util.Map;

public class NoOpRemoteConfig extends RemoteConfig {
    @Override
    public void setProcessName(String processName) {
    }

    @Override
    public boolean getBooleanConfig(String key, boolean defValue) {
        return defValue;
    }

    @Override
    public String getStringConfig(String key) {
        // Empty string, not null, for any key, so the result can be dereferenced without a check;
        // getStringOrDefault is the variant that returns a caller's default.
        return "";
    }

    @Override
    public String getConfigFromMap(Map<String, String> ignored) {
        return "";
    }

    @Override
    public String getStringByKey(String key) {
        return "";
    }

    @Override
    public String getRawString(String key) {
        return "";
    }

    @Override
    public void addStatListener(StatChangeListener listener) {
    }

    @Override
    public void removeStatListener(StatChangeListener listener) {
    }

    @Override
    public void addCvvListener(CvvChangeListener listener) {
    }

    @Override
    public void removeCvvListener(CvvChangeListener listener) {
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void syncConfig() {
    }

    @Override
    public void forceUpdate() {
    }

    @Override
    public String getSessionKey() {
        return "";
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public long getLastUpdateTime() {
        // Both times are zero, so a caller that compares a version against getLoadTime, as
        // UpdateManager does, is comparing against zero.
        return 0;
    }

    @Override
    public long getLoadTime() {
        return 0;
    }

    @Override
    public void updateConfig(String key, boolean value) {
    }

    @Override
    public String reportStats(boolean autoAdded, ReportType2 reportType, long version, Map<String, String> map, Map<String, String> extraMap, Map<String, List<Long>> longMap, Map<String, List<Float>> floatMap) {
        // Null rather than a report string, so callers must handle a null result.
        return null;
    }

    @Override
    public boolean getBooleanAndListen(String key, boolean ignored, ConfigChangeListener listener) {
        // Returns the supplied default, and never calls the listener.
        return ignored;
    }

    @Override
    public void subscribeExp(String key, boolean register, ExpKeyChangeListener listener) {
    }

    @Override
    public void subscribe(String key, ExpKeyChangeListener listener) {
    }

    @Override
    public boolean isEnabledFor(int flag) {
        // False for every flag, so any feature gated on it reads as disabled.
        return false;
    }

    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public Debugger getStore() {
        // Both debugger accessors return null, so callers must null-check before use.
        return null;
    }

    @Override
    public Debugger getDebugStore() {
        return null;
    }

    @Override
    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public String getStringWithDefault(String key, String defaultValue) {
        // getStringWithDefault, getStringOrDefault and getBooleanOrDefault all return the caller's
        // default unchanged.
        return defaultValue;
    }
}
