/*
 * Converts between pixels, dp and design units, where design units are pixels divided by a dynamic
 * ratio. An AB flag picks the source: when it is on, width, height and ratio come from
 * LegoContext; when it is off, they come from display metrics, and the ratio is screen width over
 * 375, kept in a static field. Density for dp conversions always comes from getDisplayMetrics3,
 * which falls back to the Context's resources when no cached metrics exist. Most integer
 * conversions round by adding 0.5, and several return 0 when a lookup throws.
 */
package com.valdanor.pinduoduo.lego.v8.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.bridge.ScreenMetrics;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

/**
 * 屏幕相关工具
 *
 */
public class DisplayUtil {

    /**
     * Cached ratio, used only while the flag is off; 0 means not yet computed, and
     * recomputeDynamicRatio overwrites it.
     */
    public static double dynamicRatio = 0;

    /**
     * With the flag off the ratio is computed once and reused. For example, a 1080-pixel-wide
     * screen gives 1080 / 375 = 2.88, and that value is kept until recomputeDynamicRatio runs,
     * even if the width changes.
     */
    public static double getDynamicRatio(LegoContext legoContext) {
        if (LegoAbFlags.isUpdateDynamicRatio()) {
            return legoContext.getDynamicRatio();
        } else {
            if (dynamicRatio == 0) {
                dynamicRatio = getWidthPixels(legoContext) / 375d;
            }
            return dynamicRatio;
        }
    }

    /**
     * 获取屏幕尺寸与密度.
     *
     * @param context the context
     */
    public static DisplayMetrics getDisplayMetrics3(Context context) {
        // initMetrics is called before every read of the cache; when getCachedMetrics still
        // returns null, the Context's resource metrics are used instead.
        ScreenMetrics.initMetrics(context);
        DisplayMetrics metrics = ScreenMetrics.getCachedMetrics();
        if (metrics != null) {
            return metrics;
        } else {
            Resources r = context.getResources();
            return r.getDisplayMetrics();
        }
    }

    public static int getScreenWidth(Context con) {
        DisplayMetrics metrics = getDisplayMetrics3(con);
        PLog.i("LegoV8.DenUtl", "getScreenWidth: " + metrics.widthPixels + ", " + metrics.heightPixels);
        return metrics.widthPixels;
    }

    /**
     * Screen width in design units; with the flag off this is 375 for any screen, e.g. 1080 /
     * 2.88. getDpHeight divides the height the same way.
     */
    public static double getDpWidth(LegoContext legoContext) {
        double widthPixels = getWidthPixels(legoContext);
        return widthPixels / getDynamicRatio(legoContext);
    }

    public static double getDpHeight(LegoContext legoContext) {
        double heightPixels = getHeightPixels(legoContext);
        return heightPixels / getDynamicRatio(legoContext);
    }

    public static double getHeightPixels(LegoContext legoContext) {
        if (LegoAbFlags.isUpdateDynamicRatio()) {
            return legoContext.getScreenHeight();
        } else {
            return getDisplayMetrics3(legoContext.getContext()).heightPixels;
        }
    }

    public static double getWidthPixels(LegoContext context) {
        if (LegoAbFlags.isUpdateDynamicRatio()) {
            return context.getScreenWidth();
        } else {
            return getDisplayMetrics3(context.getContext()).widthPixels;
        }
    }

    public static int getScreenWidthDp(Context con) {
        DisplayMetrics metrics = getDisplayMetrics3(con);
        return pxToDp(con, metrics.widthPixels);
    }

    /**
     * The flag chooses the LegoContext screen width over the display metrics; both paths convert
     * with the metrics density. getViewHeightDp follows the same rule for height.
     */
    public static int getViewWidthDp(LegoContext legoContext) {
        if (LegoAbFlags.isChangeDpDisplayWidth()) {
            return pxToDp(legoContext.getContext(), legoContext.getScreenWidth());
        }
        return getScreenWidthDp(legoContext.getContext());
    }

    public static int getScreenHeightDp(Context con) {
        DisplayMetrics metrics = getDisplayMetrics3(con);
        return pxToDp(con, metrics.heightPixels);
    }

