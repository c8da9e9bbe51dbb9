/*
 * Applies a rounded-outline elevation shadow to a view on API 21 and later, and does nothing on
 * older versions.
 */
package com.valdanor.pinduoduo.lego.v8.view;

import android.os.Build;
import android.view.View;

import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.view.RoundRectOutlineProvider;

public class ShadowUtil {
    /**
     * Both defaults are computed once at class load, by converting 20 dp through DisplayUtil with
     * the host application.
     */
    public static final float DEFAULT_ELEVATION = DisplayUtil.dpToPxFloat(LegoDependency.getHost().getApplication(), 20f);
    public static final float DEFAULT_RADIUS = DisplayUtil.dpToPxFloat(LegoDependency.getHost().getApplication(), 20f);

    public static void applyShadow(View view, int borderRadius, float borderWidth, int shadowRadius, int shadowOffsetY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A negative radius clamps to zero elevation. Clipping is on only for a positive
            // offsetY, and invalidateOutline makes the view query the new provider.
            view.setElevation(Math.max(shadowRadius, 0));
            view.setOutlineProvider(new RoundRectOutlineProvider(borderRadius, borderWidth, shadowRadius, shadowOffsetY));
            view.setClipToOutline(shadowOffsetY > 0);
            view.invalidateOutline();
        }
    }
}
