package com.valdanor.pinduoduo.basekit.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Whether a navigation bar takes part of the screen: the display's real size is larger than the
 * size left to the app.
 */
public class NavigationBarUtil {

    /**
     * @param enabled whether the check is made at all; false gives false
     */
    public static boolean hasNavigationBar(Activity activity, boolean enabled) {
        if (!enabled || activity == null) {
            return false;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        return real.heightPixels > usable.heightPixels || real.widthPixels > usable.widthPixels;
    }
}
