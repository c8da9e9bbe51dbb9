/*
 * Answers whether an activity is shown in a magic-window, split-screen or freeform mode, mostly by
 * searching the activity's Configuration string for fixed markers. isInMultiWindow combines four
 * vendor magic-window checks: two are delegated to helper classes and two are defined here. The
 * split-screen and freeform checks look for generic markers, and freeform adds one vendor-specific
 * test. Most results are logged under TAG.
 */
package com.valdanor.pinduoduo.basekit.device;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

public class MultiWindowHelper {
  private static final String TAG = "Shop.MultiWindowHelper";

  public static boolean isInMultiWindow(Activity activity) {
    // Short-circuits in this order, so once one check is true the later checks and their logging
    // are skipped.
    if (HuaweiWindowHelper.isHuaweiMagicWindow(activity)
            || isVivoMagicWindow(activity)
            || XiaomiMultiWindowCompat.isXiaomiMagicWindow(activity)
            || isOppoMagicWindow(activity)) {
      return true;
    }
    return false;
  }

  public static boolean isHuaweiSplitScreen(Activity activity) {
    return HuaweiWindowHelper.isHuaweiSplitScreen(activity);
  }

  public static boolean isInSplitScreen(Activity activity) {
    Configuration configuration = activity.getResources().getConfiguration();
    // Applies to any vendor: a marker for either split-screen side in the Configuration string
    // counts.
    boolean isInSpiltWindow = configuration.toString().contains("split-screen-primary")
            || configuration.toString().contains("split-screen-secondary");
    Logger.i(TAG, "isInSpiltWindow:" + isInSpiltWindow);
    return isInSpiltWindow;
  }

  public static boolean isInFreeformWindow(Activity activity) {
    Configuration configuration = activity.getResources().getConfiguration();
    // True for the generic freeform marker, or when the vendor-specific windowing-mode check below
    // matches.
    boolean isInFreeFormWindow =
            configuration.toString().contains("freeform") || MultiWindowHelper.isOppoFreeformWindow(activity);
    Logger.i(TAG, "isInFreeFormWindow:" + isInFreeFormWindow);
    return isInFreeFormWindow;
  }

  public static boolean isOppoMagicWindow(Activity activity) {
    // Runs only when RomOsUtil reports this vendor or Build.MANUFACTURER matches a second fixed
    // name, ignoring case; otherwise it returns false without logging.
    if (RomOsUtil.isOppo() || NullSafeOps.safeStringEqualsIgnoreCase("oneplus", Build.MANUFACTURER)) {
      Configuration configuration = activity.getResources().getConfiguration();
      boolean isOpInMagicWindow = configuration.toString().contains("oplus-magic-windows");
      Logger.i(TAG, "isOppoInMagicWindow:" + isOpInMagicWindow);
      return isOpInMagicWindow;
    }

    return false;
  }

  private static boolean isOppoFreeformWindow(Activity activity) {
    // Uses the same vendor gate as the magic-window check; the windowing-mode value is matched as
    // plain text inside the Configuration string.
    if (RomOsUtil.isOppo() || NullSafeOps.safeStringEqualsIgnoreCase("oneplus", Build.MANUFACTURER)) {
      Configuration configuration = activity.getResources().getConfiguration();
      boolean isOpInFreeFormWindow = configuration.toString().contains("mWindowingMode=100");
      Logger.i(TAG, "isOppoInFreeFormWindow:" + isOpInFreeFormWindow);
      return isOpInFreeFormWindow;
    }

    return false;
  }

  private static boolean isVivoMagicWindow(Activity activity) {
    // On other vendors this returns false before reading the Configuration or logging.
    if (!RomOsUtil.isVivo()) return false;

    Configuration configuration = activity.getResources().getConfiguration();
    boolean isViInMagicWindow = configuration.toString().contains("multi-landscape");
    Logger.i(TAG, "isVivoInMagicWindow:" + isViInMagicWindow);
    return isViInMagicWindow;
  }

}
