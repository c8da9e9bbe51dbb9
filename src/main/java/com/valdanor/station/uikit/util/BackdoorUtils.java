/*
 * Counts taps toward a hidden test-info page: when the app is silent or debug-enabled, five taps
 * before a 10-second reset fires route to "app_test_info_activity". The first tap schedules
 * resetTask on the UI task pool, which clears the count and the pending flag. Reaching five taps
 * opens the page, cancels that task and resets both statics, which all callers share.
 */
package com.valdanor.station.uikit.util;

import android.content.Context;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.common.appinfo.AppInfo;

/** 
 * 连续点击5次（10秒内）打开测试信息页的工具类
 */
public class BackdoorUtils {

    private static int clickCount = 0;

    private static boolean backdoorPending;

    private static Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
            backdoorPending = false;
        }
    };

    public static void onBackdoorTap(Context context) {
        if (AppInfo.isSilent() || AppInfo.isDebugEnabled()) {
            // backdoorPending stops a second reset task from being scheduled while one is waiting,
            // so the 10-second window runs from the first tap, not the latest.
            if (!backdoorPending) {
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "BackdoorUtils#startPosternActivity", resetTask, 10000L);
                backdoorPending = true;
            }
            clickCount++;
            if (clickCount >= 5) {
                Router.build("app_test_info_activity").go(context);
                ThreadPool.getInstance().removeUiTask(resetTask);
                backdoorPending = false;
                clickCount = 0;
            }
        }
    }

    public static boolean isBackdoorEnabled() {
        return AbTest.isTrue("ab_backdoor_enable_30500", true);
    }
}
