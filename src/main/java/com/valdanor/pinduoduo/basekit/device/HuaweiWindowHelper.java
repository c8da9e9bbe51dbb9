/*
 * Detects two vendor window modes by searching the text of the activity's Configuration for marker
 * substrings. Both methods return false at once unless RomOsUtil reports one of its two checked
 * vendors.
 */
package com.valdanor.pinduoduo.basekit.device;

import android.app.Activity;
import android.text.TextUtils;

import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

public class HuaweiWindowHelper {
  public static boolean isHuaweiMagicWindow(Activity activity) {
    if (!(RomOsUtil.isHuawei() || RomOsUtil.isHonor())) {
      return false;
    }

    // The markers are searched in the Configuration's string form, and an empty string yields
    // false.
    String varConfiguration = activity.getResources().getConfiguration().toString();
    return (!TextUtils.isEmpty(varConfiguration)
            && (varConfiguration.contains("hwMultiwindow-magic")
            || varConfiguration.contains("hw-magic-windows")));
  }

  public static boolean isHuaweiSplitScreen(Activity activity) {
    if (!(RomOsUtil.isHuawei() || RomOsUtil.isHonor())) {
      return false;
    }

    String varConfiguration = activity.getResources().getConfiguration().toString();
    return (!TextUtils.isEmpty(varConfiguration)
            && (varConfiguration.contains("hwMultiwindow-primary")
            || varConfiguration.contains("hwMultiwindow-secondary")));
  }
}
