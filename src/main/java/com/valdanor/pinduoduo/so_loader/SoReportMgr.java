/*
 * Collects load reports about native libraries and hands them to the registered load observers, as
 * one process-wide instance. Events reported while no observer is registered are buffered in two
 * copy-on-write lists. The first report made after an observer exists replays the buffer to every
 * observer, then delivers the new event. Adding an observer does not flush the buffer by itself.
 * Events from reportEvent and its helpers reach only onLoadStart, while reportSoLoad events go
 * through notifyListener and may also trigger a result or detail callback.
 */
package com.valdanor.pinduoduo.so_loader;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.so_loader.report.ReportEvent;
import com.valdanor.pinduoduo.so_loader.so.SoInfoState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public  class SoReportMgr {

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * guarantees the instance is built exactly once.
     */
    private static class InstanceHolder {
        private static final SoReportMgr instance = new SoReportMgr();
    }

    public static SoReportMgr getInstance() {
        return InstanceHolder.instance;
    }
    private SoReportMgr() {
    }

    /**
     * Copy-on-write, so observers added while a dispatch loop runs do not disturb that loop. No
     * removal method exists here, so observers stay for the life of the process.
     */
    private final CopyOnWriteArrayList<PddSoLoader.SoLoadObserver> listeners = new CopyOnWriteArrayList();
    /**
     * Buffer for reportSoLoad events only. They are replayed through notifyListener, so result
     * callbacks still fire later.
     */
    private final List<ReportEvent> pendingLoadEvents = new CopyOnWriteArrayList<>();
    /**
     * Buffer for reportEvent events, including those from reportSoLoadBlock-style helpers. They
     * are replayed through onLoadStart only.
     */
    private final List<ReportEvent> pendingEvents = new CopyOnWriteArrayList<>();

    /**
     * resultType 1, 2 and 3 map to the success, failure and error callbacks. onLoadStart (the report)
     * is always called first, even for unknown types.
     */
    private <T extends ReportEvent> void notifyListener(PddSoLoader.SoLoadObserver listener, T event) {
        // Codes other than 1 to 3 reach only onLoadStart and an error log. For example, code 3
        // gives onLoadStart followed by onLoadDetail with the event's extra params.
        int reportType = event.getEventCode();
        listener.onLoadStart(event);
        if (reportType == 1) {
            listener.onLoadResult(event.getEventName(), true);
        } else if (reportType == 2) {
            listener.onLoadResult(event.getEventName(), false);
        } else if (reportType == 3) {
            listener.onLoadDetail(event.getEventName(), false, event.getExtraParams());
        } else {
            Logger.e("Pdd.SoReportMgr", "soName: %s, unknown resultType: %s", event.getEventName(), reportType);
        }
    }

    public void addListener(PddSoLoader.SoLoadObserver soLoadObserver) {
        listeners.add(soLoadObserver);
    }

    public void reportSoBlock(String soName, String version) {
        // Uses event code 4. A null version is sent as an empty string, and the timestamp field is
        // elapsedRealtime minus ProcessInfo.launchTime.
        reportEvent(new ReportEvent(soName, 4).putString("so_name", soName)
                .putString("block_version", version != null ? version : "")
                .putLong("from_process_start_ts",  SystemClock.elapsedRealtime() - ProcessInfo.launchTime)
        );
    }

    public void reportLoadResult(SoInfoState soState) {
        // A state of type 0 produces no event at all.
        if (soState.getType() == 0) {
            return;
        }

        // Uses event code 6. Numeric and boolean state values are stringified with String.valueOf,
        // apart from spend_time, which is stored as a long taken from getFileSize.
        ReportEvent event = new ReportEvent(soState.getName(), 6)
                .putString("so_name", soState.getName())
                .putString("result_type", String.valueOf(soState.getType()))
                .putString("process_name", ProcessInfo.currentProcessName)
                .putString("main_thread", String.valueOf(soState.isFlag()))
                .putString("rule", soState.getSoName())
                .putString("scene", String.valueOf(soState.getLoadStatus()))
                .putString("has_native_md5", String.valueOf(soState.getErrorCode()))
                .putString("retry_result", String.valueOf(soState.getSoType()))
                .putLong("spend_time", soState.getFileSize());

        // These three values go into the extras, and only when non-empty, so absent values leave
        // no key behind.
        if (!TextUtils.isEmpty(soState.getVersion())) {
            event.putExtra("load_err", soState.getVersion());
        }
        if (!TextUtils.isEmpty(soState.getVirtualVersion())) {
            event.putExtra("fix_msg", soState.getVirtualVersion());
        }
        if (!TextUtils.isEmpty(soState.getUniqueName())) {
            event.putExtra("retry_err", soState.getUniqueName());
        }
        reportEvent(event);
    }

    public void reportMemLoad(String soName, String status, long spendTime, String errMsg) {
        // Uses event code 5.
        ReportEvent event = new ReportEvent(soName, 5)
                .putString("type", "mem_so_load")
                .putString("so_name", soName)
                .putString("status", status);

        // A zero or negative spend time is left out of the event rather than reported.
        if (spendTime > 0) {
            event.putLong("spend_time", spendTime);
        }
        if (!TextUtils.isEmpty(errMsg)) {
            event.putExtra("err_msg", errMsg);
        }

        reportEvent(event);
    }

    public void reportEvent(ReportEvent event) {
        // With no observer yet, the event waits here until a report arrives after addListener.
        if (listeners.isEmpty()) {
            pendingEvents.add(event);
        } else {
            if (!pendingEvents.isEmpty()) {
                // Buffered events are replayed under the shared lock and removed one at a time
                // after every observer has received them. They are sent before the current event,
                // so observers see reports in their original order.
                synchronized (reportLock) {
                    Iterator iterator = NullSafeOps.safeListIterator(pendingEvents);
                    while (iterator.hasNext()) {
                        ReportEvent pendingEvent = (ReportEvent) iterator.next();
                        for (PddSoLoader.SoLoadObserver listener : listeners) {
                            listener.onLoadStart(pendingEvent);
                        }
                        pendingEvents.remove(pendingEvent);
                    }
                }
            }
            for (PddSoLoader.SoLoadObserver listener : listeners) {
                listener.onLoadStart(event);
            }
        }
    }

    public void reportSoLoad(String soName, boolean isDynamic, int resultType, HashMap<String, String> ext) {
        // The event code is the caller's resultType, which is what notifyListener branches on. The
        // isDynamic value is stored both as a string and as the event flag.
        ReportEvent event = new ReportEvent(soName, resultType)
                .putString("so_name", soName)
                .putString("result_type", String.valueOf(resultType))
                .putString("is_dynamic", String.valueOf(isDynamic))
                .setTimestamp(SystemClock.elapsedRealtime())
                .setExtraParams(ext)
                .setFlag(isDynamic);
        if (listeners.isEmpty()) {
            Logger.i("Pdd.SoReportMgr", "IOnLoadCallBack not ready. save soName: %s, isDynamic: %s, resultType: %s", soName, isDynamic, resultType);
            pendingLoadEvents.add(event);
        } else {
            if (!pendingLoadEvents.isEmpty()) {
                // This flush locks on the instance, not on reportLock, so it is serialised only
                // against other reportSoLoad flushes.
                synchronized (this) {
                    Iterator iterator = NullSafeOps.safeListIterator(pendingLoadEvents);
                    while (iterator.hasNext()) {
                        ReportEvent pendingEvent = (ReportEvent) iterator.next();
                        for (PddSoLoader.SoLoadObserver listener : listeners) {
                            notifyListener(listener, pendingEvent);
                        }
                        pendingLoadEvents.remove(pendingEvent);
                    }
                }
            }
            for (PddSoLoader.SoLoadObserver listener : listeners) {
                notifyListener(listener, event);
            }
        }
    }

    /**
     * Public and static, so code outside this class can also synchronise with the pendingEvents
     * flush.
     */
    public static final Object reportLock = new Object();
}
