package com.valdanor.pinduoduo.basekit.util;

import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Reads the size of the window manager's default display, as the app may use it (without the
 * system bars that take part of it).
 */
public class WindowWrapper {

    private final WindowManager windowManager;

    public WindowWrapper(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    /** @return the usable display height in pixels, or 0 without a window manager */
    public int getScreenHeight() {
        if (windowManager == null) {
            return 0;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
