/*
 * Measures the status bar and navigation bar heights of an activity's window in pixels.
 * buildBarInfo combines the two measurements and catches their exceptions, and getBarInfo and
 * getSystemBarSize are built on it. getNavigationBarHeight first decides whether a navigation bar
 * is shown at all before it reads the system dimension.
 */
package com.valdanor.station.biztools.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.View;

import com.melvetor.android.common.util.BarUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class SystemBarUtils {

    public static BarInfo getBarInfo(Activity activity) {
        return buildBarInfo(activity, false);
    }

    public static BarInfo buildBarInfo(Activity activity, boolean ignoreBrand) {
        BarInfo barInfo = new BarInfo();
        // If a measurement throws, the error is logged and any BarInfo field not yet set keeps its
        // initial value.
        try {
            barInfo.statusBarHeight = getStatusBarHeight(activity);
            barInfo.navigationBarHeight = getNavigationBarHeight(activity, ignoreBrand);
        } catch (Exception e) {
            PLog.e("Pdd.DeviceBarUtils", NullSafeOps.safeExceptionMessage(e));
        }
        return barInfo;
    }

    /**
     * The same heights as a pair: first the navigation bar, second the status bar.
     */
    public static IntPair getSystemBarSize(Activity activity, boolean ignoreBrand) {
        BarInfo barInfo = buildBarInfo(activity, ignoreBrand);
        IntPair size = new IntPair();
        size.first = barInfo.navigationBarHeight;
        size.second = barInfo.statusBarHeight;
        return size;
    }

    public static int getNavigationBarHeight(Activity activity, boolean ignoreBrand) {
        Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);

        View decorView = activity.getWindow().getDecorView();
        boolean hasNavigationBar = false;
        // In landscape the bar takes up width, so it is taken as present when the real display
        // width differs from the content view's width.
        if (Configuration.ORIENTATION_LANDSCAPE == activity.getResources().getConfiguration().orientation) { // 横屏
            View contentView = decorView.findViewById(android.R.id.content);
            if (point.x != contentView.getWidth()) {
                hasNavigationBar = true;
            }

        } else { // 竖屏
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            // In portrait, for example, a real height of 2340 with a visible frame ending at 2208
            // means something occupies the bottom, and it is taken as a navigation bar.
            if (rect.bottom != point.y) {
                hasNavigationBar = true;
            }
        }

        if (!hasNavigationBar) {
            return 0;
        }
        boolean hideNavigationBar = false;
// 判断是否为小米手机
        boolean isXiaomi = NullSafeOps.safeStringEquals("Xiaomi", Build.MANUFACTURER) && (!ignoreBrand || AbTest.isTrue("ignore_brand_check", false));
        if (isXiaomi) {
            // 开启全面屏手势时不显示导航栏
            hideNavigationBar = 0 != Settings.Global.getInt(activity.getContentResolver(), "force_fsg_nav_bar", 0);
        }
        if (hideNavigationBar) {
            return 0;
        }
        Resources resources = activity.getResources();
        // The height comes from the platform's navigation_bar_height dimension, and the result is
        // 0 when that resource is missing.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        //获取NavigationBar的高度
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private static int getStatusBarHeight(Activity activity) {
        // Negative values from BarUtils are clamped to 0.
        return Math.max(BarUtils.getStatusBarHeight(activity), 0);
    }
}
