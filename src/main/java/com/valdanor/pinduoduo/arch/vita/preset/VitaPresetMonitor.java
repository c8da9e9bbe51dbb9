/*
 * Reports a preset decompression's start, success and failure events under one stats group, with
 * each event tagged by compId and perceiveType. onStart records wall-clock and thread CPU start
 * times and schedules a notFinish report 10 s later. onSuccess and onFail cancel that report, and
 * onSuccess also sends the elapsed wall and CPU time. The costs are only meaningful when onStart
 * ran first, because the start fields otherwise stay 0 and costTime equals the whole
 * elapsedRealtime.
 */
package com.valdanor.pinduoduo.arch.vita.preset;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.Maps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadHandler;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;

/**
 * 解压监听
 */
public class VitaPresetMonitor implements VitaPresetListener {

    private static final long GROUP_ID = 90611L;
    /**
     * Delay after which a decompression still running is reported as notFinish.
     */
    private static final long DELAY_MILLIS = 10000L;

    private static final String TAG = "Vita.VitaPresetMonitor";
    private static final String KEY_EVENT = "event";
    private static final String KEY_COMP_ID = "compId";
    private static final String KEY_PERCEIVE_TYPE = "perceiveType";
    private static final String KEY_ERR_MSG = "errMsg";
    private static final String KEY_COST_TIME = "costTime";
    private static final String KEY_COST_CPU_TIME = "costCpuTime";

    private final String compId;
    private final String perceiveType;
    private final ThreadHandler handler;

    /**
     * Written in onStart and read in onSuccess. The CPU time comes from currentThreadTimeMillis,
     * so it measures only the thread that called onStart.
     */
    private long start;
    private long startCpuTime;

    /**
     * Each monitor creates its own handler on ThreadBiz.BS, which carries the delayed notFinish
     * report.
     */
    public VitaPresetMonitor(String compId, String perceiveType) {
        this.compId = compId;
        this.perceiveType = perceiveType;
        handler = ThreadPool.getInstance().newHandler(ThreadBiz.BS);
    }

    /**
     * 开始解压上报
     */
    @Override
    public void onStart() {
        start = SystemClock.elapsedRealtime();
        startCpuTime = SystemClock.currentThreadTimeMillis();
        // Posted with this object as its token, so that handler.cancel(this) in onSuccess or onFail can
        // cancel it. For example, a decompression taking 12 s also reports notFinish at 10 s.
        handler.schedule("Vita#reportPreset", this::reportNotFinishTask, this, SystemClock.uptimeMillis() + DELAY_MILLIS);

        Map<String, String> tagMap = Maps.create(KEY_EVENT, "decompressStart").put(KEY_COMP_ID, compId).put(KEY_PERCEIVE_TYPE, perceiveType).map();
        Logger.info(TAG, "reportStart tagMap: %s", tagMap);
        VitaContext.getReporter().onDetailedStats(GROUP_ID, tagMap, null, null, null);
    }

    /**
     * 解压成功上报
     */
    @Override
    public void onSuccess() {
        // Cancelling before reporting keeps a run that ends within 10 s from also reporting
        // notFinish.
        handler.cancel(this);

        Map<String, String> tagMap = Maps.create(KEY_EVENT, "decompressSucc").put(KEY_COMP_ID, compId).put(KEY_PERCEIVE_TYPE, perceiveType).map();
        // Wall time uses elapsedRealtime, e.g. a start at 5000 and an end at 7300 give 2300 ms.
        // CPU time is measured on the calling thread.
        Map<String, Long> longMap = Maps.create(KEY_COST_TIME, SystemClock.elapsedRealtime() - start)
                .put(KEY_COST_CPU_TIME, SystemClock.currentThreadTimeMillis() - startCpuTime).map();
        Logger.info(TAG, "reportSucc tagMap: %s, longMap: %s", tagMap, longMap);
        VitaContext.getReporter().onDetailedStats(GROUP_ID, tagMap, null, null, longMap);
    }

    /**
     * 解压失败上报
     */
    @Override
    public void onFail(String errMsg) {
        handler.cancel(this);

        Map<String, String> tagMap = Maps.create(KEY_EVENT, "decompressFail").put(KEY_COMP_ID, compId).put(KEY_PERCEIVE_TYPE, perceiveType).map();
        Map<String, String> extraMap = Maps.create(KEY_ERR_MSG, errMsg).map();
        Logger.info(TAG, "reportFail tagMap: %s, extraMap: %s", tagMap, extraMap);
        VitaContext.getReporter().onDetailedStats(GROUP_ID, tagMap, extraMap, null, null);
    }

    /**
     * 上报未完成
     */
    private void reportNotFinishTask() {
        // Carries no cost fields; it only marks that the run outlived the delay.
        Map<String, String> tagMap = Maps.create(KEY_EVENT, "notFinish").put(KEY_COMP_ID, compId).put(KEY_PERCEIVE_TYPE, perceiveType).map();
        Logger.info(TAG, "reportNotFinish tagMap: %s", tagMap);
        VitaContext.getReporter().onDetailedStats(GROUP_ID, tagMap, null, null, null);
    }
}
