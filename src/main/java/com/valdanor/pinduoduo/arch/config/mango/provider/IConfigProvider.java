/*
 * Contract for an in-memory key/value config store. It can be loaded from a byte buffer, read by
 * key with a fallback, replaced with new content or cleared. It also exposes update-status flags
 * and a save lock object.
 */
package com.valdanor.pinduoduo.arch.config.mango.provider;

import com.valdanor.pinduoduo.arch.config.mango.newstartup.OnConfigInitListener;

import java.util.Map;

public interface IConfigProvider {
    String get(String key, String def);
    void init(byte[] content,boolean freedomReloadFromLocal, OnConfigInitListener initListener);
    Map<String, String> replace(byte[] buf);
    boolean clear();
    boolean ableToSaveLocal();
    void configUpdated();
    void checkMMKVConfigCompleteness();
    void setCacheUpdateStatus(boolean isUpdating);
    boolean getIsUpdatingDuringProcess();
    Object getSaveFlagLock();
}
