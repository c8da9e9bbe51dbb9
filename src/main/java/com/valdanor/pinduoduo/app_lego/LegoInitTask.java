/*
 * Loads the Yoga native library at startup when the LEGO_YOGA_PRE_INIT experiment is on. The
 * outcome is kept in a static flag that isSoLoaded exposes. A call after a successful load returns
 * at once.
 */
package com.valdanor.pinduoduo.app_lego;

import android.content.Context;
import android.os.SystemClock;

import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLoaderTool;

/**
 * Lego 初始化任务
 */
public class LegoInitTask {

    /**
     * volatile makes a load finished on one thread visible to isSoLoaded callers on other threads.
     */
    private static volatile boolean soLoaded = false;

    public static void runInitTask(Context applicationContext) {
        LegoLog.info("LegoInitTask", "lego init task run, is so load success: " + soLoaded);
        if (isSoLoaded()) {
            return;
        }

        if (!LegoAbExperiment.LEGO_YOGA_PRE_INIT.isEnabled()) {
            LegoLog.info("LegoInitTask", "lego init task, ab off");
            return;
        }
        LegoLog.info("LegoInitTask", "lego init task, ab on");

        final long startTime = SystemClock.uptimeMillis();
        try {
            // A failed load leaves the flag false, so a later call tries again. The finally block
            // logs the elapsed time even if load throws.
            soLoaded = YogaLoaderTool.load();
        } finally {
            long cost = SystemClock.uptimeMillis() - startTime;
            LegoLog.info("LegoInitTask", "lego doLoadYogaSo iniSo , loadYogaSo:" + soLoaded + ", cost: " + cost);
        }
    }

    public static boolean isSoLoaded() {
        return soLoaded;
    }
}
