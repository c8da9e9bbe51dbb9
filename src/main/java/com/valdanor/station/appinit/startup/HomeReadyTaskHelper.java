/*
 * When the home screen finishes drawing, onHomeReady schedules a patch load tagged
 * "cold_start_finish", but only in the main process; other processes return without scheduling
 * anything.
 */
package com.valdanor.station.appinit.startup;

import android.app.Application;
import android.app.PddActivityThread;

import com.android.efix.load.StartupPatchLoader;
import com.tencent.mars.xlog.PLog;
import com.valdanor.station.util.StartupUtils;

public class HomeReadyTaskHelper {
    private static final String TAG = "StartupComponent.HomeReadyTaskHelper";

    public static void onHomeReady() {
        PLog.i(TAG, "首页绘制完毕,开始处理HomeReadyTask");
        notifyColdStartFinish();
    }

    public static void notifyColdStartFinish() {
        Application application = PddActivityThread.getApplication();
        if (!StartupUtils.isMainProcess(application)) {
            return;
        }
        StartupPatchLoader.schedulePatchLoad("cold_start_finish");
    }
}
