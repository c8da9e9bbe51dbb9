/*
 * Reports whether an activity's Configuration text contains a vendor magic-window marker and logs
 * the result. Unlike the other vendor helpers shown, it checks no vendor first.
 */
package com.valdanor.pinduoduo.basekit.device;

import android.app.Activity;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;

public class XiaomiMultiWindowCompat {
  public static boolean isXiaomiMagicWindow(Activity activity) {
    String varConfiguration = activity.getResources().getConfiguration().toString();
    boolean result = !TextUtils.isEmpty(varConfiguration)
            && varConfiguration.contains("miui-magic-windows");
    Logger.i("Shop.XiaoMiMultiWindowCompat", "isXmMagicWindow:" + result);
    return result;
  }
}
