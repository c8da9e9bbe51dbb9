/*
 * Wraps a fetch request's listener so that each component's start and end get logged, while every
 * report still goes on to the listener the request had before. monitorFetch builds the monitor
 * from the request, puts it in as the request's listener, and logs one start line per requested
 * component id. reportEndInfo first forwards to the earlier listener. It then records the first
 * end info per component in a map and logs progress as finished over requested. A request whose
 * listener is already a monitor is not wrapped again.
 */
package com.valdanor.pinduoduo.arch.vita.fetch;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VitaFetchMonitor implements FetchReporter {

    private static final String TAG = "Vita.FetchMonitor";

    private final List<String> compIds;
    private final FetchReporter listener;

    private long fetchStartTime = 0;

    /**
     * Keyed by component id. Only the first end info for an id is stored; later ones for the same
     * id are logged as warnings and dropped.
     */
    private final Map<String, FetchEndInfo> resultCache = new ConcurrentHashMap<>();

    private VitaFetchMonitor(FetchRequestInfo fetchInfo) {
        // Copy of the requested ids. Its size is the denominator of the progress count logged in
        // monitorFetchEnd.
        compIds = new ArrayList<>(fetchInfo.getCompIds());
        listener = fetchInfo.listener;
    }

    public static void monitorFetch(FetchRequestInfo fetchInfo) {
        if (!(fetchInfo.listener instanceof VitaFetchMonitor)) {
            VitaFetchMonitor monitor = new VitaFetchMonitor(fetchInfo);
            // The constructor captured the old listener before this replacement, so forwarding
            // reaches the earlier listener and not the monitor itself.
            fetchInfo.listener = monitor;
            monitor.monitorFetchStart();
        } else {
            Logger.warn(TAG, "the fetch request has been already monitored");
        }
    }

    @Override
    public void report(String compId, FetchOutcome updateResult, String msg) {
        if (listener != null) listener.report(compId, updateResult, msg);
    }

    @Override
    public void reportEndInfo(FetchEndInfo fetchEndInfo) {
        if (listener != null) listener.reportEndInfo(fetchEndInfo);
        // Forwarding runs before the duplicate check, so the earlier listener still receives
        // repeated end reports for a component.
        monitorFetchEnd(fetchEndInfo);
    }

    private void monitorFetchStart() {
        fetchStartTime = SystemClock.uptimeMillis();
        Iterator iterator = SafeCalls.iterator(compIds);
        while (iterator.hasNext()) {
            String compId = (String) iterator.next();
            Logger.info(TAG, "[%s] start fetch, comp: %s", SafeCalls.hashCode(this), compId);
        }
    }

    private void monitorFetchEnd(FetchEndInfo fetchEndInfo) {
        if (resultCache.containsKey(fetchEndInfo.compId)) {
            Logger.warn(TAG, "[%s] finish fetch comp: %s more than once, fetchEndInfo: %s",
                    SafeCalls.hashCode(this), fetchEndInfo.compId, fetchEndInfo);
            return;
        }
        SafeCalls.put(resultCache, fetchEndInfo.compId, fetchEndInfo);
        // Progress is stored ends over requested ids, e.g. the second distinct component of five
        // logs "2/5".
        Logger.info(TAG, "[%s] finish fetch comp: %s, fetch request progress: %s, fetchEndInfo: %s",
                SafeCalls.hashCode(this),
                fetchEndInfo.compId,
                SafeCalls.size(resultCache) + "/" + SafeCalls.size(compIds),
                fetchEndInfo);
    }
}
