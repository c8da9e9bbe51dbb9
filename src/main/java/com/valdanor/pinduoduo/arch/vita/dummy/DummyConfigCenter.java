package com.valdanor.pinduoduo.arch.vita.dummy;

import com.valdanor.pinduoduo.arch.vita.IConfigCenter;

/**
 * Config center with nothing behind it: every lookup returns the given default, and listener
 * registration reports failure by returning false.
 */
public class DummyConfigCenter implements IConfigCenter {

  @Override
  public boolean registerConfigListener(String module, boolean onProcessStart,
                                        ConfigListener configListener) {
    // false tells the caller the listener was not registered and will never be called.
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
