/*
 * Answers whether the app is in the foreground, either locally from the activity lifecycle or
 * across processes through ipcinvoker. queryForegroundState answers false straight away when no
 * process for the package is alive, and picks the thread the callback runs on. Otherwise it sends
 * the query to the package's process. There, ForegroundStateProvider runs isAppInForeground and
 * returns the result through a g_2 callback.
 */
package com.valdanor.pinduoduo.util;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import cc.dorteza.ipcinvoker.d_2;
import cc.dorteza.ipcinvoker.g_2;
import cc.dorteza.ipcinvoker.j_2;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class AppOnForegroundUtils {
    public static void queryForegroundState(ForegroundCallback callback, final boolean isAsync) {
        if (!DeviceUtils.isProcessAlive(PddActivityThread.getApplication(), AppBuildConfig.packageName)) {
            // In async mode the false answer is delivered on the main thread: directly if the
            // caller is already there, otherwise posted as a UI task. In sync mode it is delivered
            // directly when off the main thread; from the main thread it is moved to a compute
            // task instead.
            if (isAsync) {
                if (ThreadPool.isMainThread()) {
                    callback.isAppOnForeground(false);
                } else {
                    ThreadPool.getInstance().uiTask(ThreadBiz.PddUI, "AppOnForegroundUtils#getAppOnForegroundStatus", () -> reportNotForegroundUi(callback));
                }
            } else {
                if (!ThreadPool.isMainThread()) {
                    callback.isAppOnForeground(false);
                } else {
                    ThreadPool.getInstance().computeTask(ThreadBiz.PddUI, "AppOnForegroundUtils#getAppOnForegroundStatus", () -> reportNotForeground(callback));
                }
            }

            return;
        }

        Logger.i("AppOnForegroundUtils", "ipc to get state");

        cc.dorteza.ipcinvoker.p.a(AppBuildConfig.packageName).d(ForegroundStateProvider.class).c(false).d(false).b(isAsync, new g_2<Boolean>() {
            public void handleResult(Boolean aBoolean) {
                if (callback != null) {
                    // A null result counts as background.
                    if (aBoolean == null) aBoolean = false;
                    Logger.i("AppOnForegroundUtils", "ipc get state %b ", aBoolean);
                    callback.isAppOnForeground(aBoolean);
                }
            }

            @Override
            public void onCallback(Boolean aBoolean) {
                handleResult(aBoolean);
            }
        }).e();
    }

    /**
     * 异步获取应用是否在前台运行的状态
     */
    public static void queryForegroundStateAsync(ForegroundCallback callback) {
        queryForegroundState(callback, true);
    }


    private static void reportNotForeground(ForegroundCallback callback) {
        callback.isAppOnForeground(false);
    }

    private static void reportNotForegroundUi(ForegroundCallback callback) {
        callback.isAppOnForeground(false);
    }

    /**
     * 判断应用是否在前台运行
     * <p>
     * 如果 ActivityLifecycleManager 判定在后台, 且栈底页面是 MainFrameActivity, 则再次检查
     */
    public static boolean isAppInForeground(Context context) {
        boolean afterLiveCycle = ActivityLifecycleManager.getInstance().isInBackground();
        boolean activityLeaked = false;
        // Only a background verdict is checked a second time, and only when the bottom activity's
        // simple name is MainFrameActivity. A background verdict with any other bottom activity
        // returns false. A foreground verdict returns true with no further check.
        if (afterLiveCycle) {
            Activity lastStackBottomActivity = ActivityTracker.getInstance().getBottomActivity();
            if (lastStackBottomActivity != null && TextUtils.equals("MainFrameActivity", lastStackBottomActivity.getClass().getSimpleName())) {
                Logger.i("AppOnForegroundUtils", "hot start time" + ActivityTracker.getInstance().getBottomActivity());
                activityLeaked = AppUtils.isAppOnForeground(context);
            }
        }

        return !afterLiveCycle || activityLeaked;
    }

    public interface ForegroundCallback {
        void isAppOnForeground(boolean aBoolean);
    }

    private static class ForegroundStateProvider implements d_2 {

        public void handleQuery(Boolean query, g_2<Boolean> callback) {
            if (callback != null) {
                // Runs in the process that serves the query, using the Context that j_2.b()
                // returns.
                boolean inForeground = isAppInForeground(j_2.b());
                Logger.i("AppOnForegroundUtils", j_2.f() + " isForeground:" + inForeground);
                callback.onCallback(inForeground);
            }
        }

        @Override
        public void a(Object request, g_2 callback) {
            // A request that is not a Boolean throws ClassCastException here.
            Boolean from = (Boolean) request;
            handleQuery(from, callback);
        }
    }
}