    public static int getViewHeightDp(LegoContext legoContext) {
        if (LegoAbFlags.isChangeDpDisplayWidth()) {
            return pxToDp(legoContext.getContext(), legoContext.getScreenHeight());
        }
        return getScreenHeightDp(legoContext.getContext());
    }

    public static int getScreenWidthPx(Context context) {
        DisplayMetrics metrics = getDisplayMetrics3(context);
        return metrics.widthPixels;
    }


    /**
     * Dp转化为Px的值
     *
     * @param dpValue 要转化的值
     * @return Px值
     */
    public static int dpToPx(float dpValue) {
        Context context = LegoDependency.getHost().getApplication();
        return dpToPx(context, dpValue);
    }

    /**
     * dp转像素.
     *
     * @param context the context
     * @param dpValue the dp value
     * @return the int
     */
    public static int dpToPx(Context context, float dpValue) {
        // Rounds half up for non-negative values, e.g. 7 dp at density 2.75 gives 19.25 + 0.5 =
        // 19.75, truncated to 19. An exception is printed and yields 0.
        try {
            final float scale = DisplayUtil.getDensity(context);
            return (int) (dpValue * scale + 0.5f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static float dpToPxFloat(Context con, float dpValue) {
        try {
            final float scale = DisplayUtil.getDensity(con);
            return dpValue * scale;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Design value to pixels through dp: value times density over ratio, e.g. 100 at density 3 and
     * ratio 2.88 gives about 104.17. toDesignFromPx below is its exact inverse.
     */
    public static double toPxFromDesign(LegoContext legoContext, double value) {
        double ratio = getDynamicRatio(legoContext);
        float density = getDensity(legoContext.getContext());
        return value * density / ratio;
    }


    public static double toDesignFromPx(LegoContext legoContext, double value) {
        float density = getDensity(legoContext.getContext());
        double ratio = getDynamicRatio(legoContext);
        return value * ratio / density;
    }

    /**
     * Resets the cached ratio from the current screen width; this only affects getDynamicRatio
     * while the flag is off.
     */
    public static void recomputeDynamicRatio(Context context) {
        double width = (double) getScreenWidth(context);
        dynamicRatio = width / 375d;
        PLog.i("LegoV8.DenUtl", "reComputeDynamicRatio: " + dynamicRatio + ", width:" + width);
    }

    /**
     * Design value to pixels, rounded: 100 at ratio 2.88 gives 288 + 0.5, truncated to 288.
     */
    public static int toViewPx(LegoContext legoContext, double value) {
        try {
            double ratio = getDynamicRatio(legoContext);
            return (int) (value * ratio + 0.5);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static float toViewPxFloat(LegoContext legoContext, double value) {
        double ratio = getDynamicRatio(legoContext);
        return (float) (value * ratio);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int pxToDp(Context con, float pxValue) {
        // Divides by density and rounds, e.g. 1080 px at density 3 gives 360 + 0.5, truncated to
        // 360.
        try {
            final float scale = DisplayUtil.getDensity(con);
            return (int) (pxValue / scale + 0.5f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static double pxToDpDouble(Context con, float pxValue) {
        try {
            final float scale = DisplayUtil.getDensity(con);
            return pxValue / scale;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Unrounded counterpart of pxToDesignRounded.
     */
    public static double pxToDesign(LegoContext legoContext, float pxValue) {
        final double dynamicRatio = getDynamicRatio(legoContext);
        return pxValue / dynamicRatio;
    }

    /**
     * Px to design units, rounded, e.g. 288 / 2.88 = 100.
     */
    public static int pxToDesignRounded(LegoContext legoContext, int pxValue) {
        final double dynamicRatio = getDynamicRatio(legoContext);
        return (int) (pxValue / dynamicRatio + 0.5);
    }

    public static float getDensity(Context con) {
        DisplayMetrics metrics = getDisplayMetrics3(con);
        return metrics.density;
    }

    /**
     * dp750 true gives design units via the dynamic ratio, false gives dp via density, e.g. 288 px
     * is 100 design units at ratio 2.88 or 96 dp at density 3.
     */
    public static double convertPx(LegoContext legoContext, float px, boolean dp750) {
        if (dp750) {
            return pxToDesign(legoContext, px);
        } else {
            return pxToDpDouble(legoContext.getContext(), px);
        }
    }

}
