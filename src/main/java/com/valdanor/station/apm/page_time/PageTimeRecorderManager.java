/*
 * Singleton that keeps one PageRecord per page, keyed by an int id taken from the page's hash
 * code, and turns lifecycle callbacks into timing metrics. An activity record is made on create
 * only for fresh, trackable activities whose intent carries a positive start_route time; fragments
 * are registered through recordFragmentCreate with a caller-supplied start. Each event is stored
 * as the elapsedRealtime difference from that start, and the first value wins. On activity destroy
 * the recorder submits a snapshot on a pool task, which drops pages whose render time is missing
 * or over 5000 ms, and the record is removed.
 */
package com.valdanor.station.apm.page_time;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.apm.common.api.ActivityLifecycleAdapter;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class PageTimeRecorderManager {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PageTimeRecorderManager instance;

    /**
     * A null page is keyed as -1 by getRecorder.
     */
    private ConcurrentHashMap<Integer, PageRecord> pageRecords = new ConcurrentHashMap<>();

    private ActivityLifecycleAdapter activityCallbacks;

    private PageTimeRecorderManager() {}

    public static PageTimeRecorderManager getInstance() {
        if (instance == null) {
            synchronized (PageTimeRecorderManager.class) {
                if (instance == null) {
                    instance = new PageTimeRecorderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the recorder attached to the page's record, creating both when absent. A record made
     * here has startTime 0, so recordEventAt drops its events unless recordActivityCreate or
     * recordFragmentCreate put the record first.
     */
    public static PageTimeRecorder getRecorder(Activity activity) {
        int pageId = -1;
        if (activity != null) {
            pageId = SafeCalls.safeObjectHashCode(activity);
        }
        PageRecord record = (PageRecord) SafeCalls.safeConcurrentMapGet(getInstance().getPageRecords(), pageId);
        if (record == null) {
            record = new PageRecord();
            record.pageId = pageId;
            // putIfAbsent leaves an existing entry in place rather than replacing it.
            getInstance().getPageRecords().putIfAbsent(pageId, record);
        }
        // Filled lazily because recordActivityCreate and recordFragmentCreate make records without
        // a recorder.
        if (record.recorder == null) {
            record.recorder = new PageTimeRecorder(activity);
        }
        return record.recorder;
    }

    public static PageTimeRecorder getRecorder(Fragment fragment) {
        int pageId = -1;
        if (fragment != null) {
            pageId = fragment.hashCode();
        }
        PageRecord record = (PageRecord) SafeCalls.safeConcurrentMapGet(getInstance().getPageRecords(), pageId);
        if (record == null) {
            record = new PageRecord();
            record.pageId = pageId;
            getInstance().getPageRecords().putIfAbsent(pageId, record);
        }
        if (record.recorder == null) {
            record.recorder = new PageTimeRecorder(fragment);
        }
        return record.recorder;
    }

    private void recordActivityCreate(Activity activity, Bundle savedInstanceState) {
        try {
            // 确保 Activity 是新打开的，屏幕横竖屏切换等
            if (savedInstanceState != null ||
                    !(activity instanceof BaseStationActivity) ||
                    !ApmPageUtils.isTrackableActivity(activity)) return;

            if (activity.getWindow() == null || activity.getIntent() == null) return;

            long startTime = ApmPageUtils.getStartRoute(activity);
            // A missing or non-positive start_route leaves the page without a record, so the later
            // markEvent calls find nothing.
            if (startTime <= 0) return;

            int pageId = activity.hashCode();

            PageRecord record = new PageRecord();
            record.pageId = pageId;
            record.startTime = startTime;

            // put replaces any earlier record under the same id, so events and recorder start
            // fresh.
            getPageRecords().put(pageId, record);

            // With start_route at 1000 and elapsedRealtime at 1350 here, on_create is stored as
            // 350.0; the difference only means something if start_route was taken on the
            // elapsedRealtime clock.
            markEvent(pageId, "on_create");

            // 获取页面名称
            String pageName = ApmPageUtils.getActivityPageName(activity);
            if (!TextUtils.isEmpty(pageName)) {
                PLog.i("PageTimeRecorderManager", "--performance--, onActivityCreated add pageName: " + pageName + ", pageId: " + activity.hashCode());
                putTagMetric(pageId, "custom_page_name", pageName);
            }
        } catch (Exception e) {
            PLog.e("PageTimeRecorderManager", Log.getStackTraceString(e));
        }
    }

    private void removeActivityRecord(Activity activity) {
        try {
            PLog.i("PageTimeRecorderManager", "removeActivityTimeRecord, pageId: " + activity.hashCode());
            getPageRecords().remove(activity.hashCode());
        } catch (Exception e) {
            PLog.e("PageTimeRecorderManager", Log.getStackTraceString(e));
        }
    }

    /**
     * True only when end_render_without_image is present and at most 5000: 4200.0 and 5000.0 pass,
     * 5000.1 fails, and a missing value or any exception fails.
     */
    private boolean isRenderFastEnough(ConcurrentHashMap<String, Float> floatMap) {
        try {
            if (floatMap == null || SafeCalls.safeConcurrentMapGet(floatMap, "end_render_without_image") == null) {
                return false;
            }
            // 耗时大于 5s
            return !((Float) SafeCalls.safeConcurrentMapGet(floatMap, "end_render_without_image") > 5 * 1000);
        } catch (Exception e) {

        }
        return false;
    }

    private ConcurrentHashMap<Integer, PageRecord> getPageRecords() {
        if (pageRecords == null) {
            pageRecords = new ConcurrentHashMap<>();
        }
        return pageRecords;
    }

    public void recordFragmentCreate(Fragment fragment, long startTime) {
        try {
            if (!(fragment instanceof PDDStationFragment) ||
                    !ApmPageUtils.isTrackableFragment(fragment)) return;

            // As with activities, a fragment without a positive start time gets no record; unlike
            // recordActivityCreate, no on_create event is stamped here.
            if (startTime <= 0) return;

            int pageId = fragment.hashCode();

            PageRecord record = new PageRecord();
            record.pageId = pageId;
            record.startTime = startTime;

            getPageRecords().put(pageId, record);

            // 获取页面名称
            String pageName = ApmPageUtils.getFragmentPageName(fragment);
            if (!TextUtils.isEmpty(pageName)) {
                PLog.i("PageTimeRecorderManager", "--performance--, onActivityCreated add fragmentName: " + pageName + ", pageId: " + fragment.hashCode());
                putTagMetric(pageId, "custom_page_name", pageName);
            }

        } catch (Exception e) {
            PLog.e("PageTimeRecorderManager", Log.getStackTraceString(e));
        }
    }

    public void removeFragmentRecord(Fragment fragment) {
        try {
            PLog.i("PageTimeRecorderManager", "removeFragmentTimeRecord, pageId: " + fragment.hashCode());
            getPageRecords().remove(fragment.hashCode());
        } catch (Exception e) {
            PLog.e("PageTimeRecorderManager", Log.getStackTraceString(e));
        }
    }

    public ActivityLifecycleAdapter getActivityCallbacks() {
        // Returns the same callbacks object on every call after the first.
        if (activityCallbacks == null) {
            activityCallbacks = new PageActivityLifecycleCallbacks();
        }
        return activityCallbacks;
    }

    /**
     * 在首次绘制前记录页面 page_display
     *
     * @param activity Activity
     */
    public void recordActivityPostCreate(Activity activity) {
        try {
            if (!ApmPageUtils.isTrackableActivity(activity)) return;

            PLog.i("PageTimeRecorderManager", "--performance--, onActivityPostCreate start, pageId: " + activity.hashCode());
            final Window window = activity.getWindow();
            if (window == null) return;

            // peekDecorView returns null if the decor view is not created yet, and then
            // page_display is not recorded here.
            final View decorView = window.peekDecorView();
            if (decorView == null) return;

            final int pageId = activity.hashCode();
            decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        // Stamps page_display on the first pre-draw and removes the listener so
                        // later frames skip it; returning true lets the frame draw.
                        PageTimeRecorderManager.this.markEvent(pageId, "page_display");
                        decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                        PLog.i("PageTimeRecorderManager", "--performance--, onActivityPostCreate onPreDraw end, pageId: " + activity.hashCode());
                    } catch (Exception ignored) {}
                    return true;
                }
            });
        } catch (Exception e) {
            PLog.i("PageTimeRecorderManager", Log.getStackTraceString(e));
        }
    }

    /**
     * 以当前时间打点 page_time 数据
     */
    void markEvent(int pageId, final String tagName) {
        // Uses elapsedRealtime, the same clock as ApmPageUtils.elapsedRealtime.
        recordEventAt(pageId, tagName, SystemClock.elapsedRealtime());
    }

    /**
     * 按指定时间打点 page_time 数据
     */
    void recordEventAt(int pageId, final String tagName, long time) {
        PageRecord record = (PageRecord) SafeCalls.safeConcurrentMapGet(getPageRecords(), pageId);

        if (record == null || TextUtils.isEmpty(tagName)) {
            return;
        }

        // First value wins: a repeated mark keeps the earliest time.
        if (record.hasFloat(tagName)) {
            return;
        }
        // A start of 0, as in records made by getRecorder, drops the event; with start 2000 and
        // time 2480 the stored value is 480.0.
        if (record.startTime > 0) {
            record.putFloat(tagName, (float) (time - record.startTime));
        }
    }

    void putFloatMetric(int pageId, String key, long v) {
        PageRecord record = (PageRecord) SafeCalls.safeConcurrentMapGet(getPageRecords(), pageId);

        if (record == null || TextUtils.isEmpty(key)) {
            return;
        }

        if (record.hasFloat(key)) {
            return;
        }
        // Stored as-is, not relative to startTime; values above 16777216 can lose precision when
        // narrowed to float.
        record.putFloat(key, (float) v);
    }

    void putTagMetric(int pageId, String tagName, String v) {
        PageRecord record = (PageRecord) SafeCalls.safeConcurrentMapGet(getPageRecords(), pageId);

        if (record == null || TextUtils.isEmpty(tagName)) {
            return;
        }
        if (record.hasTag(tagName)) {
            return;
        }
        // A null value leaves the tag unset, so a later call can still fill it.
        if (v != null) {
            record.putTag(tagName, v);
        }
    }

    public void submitReport(final int pageId) {

        final PageRecord record = (PageRecord) SafeCalls.safeConcurrentMapGet(getPageRecords(), pageId);
        if (record == null) {
            return;
        }
        // Copies are taken on the calling thread so the pool task reads a fixed snapshot even if
        // the record keeps changing or is removed.
        final ConcurrentHashMap<String, String> tagsReportMap = new ConcurrentHashMap<>(record.getTagMap());
        final ConcurrentHashMap<String, Float> floatReportMap = new ConcurrentHashMap<>(record.getFloatMap());
        ThreadPool.getInstance().computeTask(ThreadBiz.Router, "page_time_submit", new Runnable() {
            @Override
            public void run() {
                PLog.i("PageTimeRecorderManager", "--performance--, pageId: " + pageId + ", floatReportMap: " + floatReportMap + ", tagsReportMap: " + tagsReportMap);

                // Pages with no render-end value, or with one over 5000, are logged but not
                // reported.
                if (!isRenderFastEnough(floatReportMap)) {
                    return;
                }
                // 上报的部分
                PmmReportUtil.reportPmmAll(91171,
                        tagsReportMap,
                        new HashMap<>(),
                        null,
                        floatReportMap);
            }
        });
    }

    /**
     * Only create and destroy do work, both gated by the report switch and the trackable check;
     * the other callbacks are empty.
     */
    class PageActivityLifecycleCallbacks extends ActivityLifecycleAdapter {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!ApmPageUtils.isApmReportEnabled()) {
                return;
            }
            // Activity 类型过滤
            if (!ApmPageUtils.isTrackableActivity(activity)) {
                return;
            }
            // recordActivityCreate still filters out recreated activities (saved state present)
            // and those without a start_route.
            recordActivityCreate(activity, savedInstanceState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (!ApmPageUtils.isApmReportEnabled()) {
                return;
            }
            if (!ApmPageUtils.isTrackableActivity(activity)) {
                return;
            }

            // getRecorder creates an empty record if none exists; its empty maps then fail the
            // render check, so nothing is reported.
            PageTimeRecorder recorder = getRecorder(activity);
            recorder.reportPage();
            // Removal comes after reportPage because submitReport reads the record synchronously
            // to take its copies.
            removeActivityRecord(activity);
        }
    }
}
