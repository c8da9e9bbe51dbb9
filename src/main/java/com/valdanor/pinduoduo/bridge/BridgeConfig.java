package com.valdanor.pinduoduo.bridge;

import android.net.Uri;

/**
 * 该类提供了从内建的ConfigStore中获取配置的方法
 */
public class BridgeConfig {
  private static ConfigStore store = new ConfigStore();

  public static final Uri bridgeUri = Uri
      .parse("content://bridge.example");

  /**
   * Only true when the store holds values and the loaded Toggle reports enabled; with no Toggle
   * class set, the default Toggle always reports enabled.
   */
  public static boolean isConfigured() {
    return !store.isEmpty() && SupportLoader.getSupport().isEnabled();
  }

  public static boolean isTestServer() {
    // A missing or non-numeric value reads as 0, so only an explicit 1 counts as a test server.
    return getInt("cur_env.server_type") == 1;
  }

  public static String getInstallToken() {
    return getString("common.install_token");
  }

  public static String getString(String key) {
    return store.getString(key);
  }

  public static int getInt(String key) {
    return getIntWithDefault(key, 0);
  }

  public static int getIntWithDefault(String key, int defaultValue) {
    return store.getInt(key, defaultValue);
  }

}
