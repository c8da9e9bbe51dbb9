/*
 * Runs the cold-start upload off the calling thread: report queues a Startup task that notifies
 * the listener, settles the process start time and passes the collected maps to
 * ColdStartKibanaReporter together with the same listener. Exceptions inside the task are logged
 * and not rethrown.
 */
package com.valdanor.station.coldstart;

import android.content.Context;
import android.os.Build;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;

public class AppStartReporter {
    /**
     * On API 24 and above, the given value is discarded in favor of
     * Process.getStartElapsedRealtime, which is also stored in pointTimes as
     * "aps_from_android_os"; on older versions, the value from recordAppStart is returned
     * unchanged.
     */
    public static long resolveStartTime(long startTime, Map<String, Long> pointTimes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startTime = android.os.Process.getStartElapsedRealtime();
            NullSafeOps.safeMapPut(pointTimes, "aps_from_android_os",startTime);
        }
        return startTime;
    }


    public void report(AppStartMonitor monitor, Map<String, Long> pointTimes, Map<String, Long> stepTimes, Map<String, String> extras, ColdStartReportListener listener, Context context) {
        ThreadPool.getInstance()
                .computeTask(ThreadBiz.Startup, "AppStartKibanaReport#reportAppStartTime", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Called before anything is built, so the monitor's begin log comes
                            // first even if building the report then fails.
                            listener.onReported();
                            long appStartTime = monitor.getAppStartTime();
                            appStartTime = resolveStartTime(appStartTime, pointTimes);

                            ColdStartKibanaReporter reporter = new ColdStartKibanaReporter(
                                    pointTimes,
                                    stepTimes,
                                    extras,
                                    appStartTime,
                                    context);
                            // The Kibana reporter gets the same listener, so AppStartMonitor can
                            // react when that reporter calls it back.
                            reporter.setListener(listener);

                            reporter.report();
                        } catch (Exception e) {
                            PLog.i("ColdStart.AppStartKibanaReport", e);
                        }
                    }
                });
    }


}
