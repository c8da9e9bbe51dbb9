/*
 * Reports so load events at most once per so name and phase (start, success, failure), each
 * delivered 30 seconds later on a shared tool-thread handler as custom report 10999. The public
 * report methods deduplicate under the instance lock using three name sets and mark whether the
 * name had not been seen in any phase. The first start report also queues a synthetic FIRST_REPORT
 * event. reportImpl adds process, thread, timing and startup-stage fields to each event before
 * sending it.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.os.Looper;
import android.os.SystemClock;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.report.ReportEvent;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.HashSet;
import java.util.Set;

public class SoLoadReporter {

    private static final String TAG = "Pdd.PddSOLoaderReport";

    /**
     * Lazily created on first use, under the class lock.
     */
    private static SoLoadReporter instance;

    /**
     * firstReportDone is flipped under the lock by the first reportStart; firstReportTime is the
     * elapsed-realtime base for every later delay_time and stays 0 until then.
     */
    private volatile boolean firstReportDone = false;
    private long firstReportTime = 0;

    /**
     * Guarded by the instance lock; a name in reportedStartSoNames blocks further start reports
     * for it, and the other two sets do the same for success and failure.
     */
    private Set<String> reportedStartSoNames = new HashSet<>();
    private Set<String> reportedSuccessSoNames = new HashSet<>();
    private Set<String> reportedFailSoNames = new HashSet<>();

    public static synchronized SoLoadReporter getInstance() {
        if (instance == null) {
            instance = new SoLoadReporter();
        }
        return instance;
    }

    private void scheduleReport(long resultType, ReportEvent reportEvent, boolean newReport) {

        // delay_time and the main-thread flag are captured now because reportImpl runs 30 seconds
        // later on the handler thread; before any start report has set firstReportTime, delayTime
        // equals the whole elapsed realtime since boot.
        long currentTime = SystemClock.elapsedRealtime();
        long delayTime = currentTime - firstReportTime;
        boolean isMainThread = isMainThread();
        Runnable task = () -> reportImpl(
                reportEvent,
                resultType,
                delayTime,
                newReport,
                isMainThread
        );
        // 延迟30秒上报
        HandlerBuilder.shareHandler(ThreadBiz.Tool).postDelayed("PddSOLoaderReport#reportImpl",
                task, 30000);
    }

    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }


    private static void reportImpl(ReportEvent reportEvent,
                                   long resultType,
                                   long delayTime,
                                   boolean newReport,
                                   boolean isHappenInMainThread) {
        String processName = ProcessInfo.getProcessName();
        Logger.d(TAG, "reportImpl processName:%s, soName:%s, isDynamic:%s, resultType:%s", processName, reportEvent.getEventName(), reportEvent.isFlag(), resultType);

        reportEvent.putLong("delay_time", delayTime);
        reportEvent.putLong("so_type", DynamicSoInit.getSoBuildType(reportEvent.getEventName()));
        reportEvent.putLong("load_time_1", UnboxGuard.unboxLong(PddSoLoader.getLoadCost(reportEvent.getEventName())));
        reportEvent.putString("new_report", "" + newReport);
        reportEvent.putString("process_name", processName);
        reportEvent.putString("main_thread", "" + isHappenInMainThread);
        reportEvent.putString("is_process_start_by_user", "" + ProcessInfo.isMainProcessType());
        reportEvent.putString("so_type_v2", String.valueOf(DynamicSoInit.getSoBuildType(reportEvent.getEventName())));

        long nowElapsedTs = reportEvent.getTimestamp();
        // from_process_start_ts is the gap between the event timestamp and ProcessInfo.launchTime.
        long fromProcessStartTs = nowElapsedTs - ProcessInfo.launchTime;
        reportEvent.putLong("from_process_start_ts", fromProcessStartTs);
        // 未命中任何启动阶段时，沿用距进程启动的时长
        long fromStageTs = fromProcessStartTs;
        // Stages are checked from latest to earliest; the first that is non-zero and not after the
        // event fixes startup_stage as 3 minus its index. Example: stage3 unset and stage2 reached
        // before the event gives stage 2 and from_stage_ts = event - stage2; if none match, stage
        // 0 keeps the process-start gap.
        long[] recordElapsedTs = new long[]{ProcessInfo.stage3ElapsedTs, ProcessInfo.stage2ElapsedTs, ProcessInfo.stage1ElapsedTs};
        int startupStage = 3;
        for (int i = 0; i < 3; i++) {
            long ts = NullSafeOps.safeLongArrayGet(recordElapsedTs, i);
            if (ts != 0 && nowElapsedTs >= ts) {
                fromStageTs = nowElapsedTs - ts;
                break;
            } else {
                startupStage--;
            }
        }
        reportEvent.putString("startup_stage", String.valueOf(startupStage));
        reportEvent.putLong("from_stage_ts", fromStageTs);
        reportEvent.putString("internal_version", AppBuildConfig.buildNumber);

        CustomReport report = new CustomReport.CustomReportBuilder()
                .setReportId(10999L)
                .setTags(reportEvent.getStringParams())
                .setLongFields(reportEvent.getLongParams())
                .setExtras(reportEvent.getExtraParams())
                .build();
        ITracker.PMMReport().report(report);
    }

    /**
     * True when the name is in none of the three sets; callers use it inside their synchronized
     * block before adding the name, so it marks this so's first event of any kind.
     */
    boolean isNewSo(String soName) {
        return !reportedStartSoNames.contains(soName)
                && !reportedSuccessSoNames.contains(soName)
                && !reportedFailSoNames.contains(soName);
    }

    public void reportStart(ReportEvent reportEvent) {
        String soName = reportEvent.getEventName();
        boolean newReport;
        boolean isFirstReport;
        synchronized (this) {
            if (reportedStartSoNames.contains(soName)) {
                return;
            }
            newReport = isNewSo(soName);
            reportedStartSoNames.add(soName);
            // Only one reportStart per instance sees isFirstReport true, since the flag is read
            // and set under the same lock.
            isFirstReport = !firstReportDone;
            firstReportDone = true;
        }
        // 首次上报时额外上报一条FIRST_REPORT
        if (isFirstReport) {
            // firstReportTime is set before FIRST_REPORT is scheduled, so that event's delay_time
            // is close to 0.
            firstReportTime = SystemClock.elapsedRealtime();
            long resultType = 1;
            ReportEvent initReport = new ReportEvent("FIRST_REPORT", 1)
                    .putString("so_name", "FIRST_REPORT")
                    .putString("result_type", String.valueOf(resultType))
                    .putString("is_dynamic", String.valueOf(false))
                    .setTimestamp(SystemClock.elapsedRealtime());
            scheduleReport(resultType, initReport, true);
        }
        // Result types are 1 for start, 2 for success and 3 for failure; reportImpl only logs the
        // value.
        scheduleReport(1, reportEvent, newReport);
    }

    public void reportSuccess(ReportEvent reportEvent) {
        String soName = reportEvent.getEventName();
        boolean newReport;
        synchronized (this) {
            // Success and failure follow the same pattern as start without the first-report event;
            // a so whose first event is a success still counts as new.
            if (reportedSuccessSoNames.contains(soName)) {
                return;
            }
            newReport = isNewSo(soName);
            reportedSuccessSoNames.add(soName);
        }
        scheduleReport(2, reportEvent, newReport);
    }

    public void reportFail(ReportEvent reportEvent) {
        String soName = reportEvent.getEventName();
        boolean newReport;
        synchronized (this) {
            if (reportedFailSoNames.contains(soName)) {
                return;
            }
            newReport = isNewSo(soName);
            reportedFailSoNames.add(soName);
        }
        scheduleReport(3, reportEvent, newReport);
    }
}
