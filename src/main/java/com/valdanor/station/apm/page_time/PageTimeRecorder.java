/*
 * Per-page front end to the manager: each event method checks the AB report switch and a valid
 * page id, then asks the manager to stamp one named event for this page's id. The manager stores
 * an event only when it already holds a record with a start time for that id, so for untracked
 * pages these calls do nothing. reportPage hands the collected data to the manager for submission
 * at most once per recorder.
 */
package com.valdanor.station.apm.page_time;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.apm.monitor.ApmPageUtils;

public class PageTimeRecorder {

    /**
     * -1 marks a recorder built for a null page; each event method returns early on it.
     */
    private int pageId = -1;

    private boolean drawEndObserved = false;

    /**
     * 页面耗时上报一次
     */
    private boolean reported = false;

    PageTimeRecorder(Activity activity) {
        if (activity != null) {
            // The same id source as the manager's getRecorder for activities, so both sides key
            // the same record.
            pageId = SafeCalls.safeObjectHashCode(activity);
        }
    }

    PageTimeRecorder(Fragment fragment) {
        if (fragment != null) {
            pageId = fragment.hashCode();
        }
    }

    /**
     * 上报页面耗时 [1]：onCreate
     *
     */
    public void reportOnCreate() {

        if (!ApmPageUtils.isApmReportEnabled() || pageId == -1) return;

        PageTimeRecorderManager.getInstance().markEvent(pageId, "on_create");
    }

    public void scheduleDisplayCheck(View view) {
        try {
            if (view != null) {
                // The display mark is stamped later, when the posted runnable runs, not during
                // this call; any failure is swallowed.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reportPageDisplay();
                        } catch (Exception ignored) {}
                    }
                });
            }
        } catch (Exception ignored) {}
    }

    /**
     * 上报页面耗时 [2]：reportPageDisplay
     *
     */
    public void reportPageDisplay() {
        if (!ApmPageUtils.isApmReportEnabled() || pageId == -1) return;

        PageTimeRecorderManager.getInstance().markEvent(pageId, "page_display");
    }

    /**
     * 上报页面耗时 [3]：reportStartRequest
     *
     */
    public void reportStartRequest() {
        if (!ApmPageUtils.isApmReportEnabled() || pageId == -1) return;

        PageTimeRecorderManager.getInstance().markEvent(pageId, "start_request");

    }

    /**
     * 上报页面耗时 [4]：reportEndRequest
     *
     */
    public void reportEndRequest() {
        if (!ApmPageUtils.isApmReportEnabled() || pageId == -1) return;

        PageTimeRecorderManager.getInstance().markEvent(pageId, "end_request");
    }

    /**
     * 观察页面 draw end
     * 记录页面 [6]：reportEndRenderWithoutImage
     *
     * @param view 要观察的容器
     */
    public void observeDrawEnd(View view) {
        if (!ApmPageUtils.isApmReportEnabled() || view == null) {
            return;
        }
        // The flag is set only inside the callback, so calls before the first draw each add a
        // listener, while the check in the callback keeps the event to a single report.
        if (drawEndObserved) {
            PLog.d("PageTimeRecorder", "--performance--, hasObserveDrawEnd pageId: " + pageId);
            return;
        }
        try {
            PageDrawListenerUtils.addDrawEndListener(view, new PageDrawListenerUtils.DrawEndCallback() {
                @Override
                public void onDrawEnd() {
                    if (!drawEndObserved) {
                        drawEndObserved = true;
                        reportEndRenderWithoutImage();
                    }
                }
            });
        } catch (Exception e) {
            PLog.e("PageTimeRecorder", "--performance--, " + Log.getStackTraceString(e));
        }
    }

    /**
     * 记录页面 [6]：end_render_without_image
     *
     */
    public void reportEndRenderWithoutImage() {
        if (!ApmPageUtils.isApmReportEnabled() || pageId == -1) return;

        PageTimeRecorderManager.getInstance().markEvent(pageId, "end_render_without_image");
    }

    /**
     * serverCostTime 服务器自身消耗的时间
     */
    public void reportServerCostTime(String serverCostTime) {
        // Stored as a float metric under server_cost_time without subtracting the start time,
        // unlike the events; a second call is ignored because putFloatMetric keeps the first
        // value.
        if (!ApmPageUtils.isApmReportEnabled() || pageId == -1 || TextUtils.isEmpty(serverCostTime)) return;

        PageTimeRecorderManager.getInstance()
                .putFloatMetric(pageId, "server_cost_time", NumberUtils2.parseLong(serverCostTime));
    }

    /**
     * 上报页面耗时
     */
    public void reportPage() {

        if (!ApmPageUtils.isApmReportEnabled()) return;

        // The flag is set before submitting, so this recorder never submits twice even if the
        // manager found no record the first time.
        if (reported) {
            PLog.e("--performance--", "has report, pageId: " + pageId);
            return;
        }
        reported = true;

        PageTimeRecorderManager.getInstance().submitReport(pageId);
    }
}
