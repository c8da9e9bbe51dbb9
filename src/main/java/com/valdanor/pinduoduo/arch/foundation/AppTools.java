/*
 * Declares the app, device and process facts the framework reads, such as identifiers, versions,
 * foreground and network state and keyed extras. It also lets callers register and remove
 * listeners for state changes.
 */
package com.valdanor.pinduoduo.arch.foundation;

import com.valdanor.pinduoduo.arch.foundation.scheduler.Valuable;

public interface AppTools {

  String getDeviceId();

  /**
   * Deprecated. Unlike the other ids, this one comes wrapped in a Valuable rather than as a plain
   * String.
   */
  @Deprecated
  Valuable<String> getLegacyId();

  String getPackageName();

  String getAppId();

  int getVersionCode();

  long getInternalNo();

  String getVersionName();

  String getOsVersion();

  boolean isForeground();

  /** Whether the device has a connected network now. */
  boolean isNetworkReady();

  String getProcessName();

  <T> T getExtra(String key);

  void addListener(StateListener listener);

  void removeListener(StateListener listener);

  interface StateListener {

    void onStateChanged(boolean application);
  }
}
