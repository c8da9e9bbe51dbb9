/*
 * Hands callers an AppInfo. When none has been set, it lazily creates one DummyAppInfo and logs a
 * warning on that first fallback.
 */
package com.valdanor.pinduoduo.basekit.app;

import com.valdanor.core.log.Logger;

public class AppProvider {
  private static AppInfo app;
  private static AppInfo dummyApp;

  public static AppInfo getApp() {
    AppInfo target = app;

    if (target == null) {
      if (dummyApp == null) {
        dummyApp = new DummyAppInfo();
        // Loud warning for caller not initialised properly
        Logger.w("PddApp", new Exception("call PddApp.init() first"));
      }

      target = dummyApp;
    }

    return target;
  }
}
