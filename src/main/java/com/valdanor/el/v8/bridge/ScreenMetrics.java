/*
 * Measures the window or screen size in pixels and keeps it in one static DisplayMetrics shared by
 * all callers. initMetrics loads only while nothing is cached; loadRealMetrics copies the resource
 * metrics, replaces width and height by API level (current window bounds on R and later, real
 * display metrics from 4.2, raw size by reflection before that) and stores the copy with
 * setCachedMetrics. getCachedMetrics returns null until a load has stored a value.
 */
package com.valdanor.el.v8.bridge;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.reflect.Method;

public class ScreenMetrics {

    /**
     * Null means not loaded; initMetrics relies on that to load once, while loadRealMetrics and
     * setCachedMetrics replace the value whenever they store.
     */
    private static android.util.DisplayMetrics cachedMetrics;

    /**
     * 初始化并缓存窗口度量信息，已缓存时直接返回。
     */
    public static void initMetrics(Context ctx) {
        if (cachedMetrics != null) {
            return;
        }
        loadRealMetrics(ctx);
    }


    /**
     * 使用 WindowManager 加载真实物理屏幕尺寸。
     */
    public static void loadRealMetrics(Context ctx) {
        DisplayMetrics base = ctx.getResources().getDisplayMetrics();

        // 先构造一个独立的 DisplayMetrics 并拷贝基础部分（密度等）
        DisplayMetrics display = new DisplayMetrics();
        // Copying into a new object keeps the width and height writes below off the metrics owned
        // by the context's Resources.
        display.setTo(base);

        WindowManager wm =
                (WindowManager) NullSafeOps.safeGetSystemService(ctx, Context.WINDOW_SERVICE);
        // Returning here caches nothing, so a later initMetrics call tries again.
        if (wm == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            display.widthPixels = windowMetrics.getBounds().width();
            display.heightPixels = windowMetrics.getBounds().height();
        } else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Android 4.2+：直接使用 realMetrics
                android.view.Display d = wm.getDefaultDisplay();
                d.getRealMetrics(display);
            } else {
                // 极老版本：反射 raw 尺寸
                try {
                    android.view.Display d = wm.getDefaultDisplay();
                    Method mWidth =
                            android.view.Display.class.getMethod("getRawWidth");
                    Method mHeight =
                            android.view.Display.class.getMethod("getRawHeight");
                    int rawWidth = (Integer) mWidth.invoke(d);
                    int rawHeight = (Integer) mHeight.invoke(d);
                    display.widthPixels = rawWidth;
                    display.heightPixels = rawHeight;
                } catch (Exception e) {
                    // On failure the resource-based size copied above stays in place and is still
                    // cached.
                    PLog.e(
                            "Error getting real dimensions for API level < 17",
                            e);
                }
            }
        }
        // 存入本地缓存
        setCachedMetrics(display);
    }


    /**
     * 缓存窗口度量信息到本地变量。
     */
    public static void setCachedMetrics(DisplayMetrics metrics) {
        cachedMetrics = metrics;
    }

    public static DisplayMetrics getCachedMetrics() {
        return cachedMetrics;
    }
}
