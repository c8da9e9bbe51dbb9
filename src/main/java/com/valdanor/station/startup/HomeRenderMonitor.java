package com.valdanor.station.startup;

import com.tencent.mars.xlog.PLog;

/**
 * The home screens tell here that they have drawn, which completes the startup stages.
 */
public class HomeRenderMonitor {

    private static final String TAG = "HomeRenderMonitor";

    public static void onRenderEnd() {
        StartupIdleHelper.onHomeRendered();
    }

    public static void onHomeRenderEnd() {
        StartupIdleHelper.onHomeRendered();
    }

    public static void endRenderTrace() {
        StartupIdleHelper.onHomeRendered();
    }

    /**
     * The home data failed or came back empty: nothing will be drawn, so startup completes now.
     */
    public static void reportAbnormal() {
        PLog.w(TAG, "home render abnormal");
        StartupIdleHelper.onHomeRendered();
    }
}
