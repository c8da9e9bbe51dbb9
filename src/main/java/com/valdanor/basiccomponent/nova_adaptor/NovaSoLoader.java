/*
 * Loads c++_shared and then NovaAdaptor through the reporter, trying both even when the first
 * fails. It records success in soLoaded only when both report true, and soLoaded is never reset.
 */
package com.valdanor.basiccomponent.nova_adaptor;

import android.content.Context;
import android.util.Log;

import com.valdanor.core.log.Logger;

public class NovaSoLoader {
  private static boolean soLoaded = false;

  public static boolean isSoLoaded() {
    return soLoaded;
  }

  public static boolean loadSo(Context context, NovaReporter delegate) {
    if (delegate == null) {
      Logger.w("NovaSoManager", "delegate is null");
      return false;
    }
    try {
      boolean libCppLoaded = delegate.loadLibrary(context, "c++_shared");
      boolean novaLoaded = delegate.loadLibrary(context, "NovaAdaptor");
      if (libCppLoaded && novaLoaded) {
        soLoaded = true;
        return true;
      }
    } catch (Throwable throwable) {
      // A throwable from either load is logged and gives false.
      Logger.e("NovaSoManager", "load lib exception:%s", Log.getStackTraceString(throwable));
    }
    return false;
  }
}
