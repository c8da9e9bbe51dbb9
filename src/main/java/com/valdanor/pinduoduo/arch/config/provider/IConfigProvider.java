/*
 * Declares what a config store offers: loading from a byte payload with an init listener, keyed
 * lookup with a fallback value, replacing or clearing contents, and reporting update and save
 * state.
 */
package com.valdanor.pinduoduo.arch.config.provider;

import com.valdanor.pinduoduo.arch.config.newstartup.OnConfigInitListener;

import java.util.Map;

public interface IConfigProvider {
    void init(byte[] configData, boolean initUpdateAsync, OnConfigInitListener onConfigInitListener);

    String get(String key, String defaultStr);

    Map<String, String> replace(byte[] configData);

    boolean clear();

    boolean ableToSaveLocal();

    void configUpdated();

    void checkMMKVConfigCompleteness();

    void setCacheUpdateStatus(boolean isUpdating);

    boolean getIsUpdatingDuringProcess();

    Object getSaveFlagLock();
}
