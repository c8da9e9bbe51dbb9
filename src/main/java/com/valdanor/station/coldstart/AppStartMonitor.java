/*
 * Collects cold-start timing points, step times and string extras into concurrent maps while
 * monitoring is enabled and no report has been sent, then hands them to AppStartReporter for a
 * background upload. Each point or step name keeps its first timestamp; extras keep the latest
 * value. reportColdStart sets the shared reported flag, after which every record call is ignored;
 * on a first launch it returns without setting the flag, so a later call can still report. After
 * the upload, onReady clears points and extras but keeps stepTimes.
 */
package com.valdanor.station.coldstart;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.util.StartupUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用启动Kibana监控管理器
 */
public class AppStartMonitor implements ColdStartReportListener {

    /**
     * Lazily created by getInstance with double-checked locking; volatile so other threads see a
     * fully built object.
     */
    private static volatile AppStartMonitor instance;

    /**
     * Written only by setEnabled; while false, every record call is a no-op and reportColdStart
     * just marks the report as done.
     */
    private static volatile boolean monitorEnabled;

    /**
     * Only ever set to true in this class, so once a report is sent or abandoned, canReport stays
     * false for the life of the process.
     */
    private static volatile boolean reported;
    /**
     * Zero until recordAppStart runs; AppStartReporter replaces it with the OS process start time
     * on API 24 and above.
     */
    private long appStartTime;
    /**
     * Point name to SystemClock.elapsedRealtime milliseconds, the same clock as
     * Process.getStartElapsedRealtime, so values can be subtracted directly.
     */
    private final Map<String, Long> pointTimes = new ConcurrentHashMap<>();
    private final Map<String, Long> stepTimes = new ConcurrentHashMap<>();
    private final Map<String, String> extras = new ConcurrentHashMap<>();
    /**
     * Shared by every listener that trackHomeLayout adds, so only the first layout pass of any
     * tracked view records a point.
     */
    private volatile boolean layoutReported = false;

    private final AppStartReporter reporter = new AppStartReporter();

    public static AppStartMonitor getInstance() {
        if (instance == null) {
            synchronized (AppStartMonitor.class) {
                if (instance == null) {
                    instance = new AppStartMonitor();
                }
            }
        }
        return instance;
    }

    private boolean canReport() {
        if (!monitorEnabled) {
            return false;
        }
        return !reported;
    }

    /**
     * Resolves the singleton when it runs; postPoint's posted lambda calls this.
     */
    private static void recordPoint(String name) {
        AppStartMonitor.getInstance().recordPointNow(name);
    }

    public void setEnabled(Context context, boolean enabled) {
        monitorEnabled = enabled;
    }

    public void recordPointNow(String name) {
        recordPointAt(name, SystemClock.elapsedRealtime());
    }

    public void markStage(String name) {
        recordPointNow(name);
    }

    public void recordPointAt(String name, long timestamp) {
        if (!canReport()) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // 重复埋点不记录
        if (pointTimes.containsKey(name)) {
            return;
        }
        NullSafeOps.safeMapPut(pointTimes, name, timestamp);
    }

    public void recordStep(String name, long timestamp) {
        if (!canReport()) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // 重复埋点不记录
        if (stepTimes.containsKey(name)) {
            return;
        }
        NullSafeOps.safeMapPut(stepTimes, name, timestamp);
    }


    public void putExtra(String key, String value) {
        if (!canReport()) {
            return;
        }
        // Null or empty keys and values are dropped; unlike points, a later value for the same key
        // overwrites the earlier one.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        NullSafeOps.safeMapPut(extras, key, value);
    }

    public void addExtra(String key, String value) {
        putExtra(key, value);
    }

    public void recordAppStart(long timestamp) {
        if (!canReport()) {
            return;
        }
        // If "app_process_start" already exists, the point keeps its old value, but appStartTime
        // is still updated to the new timestamp.
        recordPointAt("app_process_start", timestamp);
        appStartTime = timestamp;
    }

    public long getAppStartTime(){
        return appStartTime;
    }

    public void reportColdStart(Context context) {
        // Disabled monitoring and a null context both end monitoring for good, because reported is
        // set before returning.
        if (!canReport() || context == null) {
            reported = true;
            return;
        }

        boolean isFirstLaunch = StartupUtils.isFirstLaunch(context);
        if (isFirstLaunch) {
            // Leaves reported false so the report can be retried once the first-launch check
            // passes.
            PLog.e("ColdStart.AppStartKibanaMonitor", "privacy dialog not handle, abandon reportColdStart");
            return;
        }

        //防止多次上报
        reported = true;

        // The live maps are passed rather than copies; this monitor serves as both the data source
        // and the listener.
        reporter.report(this, pointTimes, stepTimes, extras, this, context);
    }

    @Override
    public void onReported() {
        PLog.i("ColdStart.AppStartKibanaMonitor", "onStartReportBegin");
    }

    @Override
    public void onReady() {
        PLog.i("ColdStart.AppStartKibanaMonitor", "onStartReportFinish");
        // stepTimes is not cleared here, so steps survive the report.
        pointTimes.clear();
        extras.clear();
    }

    public void postPoint(String name, Activity activity) {
        try {
            // The point is recorded when the decor view's message queue runs the posted action,
            // not at call time; a null activity or window throws here and is only logged.
            activity.getWindow().getDecorView().post(() -> AppStartMonitor.recordPoint(name));
        } catch (Exception e) {
            PLog.e("ColdStart.AppStartKibanaMonitor", Log.getStackTraceString(e));
        }
    }

    public void trackHomeLayout(Object view) {
        // Non-View arguments are ignored without any error.
        if (view instanceof View) {
            ((View) view).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (layoutReported) {
                        return;
                    }
                    layoutReported = true;
                    recordPointNow("home_page_layout");
                }
            });
        }
    }
}
