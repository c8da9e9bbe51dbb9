/*
 * Implements ConfigProvider without any configuration store: every lookup returns the default the
 * caller passed in, and the registration and status methods report false.
 */
package com.valdanor.pinduoduo.arch.vita.dummy;

import com.valdanor.pinduoduo.arch.vita.ConfigProvider;

public class DummyConfigCenter implements ConfigProvider {

  @Override
  public String getString(String key, String defString) {
    return defString;
  }

  @Override
  public String getStringOrDefault(String key, String defString) {
    return defString;
  }

  @Override
  public boolean getBoolean(String key, boolean defBoolean) {
    return defBoolean;
  }

  @Override
  public boolean getBooleanFromCache(String key, boolean defBoolean) {
    return defBoolean;
  }

  @Override
  public boolean listenBoolean(String key, boolean defBoolean, ConfigChangeListener changeListener) {
    // The listener is neither stored nor called, so a caller relying on change callbacks never
    // receives one.
    return defBoolean;
  }

  @Override
  public boolean registerConfigListener(String module, boolean onProcessStart,
                                        ConfigListener configListener) {
    // Returning false tells the caller that no listener was registered.
    return false;
  }

  @Override
  public boolean isConfigUpdatedCurrentProcess() {
    return false;
  }

  @Override
  public String getConfiguration(String group, String defValue) {
    return defValue;
  }

  @Override
  public String getExpValue(String key, String defValue) {
    return defValue;
  }

  @Override
  public boolean isFlowControl(String key, boolean defValue) {
    return defValue;
  }
}
