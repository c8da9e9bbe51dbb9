/*
 * Converts status-bar and top-bar heights from pixels to dp for web pages, using ScreenUtil's
 * status bar height and display density. It also looks up a package's install info through the app
 * context's PackageManager.
 */
package com.valdanor.station.web.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.base.AppContextProvider;

public class WebImmersiveUtils {
    /**
     * 是否在Android M(>=23) 及以上运行
     */
    public static boolean isMarshmallowOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 获取当前顶bar高度dp
     */
    public static float getTopBarHeightDp(Activity activity) {
        // Stays false below Android N or with a null activity, so in those cases the status bar
        // height is always counted.
        boolean isInMultiWindowMode = false;
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                isInMultiWindowMode = activity.isInMultiWindowMode();
            }
        }
        int statusBarHeight = ScreenUtil.getStatusBarHeight(activity);
        // Example: a 72px status bar and a 120px top-bar dimension at density 3 give (72+120)/3 =
        // 64dp; in multi-window mode the result is 120/3 = 40dp. With a null activity, the bar
        // part falls back to dip2px(40f).
        int topBarHeightPx = (isInMultiWindowMode ? 0 : statusBarHeight) + (activity != null && activity.getResources() != null ? (int) activity.getResources().getDimension(R.dimen.station_common_top_bar_height) : ScreenUtil.dip2px(40f));
        return (float) topBarHeightPx / ScreenUtil.getDisplayDensity();
    }


    /**
     * 获取当前状态栏高度dp
     */
    public static float getStatusBarHeightDp(Activity activity) {
        int statusBarHeight = ScreenUtil.getStatusBarHeight(activity);
        return (float) statusBarHeight / ScreenUtil.getDisplayDensity();
    }


    /**
     * Returns null when the package is not found, so callers must check the result before using
     * it.
     */
    public static PackageInfo getInstallInfo(String packageName){
        try {
            return AppContextProvider.getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("WebImmersiveUtils", "getInstallInfo error: " + e.getMessage());
        }
        return null;
    }
}
