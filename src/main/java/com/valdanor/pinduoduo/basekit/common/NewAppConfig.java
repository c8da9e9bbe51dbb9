package com.valdanor.pinduoduo.basekit.common;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the running build.
 */
public class NewAppConfig {

    /** True for a debuggable build (android:debuggable), where problems should fail loudly. */
    public static boolean debuggable() {
        Application app = ActivityThread.currentApplication();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
