/*
 * Keeps a live registry of image jobs per thread pool, keyed by load id: pool 0 goes to diskJobs
 * and pool 1 to sourceJobs. b adds a job. c removes it and logs its id when the background or
 * screen-off flag is set. d writes the jobs of one pool to the log at most once per 500 ms.
 * BackgroundInfoRunnable reads both maps through jobIdList.
 */
package com.valdanor.pinduoduo.glide.monitor;

import com.bumptech.glide.h.e;
import com.bumptech.glide.load.b.b_2;
import com.bumptech.glide.monitor.d;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class RunnableMonitor implements d {

    /**
     * Both flags start false, so c logs nothing unless one of them is set.
     */
    private final AtomicBoolean isBackground = new AtomicBoolean(false);
    private final AtomicBoolean isScreenOff = new AtomicBoolean(false);

    private RunnableMonitor() {
    }

    private long lastReportTime = 0;

    private static class SingletonHolder {
        /**
         * The holder class delays creating the single instance until getInstance is first called,
         * and class initialization makes that creation thread-safe.
         */
        static final RunnableMonitor INSTANCE = new RunnableMonitor();
    }

    public static RunnableMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Concurrent maps let the entries be iterated and logged while jobs are added and removed.
     * They reject null keys and values.
     */
    final Map<Long, b_2> diskJobs = new ConcurrentHashMap<>();
    final Map<Long, b_2> sourceJobs = new ConcurrentHashMap<>();

    final String jobIdList(Map<Long, b_2> jobsMap) {
        List<Long> jobIdList = new ArrayList<>();
        // Collects the e field of each job into a list and returns its toString, for example "[3,
        // 7]"; the order follows map iteration, not insertion.
        for (Map.Entry<Long, b_2> entry : jobsMap.entrySet()) {
            Object loadLog = entry.getValue();
            if (loadLog instanceof b_2) {
                b_2 loadInfo = (b_2) loadLog;
                if (loadInfo != null) {
                    jobIdList.add(loadInfo.e);
                }
            }
        }
        return jobIdList.toString();
    }

    private void logPoolInfo(Map<Long, b_2> jobsMap, int threadPollNum) {
        int size = NullSafeOps.safeMapSize(jobsMap);
        if (size > 0) {
            for (Map.Entry<Long, b_2> entry : jobsMap.entrySet()) {
                Object loadLog = entry.getValue();
                if (loadLog instanceof b_2) {
                    Logger.i("Image.RunnableMonitor", "poolNum:" + threadPollNum + ", size:" + size + ", businessOptions: " + (b_2) loadLog);
                }
            }
        } else {
            Logger.i("Image.RunnableMonitor", "threadPoolNum:" + threadPollNum + ", jobs.size() = 0");
        }
    }

    @Override
    public void b(long loadId, b_2 loadLog, int threadPollNum) {
        if (loadLog != null) {
            // Pool numbers other than 0 and 1 are ignored, and a repeated loadId replaces the
            // earlier entry.
            switch (threadPollNum) {
                case 0:
                    NullSafeOps.safeMapPut(diskJobs, loadId, loadLog);
                    break;
                case 1:
                    NullSafeOps.safeMapPut(sourceJobs, loadId, loadLog);
                    break;
            }
        }
    }

    @Override
    public void c(String type, long loadId, b_2 loadLog, int threadPollNum) {
        // Stays -1 when loadLog is null, which skips removal and suppresses the log line. Removal
        // uses the loadId argument, while the logged id comes from loadLog.e.
        long realLoadId = -1;
        if (loadLog != null) {
            realLoadId = loadLog.e;
            switch (threadPollNum) {
                case 0:
                    diskJobs.remove(loadId);
                    break;
                case 1:
                    sourceJobs.remove(loadId);
                    break;
            }
        }

        boolean isBackgroundOrScreenOff = isBackground.get() || isScreenOff.get();
        if (isBackgroundOrScreenOff && realLoadId != -1) {
            Logger.i("Image.RunnableMonitor", "afterExecute loadId:%d, isBackground:%b, isScreenOff:%b", realLoadId, isBackground.get(), isScreenOff.get());
        }
    }

    @Override
    public void d(int threadPollNum) {
        // throttle pool logging to once per 500 ms
        if (e.d(lastReportTime) < 500) {
            return;
        }
        switch (threadPollNum) {
            case 0:
                logPoolInfo(diskJobs, threadPollNum);
                break;
            case 1:
                logPoolInfo(sourceJobs, threadPollNum);
                break;
        }
        // The time is stamped even for an unknown pool number, so such a call also holds back
        // logging for the next 500 ms.
        lastReportTime = e.c();
    }
}
