/*
 * Computes how far content must stay below the top of the screen by taking the larger of the
 * status bar height and a notch height. When the manufacturer matches, the notch height comes from
 * a vendor class loaded by reflection. Otherwise it comes from the window's DisplayCutout on API
 * 28 and later.
 */
package com.valdanor.pinduoduo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.lang.reflect.Method;
import java.util.List;

public class NotchUtils {
    public static final String TAG = "k";

    public static int[] getHuaweiNotchSize(Context context) {
        // Returned unchanged when the vendor class or method is missing or the call fails, so
        // callers then see a zero size.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader classLoader = context.getClassLoader();
            //通过反射获取类
            Class hwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            //获取方法
            Method get = hwNotchSizeUtil.getMethod("getNotchSize");
            //反射调用
            ret = (int[]) get.invoke(hwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Logger.e(TAG, "getNotchSize Exception");
        }
        return ret;
    }

    /**
     * 获取刘海高度
     */
    public static int getNotchHeight(Context ctx) {
        int height = 0;
        if (NullSafeOps.safeStringEqualsIgnoreCase("HUAWEI", Build.MANUFACTURER)) {
            int[] ret = getHuaweiNotchSize(ctx);
            // Index 1 is taken as the height. For a matching manufacturer the DisplayCutout path
            // is never tried, even if the reflective call failed and returned 0.
            return NullSafeOps.safeIntArrayGet(ret, 1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ctx instanceof Activity) {
            Window window = ((Activity) ctx).getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    WindowInsets insets = decorView.getRootWindowInsets();
                    if (insets != null) {
                        DisplayCutout displayCutout = insets.getDisplayCutout();
                        if (displayCutout != null) {
                            List<Rect> rects = displayCutout.getBoundingRects();    //rects中存放的是所有刘海区域的集合
                            // A cutout counts only when it has at least one bounding rect, and
                            // then its safe top inset is used. A context that is not an Activity
                            // yields 0.
                            if (rects != null && NullSafeOps.safeListSize(rects) > 0) {
                                height = displayCutout.getSafeInsetTop();
                            }
                        }
                    }
                }
            }
        }
        return height;
    }

    public static int getSafeTopInset(Context context) {
        int statusHeight = ScreenUtil.getStatusBarHeight(context);
        int notchHeight = getNotchHeight(context);
        // For example, a status bar of 72 px and a notch of 88 px give 88. With no notch, the
        // status bar height is returned.
        return Math.max(statusHeight, notchHeight);
    }
}
