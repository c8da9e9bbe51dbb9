/*
 * Converts a length to pixels: a live context uses the context-based DisplayUtil conversion,
 * otherwise the value is treated as dp against the host application.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;

public class RpDpParser {
    public static int toPixels(double val, LegoContext context) {
        // With a null context toPixels logs and returns 0 instead of throwing.
        if (context == null) {
            PLog.i("Lego:RpDpParser", "parse legoContext is null please check");
            return 0;
        }
        if (context.isAlive()) {
            return DisplayUtil.toViewPx(context, val);
        } else {
            // The double is narrowed to float before the dp conversion.
            return DisplayUtil.dpToPx(LegoDependency.getHost().getApplication(), (float) val);
        }
    }

    public static float toPixelFloat(double val, LegoContext context) {
        if (context.isAlive()) {
            return DisplayUtil.toViewPxFloat(context, val);
        } else {
            return DisplayUtil.dpToPxFloat(LegoDependency.getHost().getApplication(), (float) val);
        }
    }
}
