/*
 * Sets up native network hooking once. init checks its inputs, starts ByteHook, loads the native
 * libraries through the given reporter, configures native logging and the so path, registers
 * default configs, turns on the switches and starts hooking. The update methods forward configs to
 * the native delegate and do nothing before init succeeds; refreshHook filters only by type and
 * message. The reporter passed to init is kept for getDelegate, and until then the built-in
 * reporter that only loads libraries is returned.
 */
package com.valdanor.basiccomponent.nova_adaptor;

import android.content.Context;
import android.util.Log;

import com.bytedance.android.bytehook.ByteHook;
import com.valdanor.basiccomponent.nova_adaptor.base.NovaAdaptorConfigManager;
import com.valdanor.basiccomponent.nova_adaptor.base.NovaAdaptorConfigStruct;
import com.valdanor.basiccomponent.nova_adaptor.jni.NovaNativeDelegate;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.util.SoLoaderUtil;

import java.util.HashMap;

public class NovaAdapter {

  /**
   * Captured when the class is first initialized, and logged by init as the start timestamp.
   */
  private static final long startTimeMillis = System.currentTimeMillis();

  /** Init nova adaptor and hook */
  public static synchronized int init(
      Context context, NovaReporter delegate, String titanSoPath) {
    // A second call returns -2 whatever its arguments. The codes are -2 repeat, -3 bad arguments,
    // -5 ByteHook failure, -6 library load failure and 0 success.
    if (initialized) {
      Logger.w("NovaAdaptor", "has init");
      return -2;
    }

    if (context == null || delegate == null || titanSoPath == null || titanSoPath.isEmpty()) {
      Logger.e("NovaAdaptor", "params error");
      return -3;
    }

    int status = ByteHook.init();
    if (status != 0) {
      Logger.e(
          "NovaAdaptor", "ByteHook init ret:%d, maybe so not ready", Integer.valueOf(status));
      return -5;
    }

    if (!NovaSoLoader.loadSo(context, delegate)) {
      Logger.e("NovaAdaptor", "loadLibrary fail");
      return -6;
    }

    defaultDelegate = delegate;

    Logger.i(
        "NovaAdaptor",
        "Init..., novaStartTs:%d, titanSoPath:%s",
        Long.valueOf(startTimeMillis),
        titanSoPath);
    // Debug builds pass 0 and all others pass 2, per DebugFlagChecker.
    NovaNativeDelegate.registerNativeXlog(
        DebugFlagChecker.isDebugBuild(context) ? 0 : 2);
    NovaNativeDelegate.setTitanSoPath(titanSoPath);

    // Set only after all checks above have passed, so any earlier failure leaves init retryable.
    initialized = true;
    NovaAdaptorConfigManager.getInstance().registerDefaultConfigs();
    // enable nova by default
    enableHooks();
    // start hook
    NovaNativeDelegate.startHook();
    return 0;
  }

  public static synchronized void refreshHook(String type, String configMsg) {
    if (configMsg == null || configMsg.isEmpty()) {
      return;
    }
    // Only the three nova types are handled; any other type, or an empty message, is dropped
    // without logging. The native refresh runs later on an IO thread, so this method returns
    // before it completes.
    if (NullSafeOps.safeStringEquals("type_meco_nova", type)
        || NullSafeOps.safeStringEquals("type_x5_nova", type)
        || NullSafeOps.safeStringEquals("type_system_nova", type)) {
      ThreadPool.getInstance()
          .ioTask(
              ThreadBiz.Network,
              "NovaAdaptor#RefreshHook",
              () -> NovaAdapter.runRefreshHook(type, configMsg));
    }
  }

  public static void updateParamConfig(NovaAdaptorConfigStruct.NovaParamConfig paramConfig) {
    if (!initialized) {
      Logger.w("NovaAdaptor", "UpdateNovaParamConfig not init");
      return;
    }
    if (paramConfig == null) {
      Logger.e("NovaAdaptor", "UpdateNovaParamConfig config is null");
      return;
    }
    NovaNativeDelegate.updateNovaParamConfig(paramConfig);
  }

  public static void updateBaseConfig(NovaAdaptorConfigStruct.NovaAdaptorBaseConfig baseConfig) {
    if (!initialized) {
      Logger.w("NovaAdaptor", "UpdateNovaAdaptorBaseConfig not init");
      return;
    }
    if (baseConfig == null) {
      Logger.w("NovaAdaptor", "UpdateNovaAdaptorBaseConfig config is null");
      return;
    }
    NovaNativeDelegate.updateNovaAdaptorBaseConfig(baseConfig);
  }

  public static NovaReporter getDelegate() {
    return defaultDelegate;
  }

  private static void enableHooks() {
    NovaNativeDelegate.updateNovaSwitch(true);
    NovaNativeDelegate.updateNovaHttpdnsSwitch(true);
    NovaNativeDelegate.updateNovaIPv6Switch(true);
    NovaNativeDelegate.updateRefreshHookSwitch(true);
    NovaNativeDelegate.updateHookSysWebviewSwitch(true);
  }

  private static void runRefreshHook(String type, String configMsg) {
    NovaNativeDelegate.refreshHook(type, configMsg);
  }

  /**
   * Fallback reporter: both report methods ignore their data, and loadLibrary ignores the context
   * and returns false on any throwable from SoLoaderUtil.
   */
  public static NovaReporter delegate =
      new NovaReporter() {
        @Override
        public void reportStats(
            int intExtras,
            HashMap<String, String> extras,
            HashMap<String, String> errInfoMap,
            HashMap<String, Long> sampleRateMap) {}

        @Override
        public void reportEvent(
            int intExtras,
            String eName,
            HashMap<String, String> extras,
            HashMap<String, String> errInfoMap,
            HashMap<String, Long> sampleRateMap) {}

        @Override
        public boolean loadLibrary(Context context, String libraryName) {
          Logger.i("NovaAdaptor", "load %s use default", libraryName);
          try {
            SoLoaderUtil.loadSo(libraryName);
            return true;
          } catch (Throwable e) {
            Logger.e("NovaAdaptor", "load e:%s", Log.getStackTraceString(e));
          }
          return false;
        }
      };

  private static boolean initialized = false;

  /**
   * Declared after delegate so that static initialization, which runs in textual order, finds it
   * already set. init replaces it only after its libraries load.
   */
  private static NovaReporter defaultDelegate = NovaAdapter.delegate;
}
