/*
 * Makes an activity's status bar transparent with content drawn beneath it, or falls back to a
 * translucent status bar when the A/B switch is off; any exception is logged rather than thrown.
 */
package com.valdanor.station.uikit.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;

public class SystemUiUtils {
    public static String TAG = "SystemUiUtils";

    /**
     * 沉浸式状态栏
     */

    public static void setImmersiveStatusBar(final android.app.Activity activity) {
        if (com.android.efix.g.j(activity, 2967).a) {
            return;
        }
        PLog.i(TAG, "immersiveStatusBar");
        try {
            Window window = activity.getWindow();
            if (AbTest.isTrue("ab_lego_immersive_status_bar_5301", true)) {
                // The translucent flag is cleared so the window draws the bar background itself
                // with the transparent colour set below.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);

                // On API 23 and later, one more visibility bit is OR'ed into the two used on older
                // versions.
                int uiVisibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 0x00002000 | 0x00000400 | 0x00000100 : 0x00000400 | 0x00000100;
                window.getDecorView().setSystemUiVisibility(uiVisibility);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
    }
}
