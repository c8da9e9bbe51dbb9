/*
 * Keeps a short in-memory history of GC statistics and runtime memory snapshots for the main
 * process. init must run first: it accepts only the main process on API 23 or later, takes the
 * config from the monitor or falls back to defaults, and marks the helper ready. Each
 * scheduleRecord then posts a record task to the work handler at once and again after the
 * configured delay. recordCurrentGcInfo, run on that thread, drops calls that come too soon after
 * the last record and trims the list to the configured limit, all under a lock on the list.
 */
package com.valdanor.pinduoduo.apm.gctrace;

import android.os.Build;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.GcStats;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.looper.LooperMonitor;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.LinkedList;

/**
 * Gc状况收集
 */

public class GcTraceHelper {
    private final String logTag = "Papm.GcTraceHelper";

    /**
     * Volatile so that a flag set by init on one thread is seen by the work thread that runs the
     * record task.
     */
    private volatile boolean initialized = false;

    private GcTraceConfig config;

    private LinkedList<GcInfoRecord> gcInfoRecords = new LinkedList<>();

    /**
     * Starts at 0, so the first record always passes the interval check.
     */
    private long lastRecordTime = 0;

    private static volatile GcTraceHelper instance;

    private GcTraceHelper() {
    }

    public static GcTraceHelper getInstance() {
        if (instance == null) {
            synchronized (GcTraceHelper.class) {
                if (instance == null) {
                    instance = new GcTraceHelper();
                }
            }
        }
        return instance;
    }

    private void recordCurrentGcInfo() {
        try {
            if (!initialized || config == null) {
                Log2.verbose(logTag, "please init GcTraceHelper!");
                return;
            }
            if (!config.enableGcTraceRecord) {
                Log2.verbose(logTag, "not enable GcTraceHelper.");
                return;
            }

            synchronized (gcInfoRecords) {

                long currentTs = System.currentTimeMillis();
                // For example, with the default 900 ms, a record at 10000 ms blocks any call
                // before 10900 ms; the two posts from one scheduleRecord are 5000 ms apart by
                // default, so both normally record.
                if (currentTs - lastRecordTime < config.minGcRecordIntervalMillis) {
                    Log2.debug(logTag, "record gc info too frequent.");
                    return;
                }

                GcInfoRecord gcInfoRecord = new GcInfoRecord(currentTs);

                if (config.enableGcInfoRecord) {
                    gcInfoRecord.setGcInfo(GcStats.getGcStats());
                }

                if (config.enableRuntimeMemoryInfoRecord) {
                    gcInfoRecord.setRuntimeMemoryInfo(MemoryUtils.getRuntimeMemoryInfo());
                }

                gcInfoRecords.add(gcInfoRecord);

                // Oldest first: with the default limit of 10, adding an 11th record removes the
                // first, keeping the list at the limit.
                if (gcInfoRecords.size() > config.maxRecordLimit) {
                    gcInfoRecords.removeFirst();
                }

                // Updated only after a record is stored, so calls that return early don't move the
                // interval window.
                lastRecordTime = currentTs;
            }
        } catch (Exception e) {
            // Any exception is logged and that snapshot is dropped, so nothing is thrown on the
            // work thread.
            Log2.warnWithCause(logTag, "recordCurrentGcInfo error!", e);
        }
    }

    public void init(LooperMonitor monitor) {
        if (!PapmContext.getInstance().isMainProcess()) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log2.verbose(logTag, "os version not support!");
            return;
        }

        if (monitor == null) {
            Log2.verbose(logTag, "init but callback is null!");
            return;
        }

        config = monitor.getStateProvider();

        if (config == null) {
            config = new GcTraceConfig();
            Log2.verbose(logTag, "not get config, use default config.");
        }

        initialized = true;
    }

    public void scheduleRecord() {
        if (!initialized || config == null) {
            Log2.verbose(logTag, "please init GcTraceHelper.");
            return;
        }
        if (!config.enableGcTraceRecord) {
            Log2.verbose(logTag, "not enable GcTraceHelper.");
            return;
        }

        Runnable recordRunnable = new Runnable() {
            @Override
            public void run() {
                recordCurrentGcInfo();
            }
        };

        PddHandler pddHandler = WorkThreadManager.getInstance().getWorkHandler();
        pddHandler.post("Papm#recordGcTrace", recordRunnable);
        // A delay of 0 or less skips only the second post; the immediate one has already gone out.
        if (config.laterRecordDelayTimeMillis > 0) {
            pddHandler.postDelayed("Papm#recordGcTrace", recordRunnable, config.laterRecordDelayTimeMillis);
        } else {
            Log2.verbose(logTag, "delay record time config error!");
        }
    }
}
