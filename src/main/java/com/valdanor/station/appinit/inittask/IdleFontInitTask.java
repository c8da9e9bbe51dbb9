/*
 * When its experiment flag is on (it defaults to true), registers a main-thread idle task. The
 * task signals startup idle to StartupAbHelper and then copies the default font, unless a second
 * flag turns that off.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.startup2.StartupAbHelper;
import com.valdanor.pinduoduo.threadpool.MainIdleTask;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.util.font.FontFileManager;

public class IdleFontInitTask implements AppCreateCallback {
    @Override
    public void onAppCreate(final Application application) {
        if (AbTest.isTrue("ab_station_idle_init_task_22200", true)) {
            ThreadPool.getInstance().addMainIdleHandler(new MainIdleTask(ThreadBiz.Tool, "FileModifyTimeService#start") {

                @Override
                public boolean queueIdle() {
                    StartupAbHelper.onAppStartupIdle();
                    // The removal flag defaults to false, so the default font is copied unless the
                    // experiment is hit; in that case only a log line is written.
                    if (!AbTest.isTrue("ab_test_rm_lego_font_code_30400",false)) {
                        FontFileManager.copyDefaultFont(application);
                    }else {
                        PLog.i("IdleAllProcessInitTask","FontFileManager initFontFile not apply ");
                    }

                    // Returning false follows the IdleHandler convention for running once, so the
                    // task doesn't ask to stay registered after this pass.
                    return false;
                }
            });
        }
    }
}
