/*
 * Wraps the given WindowManager in a new WindowWrapper on every call.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.view.WindowManager;

public class WindowWrapperFactory {
    public static WindowWrapper create(WindowManager windowManager) {
        return new WindowWrapper(windowManager);
    }
}
