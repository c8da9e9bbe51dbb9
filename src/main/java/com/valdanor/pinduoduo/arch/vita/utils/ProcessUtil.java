/*
 * Tells which process the code runs in by comparing the current process name with the
 * application's package name.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

public class ProcessUtil {

  public static boolean isMainProcess() {
    try {
      // The main process has exactly the package name as its process name; any exception on the
      // way counts as not main.
      return VitaContext.getDelegate().getApplication().getPackageName()
          .equals(PddActivityThread.currentProcessName());
    } catch (Exception e) {
      Logger.e("Vita.ProcessUtils", "get isMainProcess exception", e);
      return false;
    }
  }

  public static boolean isTitanProcess() {
    // Matches a process named after the package plus the ":titan" suffix; TextUtils.equals also
    // handles a null process name.
    return TextUtils.equals(PddActivityThread.currentProcessName(),
        PddActivityThread.currentPackageName() + ":titan");
  }
}
