/*
 * A contract for reading the app's version, name and channel strings.
 */
package com.valdanor.pinduoduo.basekit.app;

public interface AppInfo {
  String getAppVersion();

  String getAppName();

  String getChannel();
}
