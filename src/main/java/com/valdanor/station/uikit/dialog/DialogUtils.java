/*
 * Static dialog helpers that share no state and can be called in any order. One estimates how many
 * lines a text wraps to in a 250dp-wide box. Another checks a remote configuration to decide
 * whether dialogs are suppressed on the current top activity. The third builds and shows the input
 * dialog in one call.
 */
package com.valdanor.station.uikit.dialog;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.util.PageStackManager;

public class DialogUtils {
    /**
     * Returns 0 for null or empty text and 1 if measuring throws; smallFont picks the 14dp text size,
     * otherwise 17dp.
     */
    public static int getTextLineCount(String text, boolean smallFont) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            Rect rect = new Rect();
            Paint paint = new Paint();
            paint.setTextSize(smallFont ? ScreenUtil.dip2px(14.0f) : ScreenUtil.dip2px(17.0f));
            paint.getTextBounds(text, 0, text.length(), rect);
            // The text is measured as a single unbroken run, so embedded line breaks are not
            // counted. For example, a run 1600px wide against a 250dp width of 750px (density 3)
            // gives ceil(2.13) = 3.
            return (int) Math.ceil((float) rect.width() / ScreenUtil.dip2px(250.0f));
        } catch (Exception e) {
            PLog.e("DialogUtils", NullSafeOps.safeExceptionMessage(e));
            return 1;
        }
    }

    public static boolean isDialogBlocked() {
        String configuration = Configuration.getInstance().getConfiguration("station_base.dialog_block_activity", "");
        if (!TextUtils.isEmpty(configuration)) {
            try {
                Activity activity = PageStackManager.getInstance().getTopActivity();
                // Matching is a substring test on the whole configuration string. With
                // "MainActivity,ScanActivity" configured, a top activity named ScanActivity is
                // blocked. When there is no top activity, the result is not blocked.
                if (activity == null || !configuration.contains(activity.getClass().getSimpleName())) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                PLog.e("DialogUtils", NullSafeOps.safeExceptionMessage(e));
            }
        }
        return false;
    }

    public static void showInputDialog(FragmentActivity fragmentActivity, String title, String initialText, String cancelText, String confirmText, int maxLength, InputDialog.InputListener inputListener) {
        new InputDialog().setTitle(title).setInitialText(initialText).setButtonTexts(cancelText, confirmText).setMaxLength(maxLength).setListener(inputListener).show(fragmentActivity.getSupportFragmentManager(), "showInputDialog");
    }
}
