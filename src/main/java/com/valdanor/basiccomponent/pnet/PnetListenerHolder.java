/*
 * Holds the event listener that other code reads through the public listener field, plus a default
 * listener whose methods all do nothing.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StConnectProfile;

import java.util.HashMap;

public class PnetListenerHolder {

  private static boolean enabled = false;
  private static volatile boolean initialized;
  private static int minLevel = -1;
  /**
   * 默认监听器
   */
  private static PnetEventListener defaultListener =
      listener =
          new PnetEventListener() {
            @Override
            public void onEvent(
                int eventCode, int level, String message, HashMap<String, String> params) {}

            @Override
            public void onConnectResult(String host, String ip, boolean success) {}

            @Override
            public void onConnectProfile(StConnectProfile profile) {}

            @Override
            public void onTaskMetrics(
                int taskId,
                HashMap<String, String> metrics,
                HashMap<String, String> extras,
                HashMap<String, Long> cost) {}
          };

  /**
   * 注册监听器
   */
  @SuppressWarnings("unused")
  public static PnetEventListener listener;

  public static PnetEventListener getDefaultListener() {
    return defaultListener;
  }

  /**
   * Reports a flag that starts false.
   */
  public static boolean isEnabled() {
    return enabled;
  }
}
