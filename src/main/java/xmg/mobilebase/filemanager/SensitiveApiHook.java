/*
 * Static setup for native hooks: initContext passes the context on to FileAccessGuard, and
 * startHook loads the native library before nativeInit, which needs that library already loaded.
 */
package xmg.mobilebase.filemanager;

import android.content.Context;

public final class SensitiveApiHook {
   private SensitiveApiHook() {
   }

   public static synchronized void initContext(Context context) {
      FileAccessGuard.getInstance().setContext(context);
   }

   public static synchronized void startHook() {
      System.loadLibrary("pdd_sa_hook");
      nativeInit();
   }

   public static native void setDebugNative(boolean debug);

   public static native void setEnableNative(boolean enable);

   private static native void nativeInit();
}
