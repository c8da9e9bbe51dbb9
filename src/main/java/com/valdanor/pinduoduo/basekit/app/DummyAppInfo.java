/*
 * Returns the fixed string "dummy" for the version, the name and the channel; AppProvider returns
 * it when no app is set.
 */
package com.valdanor.pinduoduo.basekit.app;

public class DummyAppInfo implements AppInfo {
  @Override
  public String getAppVersion() {
    return "dummy";
  }

  @Override
  public String getAppName() {
    return "dummy";
  }

  @Override
  public String getChannel() {
    return "dummy";
  }
}
