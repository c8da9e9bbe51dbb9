/*
 * Shrinks a TextView's text size one dip at a time, recursively, until the measured width of
 * drawText fits within realWidth.
 */
package com.valdanor.station.uikit.util;

import android.util.TypedValue;
import android.widget.TextView;

import com.valdanor.core.log.Logger;

public class TextDrawUtils {
    public static void autoFitTextSize(int textSize, TextView textView, String drawText, int realWidth) {
        if (null == textView || drawText == null) {
            return;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        float width = textView.getPaint().measureText(drawText);
        /**
         * 显示宽度
         */
        Logger.i("PDD.TextDrawUtils", "measure width:%s, real width:%s, cur dp: %s", width, realWidth, textSize);
        // For example, starting at 14 when the text fits only at 12, the calls go 14, 13, 12 and
        // the view keeps 12. Size 0 is still tried; below that, recursion stops and the view keeps
        // size 0.
        if (width > realWidth) {
            int nextSize = textSize - 1;
            if (nextSize < 0) {
                return;
            }
            autoFitTextSize(nextSize, textView, drawText, realWidth);
        }
    }
}
