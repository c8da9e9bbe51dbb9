/*
 * Turns unpack callbacks into "builtin_comp" stats events tagged with the component id and
 * perception type. onStart records start times and schedules a not-finished report ten seconds
 * ahead, using this object as the token. onSuccess and onFail cancel that report by the same
 * token, then send their own event.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.Map;

public class DecompressReporter implements DecompressListener {
    private final String compId;
    /**
     * A shared handler, so timeouts are removed by token, which clears only this object's posts.
     */
    private final PddHandler handler;
    private final String perceiveType;
    /**
     * Thread CPU time at onStart. costCpuTime covers the work only if onSuccess runs on the same
     * thread.
     */
    private long startCpuTime;
    private long startTime;

    public DecompressReporter(String compId, String perceiveType) {
        this.compId = compId;
        this.perceiveType = perceiveType;
        this.handler = HandlerBuilder.shareHandler(ThreadBiz.BS);
    }

    /**
     * Runs from the handler when the ten-second deadline passes with neither onSuccess nor onFail.
     */
    private void reportNotFinish() {
        Map tagMap = ConcurrentMapBuilder.of("event", "notFinish").put("compId", CompIdUtils.getCompId(this.compId)).put("perceiveType", this.perceiveType).getMap();
        Logger.i("Vita.VitaBackupMonitor", "reportNotFinish tagMap: %s", tagMap);
        VitaContext.getReporter().onStats("builtin_comp", tagMap, null, null, null);
    }

    @Override
    public void onStart() {
        this.startTime = SystemClock.elapsedRealtime();
        this.startCpuTime = SystemClock.currentThreadTimeMillis();
        // Reports an unfinished decompression if neither success nor failure arrives within 10 seconds
        this.handler.postAtTime("Vita#reportBackup", new Runnable() {
            @Override
            public final void run() {
                DecompressReporter.this.reportNotFinish();
            }
        }, this, SystemClock.uptimeMillis() + 10000L);
        Map tagMap = ConcurrentMapBuilder.of("event", "decompressStart").put("compId", CompIdUtils.getCompId(this.compId)).put("perceiveType", this.perceiveType).getMap();
        Logger.i("Vita.VitaBackupMonitor", "reportStart tagMap: %s", tagMap);
        VitaContext.getReporter().onStats("builtin_comp", tagMap, null, null, null);
    }

    @Override
    public void onSuccess() {
        this.handler.removeCallbacksAndMessages(this);
        Map tagMap = ConcurrentMapBuilder.of("event", "decompressSucc").put("compId", CompIdUtils.getCompId(this.compId)).put("perceiveType", this.perceiveType).getMap();
        // Costs are differences from onStart, e.g. start 5000 ms and success at 7350 ms give
        // costTime 2350. Without an earlier onStart both start values are 0, so the whole clock
        // reading is reported.
        Map longMap = ConcurrentMapBuilder.of("costTime", SystemClock.elapsedRealtime() - this.startTime).put("costCpuTime", SystemClock.currentThreadTimeMillis() - this.startCpuTime).getMap();
        Logger.i("Vita.VitaBackupMonitor", "reportSucc tagMap: %s, longMap: %s", tagMap, longMap);
        VitaContext.getReporter().onStats("builtin_comp", tagMap, null, null, longMap);
    }

    @Override
    public void onFail(String str) {
        this.handler.removeCallbacksAndMessages(this);
        Map tagMap = ConcurrentMapBuilder.of("event", "decompressFail").put("compId", CompIdUtils.getCompId(this.compId)).put("perceiveType", this.perceiveType).getMap();
        // The failure text goes in the extras slot, not the tags.
        Map extraMap = ConcurrentMapBuilder.of("errMsg", str).getMap();
        Logger.i("Vita.VitaBackupMonitor", "reportFail tagMap: %s, extraMap: %s", tagMap, extraMap);
        VitaContext.getReporter().onStats("builtin_comp", tagMap, extraMap, null, null);
    }
}
