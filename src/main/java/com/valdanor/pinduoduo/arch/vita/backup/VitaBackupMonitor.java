/*
 * Reports one backup decompression as statistics events under group 91155, with the component id
 * and perceive type as tags. onStart must come first. It records the wall-clock and thread CPU
 * start times and schedules a delayed "notFinish" report keyed by this instance. onSuccess and
 * onFail cancel that pending report with the same key, then emit their own event. If neither
 * arrives within ten seconds, the "notFinish" event is sent as well. Without onStart, the start
 * fields stay 0, so the reported cost becomes time since boot.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.Maps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadHandler;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;

public class VitaBackupMonitor implements  VitaBackupListener{
    private static final String TAG = "Vita.VitaBackupMonitor";
    private static final long GROUP_ID = 91155L;
    private static final String KEY_EVENT = "event";
    private static final String KEY_COMP_ID = "compId";
    private static final String KEY_PERCEIVE_TYPE = "perceiveType";
    private static final String KEY_ERR_MSG = "errMsg";
    private static final String KEY_COST_TIME = "costTime";
    private static final String KEY_COST_CPU_TIME = "costCpuTime";
    /**
     * 10 * 1000 = 10000 ms, the wait before the "notFinish" report fires.
     */
    private static final long DELAY_MILLIS = 10 * 1000;
    private final String compId;
    private final String perceiveType;
    /**
     * Background handler on ThreadBiz.BS; this monitor instance is the token used both to schedule
     * and to cancel.
     */
    private final ThreadHandler handler;
    /**
     * Set in onStart from elapsedRealtime; onSuccess subtracts it to get the wall-clock cost.
     */
    private long start;
    /**
     * This is the calling thread's CPU time. The CPU cost is meaningful only when onSuccess runs
     * on the same thread as onStart.
     */
    private long startCpuTime;

    public VitaBackupMonitor(String compId, String perceiveType) {
        this.compId = compId;
        this.perceiveType = perceiveType;
        handler = ThreadPool.getInstance().newHandler(ThreadBiz.BS);
    }

    @Override
    public void onStart() {
        start = SystemClock.elapsedRealtime();
        startCpuTime = SystemClock.currentThreadTimeMillis();

        // Reports "notFinish" unless onSuccess or onFail cancels it first
        handler.schedule("Vita#reportBackup", VitaBackupMonitor.this::reportNotFinishTask, this,
                SystemClock.uptimeMillis() + DELAY_MILLIS);

        Map<String, String> tagMap = Maps.create(KEY_EVENT, "decompressStart").
                put(KEY_COMP_ID, CompIdUtils.getCompId(compId)).
                put(KEY_PERCEIVE_TYPE, perceiveType).
                map();

        Logger.info(TAG, "reportStart tagMap: %s", tagMap);

        VitaContext.getReporter().onDetailedStats(GROUP_ID, tagMap, null,
                null, null);
    }

    @Override
    public void onSuccess() {
        // Removes the pending "notFinish" task registered under this instance, so a finished run
        // does not also report as unfinished.
        handler.cancel(this);

        Map<String, String> tagMap = Maps.create(KEY_EVENT, "decompressSucc").
                put(KEY_COMP_ID, CompIdUtils.getCompId(compId)).
                put(KEY_PERCEIVE_TYPE, perceiveType).
                map();

        // Costs are differences from onStart, for example start 1000 ms and now 1450 ms give
        // costTime 450.
        Map<String, Long> longMap = Maps.create(KEY_COST_TIME, SystemClock.elapsedRealtime() - start).
                put(KEY_COST_CPU_TIME, SystemClock.currentThreadTimeMillis() - startCpuTime).
                map();

        Logger.info(TAG, "reportSucc tagMap: %s, longMap: %s", tagMap, longMap);

        VitaContext.getReporter().onDetailedStats(GROUP_ID, tagMap, null,
                null, longMap);
    }

    @Override
    public void onFail(String errMsg) {
        handler.cancel(this);

        Map<String, String> tagMap = Maps.create(KEY_EVENT, "decompressFail").
                put(KEY_COMP_ID, CompIdUtils.getCompId(compId)).
                put(KEY_PERCEIVE_TYPE, perceiveType).
                map();

        // The error message goes into the extra map, not the tag map, and is the only extra field
        // sent.
        Map<String, String> extraMap = Maps.create(KEY_ERR_MSG, errMsg).map();

        Logger.info(TAG, "reportFail tagMap: %s, extraMap: %s", tagMap, extraMap);

        VitaContext.getReporter().onDetailedStats(GROUP_ID, tagMap, extraMap,
                null, null);
    }

    /**
     * Runs on the handler only when neither onSuccess nor onFail cancelled it within DELAY_MILLIS.
     */
    private void reportNotFinishTask() {
        Map<String, String> tagMap = Maps.create(KEY_EVENT, "notFinish").
                put(KEY_COMP_ID, CompIdUtils.getCompId(compId)).
                put(KEY_PERCEIVE_TYPE, perceiveType).
                map();

        Logger.info(TAG, "reportNotFinish tagMap: %s", tagMap);

        VitaContext.getReporter().onDetailedStats(GROUP_ID, tagMap, null,
                null, null);
    }
}
