/*
 * Converts dp to px and reads screen, window and status-bar sizes. Density and screen sizes come
 * from the context's resource display metrics, while window sizes come from the default display of
 * the window service.
 */
package com.valdanor.pinduoduo.amui.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class DisplayUtil {

    /**
     * 转换dp为px
     *
     * @param context 上下文
     * @param dpValue dp值
     * @return 像素px
     */
    public static int dp2px(Context context, float dpValue) {
        float density = getDensity(context);
        // Adding 0.5 before the int cast rounds positive values. For example, 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28. Negative inputs are truncated toward zero instead, so -10 dp
        // gives -27.
        return (int) (dpValue * density + 0.5f);
    }

    public static float getDensity(Context context) {
        return getDisplayMetrics4(context).density;
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics4(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics4(context).heightPixels;
    }

    public static int getWindowWidth(Context context) {
        WindowManager windowManager = (WindowManager) NullSafeOps.safeGetSystemService(context, Context.WINDOW_SERVICE);
        // This measures the default display through WindowManager, which can differ from the
        // resource-based getScreenWidth values.
        return windowManager.getDefaultDisplay().getWidth();
    }

    public static int getWindowHeight(Context context) {
        WindowManager windowManager = (WindowManager) NullSafeOps.safeGetSystemService(context, Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getHeight();
    }

    public static int getStatusBarHeight() {
        Resources resource = Resources.getSystem();
        // getIdentifier returns 0 when the system dimension is absent, and
        // getDimensionPixelSize(0) then throws Resources.NotFoundException.
        int id = resource.getIdentifier("status_bar_height", "dimen", "android");
        return resource.getDimensionPixelSize(id);
    }

    private static DisplayMetrics getDisplayMetrics4(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
