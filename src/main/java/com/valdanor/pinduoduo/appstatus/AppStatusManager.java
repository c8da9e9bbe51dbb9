package com.valdanor.pinduoduo.appstatus;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.melvetor.android.common.lifecycle.AppLifecycleListener;

/**
 * Whether the app is in the foreground, as ActivityLifecycleManager counts it from the activities
 * started and stopped in this process, and the listeners told when that changes.
 */
public class AppStatusManager {

    /** Told when the app moves to or from the foreground. */
    public interface AppStatusListener {
        void onForegroundChange(boolean isForeground);
    }

    public static boolean isAppForeground() {
        return !ActivityLifecycleManager.getInstance().isInBackground();
    }

    public static boolean isForeground() {
        return isAppForeground();
    }

    public static void addListener(AppLifecycleListener listener) {
        ActivityLifecycleManager.addListener(listener);
    }

    /**
     * Whether a foreground query from a process that does not track it is reported: in every build
     * but the public release.
     */
    public static boolean isInitErrorReportEnabled() {
        return !AppBuildConfig.isPublicRelease();
    }
}
