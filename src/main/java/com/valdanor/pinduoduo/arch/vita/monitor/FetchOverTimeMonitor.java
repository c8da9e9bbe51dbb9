/*
 * Wraps a fetch request's reporter so that it logs the start and end of each requested component.
 * When an A/B switch is on, it also reports any component whose fetch has not ended within a time
 * limit. attach swaps the request's listener for a monitor that forwards every report to the old
 * listener, then logs each start and schedules one delayed timeout per component on a shared
 * handler. Each end report cancels that component's timeout and records its end info once, logging
 * progress as finished count over requested count.
 */
package com.valdanor.pinduoduo.arch.vita.monitor;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FetchOverTimeMonitor implements FetchReporter {

    /**
     * Shared by every monitor, so timeout tokens must differ per monitor and component.
     */
    private static final PddHandler handler = HandlerBuilder.shareHandler(ThreadBiz.BS);

    private final List<String> compIds;

    private final FetchReporter delegate;

    /**
     * Read once per monitor; the same value governs both scheduling and cancelling for this
     * monitor's lifetime.
     */
    private final boolean overTimeEnabled = AbTest.isTrue("ab_key_vita_enable_fetch_over_time_monitor_72300", false);

    /**
     * Keyed by component id; the first end info for an id is kept and later ones are only logged
     * as repeats.
     */
    private final Map<String, FetchEndInfo> endInfos = new ConcurrentHashMap<>();

    private final long overTimeLimitMillis;

    private FetchOverTimeMonitor(FetchRequestInfo rawInfo) {
        // Copied so that later changes to the request's list do not change what this monitor
        // tracks.
        compIds = new ArrayList<>(rawInfo.getCompIds());
        this.delegate = rawInfo.listener;
        // Limit in milliseconds. An absent or empty value gives 600000 ms, which is also passed as
        // parseLong's fallback for values it cannot read.
        final String delayTime = VitaContext.getConfigCenter().getConfiguration("component.fetch_over_time_limit", null);
        if (!TextUtils.isEmpty(delayTime)) {
            this.overTimeLimitMillis = NumberUtils2.parseLong(delayTime, 600000L);
        } else {
            this.overTimeLimitMillis = 600000L;
        }
    }

    public static void attach(FetchRequestInfo rawInfo) {
        // Prevents wrapping a request twice, which would double the logs and the scheduled
        // timeouts.
        if (!(rawInfo.listener instanceof FetchOverTimeMonitor)) {
            FetchOverTimeMonitor inner = new FetchOverTimeMonitor(rawInfo);
            // The listener is replaced before reportFetchStart, so end reports for this request
            // pass through the monitor.
            rawInfo.listener = inner;
            inner.reportFetchStart();
        } else {
            Logger.w("Vita.FetchMonitor", "the fetch request has been already monitored");
        }
    }

    private void reportFetchStart() {
        Iterator iterator = NullSafeOps.safeListIterator(compIds);
        while (iterator.hasNext()) {
            String compId = (String) iterator.next();
            Logger.i("Vita.FetchMonitor", "[%s] start fetch, comp: %s",
                    NullSafeOps.safeObjectHashCode(this), compId);
        }

        if (overTimeEnabled) {
            Iterator overTimeIterator = NullSafeOps.safeListIterator(compIds);
            while (overTimeIterator.hasNext()) {
                scheduleOverTimeEvent((String) overTimeIterator.next());
            }
        }
    }

    private void recordFetchEnd(FetchEndInfo fetchEndInfo) {
        if (overTimeEnabled) {
            cancelOverTimeEvent(fetchEndInfo.compId);
        }

        // A repeated end for an id has already cancelled its timeout above, but it is not counted
        // again.
        if (endInfos.containsKey(fetchEndInfo.compId)) {
            Logger.w("Vita.FetchMonitor", "[%s] finish fetch comp: %s more than once, fetchEndInfo: %s",
                    NullSafeOps.safeObjectHashCode(this), fetchEndInfo.compId, fetchEndInfo);
        } else {
            NullSafeOps.safeMapPut(endInfos, fetchEndInfo.compId, fetchEndInfo);

            // For example, with two of three requested components finished, progress logs as 2/3.
            Logger.i("Vita.FetchMonitor", "[%s] finish fetch comp: %s, fetch request progress: %s, fetchEndInfo: %s",
                    NullSafeOps.safeObjectHashCode(this), fetchEndInfo.compId,
                    NullSafeOps.safeMapSize(endInfos) + "/" + NullSafeOps.safeListSize(compIds), fetchEndInfo);
        }
    }


    private void scheduleOverTimeEvent(final String compId) {
        String token = buildToken(compId);
        Logger.i("Vita.FetchMonitor", "readyReportOverTimeEvent compId:%s, token:%s", compId, token);
        // Fires at current uptime plus the limit; uptimeMillis stops during deep sleep, so the
        // deadline stretches while the device sleeps.
        handler.postAtTime("VitaFetchMonitor#monitorFetchStart", new Runnable() {
            @Override
            public void run() {
                // The over-time report is sent only when this app-state check passes; otherwise
                // the timeout ends without reporting.
                if (VitaContext.getModuleProvider().getAppState().isNotEmpty()) {
                    // The message carries the limit used, for example "fetch over time limit
                    // 600000".
                    VitaContext.getModuleProvider().getReporter().reportTagMessage(compId, 49, "fetch over time limit " + overTimeLimitMillis);
                    Logger.i("Vita.FetchMonitor", "readyReportOverTimeEvent timeout with compId:%s", compId);
                }
            }
        }, token, SystemClock.uptimeMillis() + overTimeLimitMillis);
    }

    private void cancelOverTimeEvent(String compId) {
        String token = buildToken(compId);
        Logger.i("Vita.FetchMonitor", "cancelReportOverTimeEvent compId:%s, token:%s", compId, token);
        // Removes every callback posted with this token; this relies on buildToken returning the
        // same interned instance used when scheduling.
        handler.removeCallbacksAndMessages(token);
    }

    // Interned so the same string instance serves as the handler token when scheduling and cancelling
    private String buildToken(String compId) {
        return (compId + NullSafeOps.safeObjectHashCode(this)).intern();
    }

    @Override
    public void report(String compId, FetchOutcome outcome, String msg) {
        // Forwarding is skipped when the request had no original listener, yet the monitor still
        // logs and times that request.
        if (delegate != null) {
            delegate.report(compId, outcome, msg);
        }
    }

    @Override
    public void reportEndInfo(FetchEndInfo fetchEndInfo) {
        // The wrapped listener sees the end info before this monitor cancels the timeout and
        // records it.
        if (delegate != null) {
            delegate.reportEndInfo(fetchEndInfo);
        }

        recordFetchEnd(fetchEndInfo);
    }
}
