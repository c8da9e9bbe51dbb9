/*
 * Gathers CPU usage of the app's processes through PowerIpcManager and writes running totals into
 * latest.cpuData. Each collectData call rebuilds the process list and turns raw cumulative
 * readings into deltas against stored last values. It adds those deltas to totals kept in this
 * object's maps and hands the session copies of them. start clears page and task-record state and
 * starts task stats on the IPC side for the current process set; stop ends them. CPU time totals,
 * task count totals and last readings are not cleared by start, so they keep growing across start
 * and stop.
 */
package com.valdanor.pinduoduo.power_monitor.collector;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.power.base.util.PowerAbUtils;
import com.valdanor.pinduoduo.power.base.cpu.TaskRecord;
import com.valdanor.pinduoduo.power_monitor.data.CpuTaskRecord;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.stats.ProcessCountReporter;
import com.valdanor.pinduoduo.process_stats.PowerIpcManager;
import com.valdanor.pinduoduo.process_stats.utils.PowerProcessUtils;
import com.valdanor.pinduoduo.process_stats.utils.ProcInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CpuCollector implements Collector {

    // 上一次记录
    private final HashMap<String, Long> lastCpuTimes = new HashMap<>();
    /**
     * Per-process sum of deltas; lastCpuTimes holds the raw reading that each delta was measured
     * from.
     */
    private final HashMap<String, Long> cpuTimeTotals = new HashMap<>();

    private final Map<String, Long> lastMecoPageCpuTime = new HashMap<>();
    /**
     * Page totals are built from deltas against lastMecoPageCpuTime and narrowed to int.
     */
    private final Map<String, Integer> mecoPageCpuTotals = new HashMap<>();

    /**
     * Running sum per task name of the counts from every process, kept across calls.
     */
    private final Map<String, Integer> taskStatCounts = new HashMap<>();

    /**
     * Per-task CPU records, fed only from the app's own process.
     */
    private final Map<String, CpuTaskRecord> taskRecords = new HashMap<>();

    @Override
    public void start() {
        String[] processes = getProcessNames();
        PowerIpcManager.getInstance().startStatsCpuTasks(processes);
        taskRecords.clear();
        mecoPageCpuTotals.clear();
        lastMecoPageCpuTime.clear();
    }

    @Override
    public void stop() {
        PowerIpcManager.getInstance().stopStatsCpuTasks(getProcessNames());
    }

    private String[] getProcessNames() {
        // 1. 获取前后台所有进程名称
        HashSet<String> processes = new HashSet<>();
        // Always added, so the set is never empty even when the running-process list is null; the
        // HashSet drops duplicate names.
        processes.add("com.valdanor.pinduoduo:titan");
        List<ProcInfo> procInfos = PowerProcessUtils.fastGetRunningAppProcess();
        boolean supported = procInfos != null;
        if (supported) {
            for (Iterator<ProcInfo> itr = NullSafeOps.safeListIterator(procInfos); itr.hasNext(); ) {
                ProcInfo proc = itr.next();
                if (TextUtils.isEmpty(proc.name)) {
                    continue;
                }
                processes.add(proc.name);
            }
        }
        // Runs on every call, including those from start and stop, and receives the list even when
        // it is null.
        new ProcessCountReporter().reportOnce(procInfos);
        return processes.toArray(new String[0]);
    }

    private Map<String, Long> collectCpuTime(String[] processes) {
        // 获取自启动以来的累计CPU Time
        long[] times = PowerIpcManager.getInstance().getProcessCpuTime(processes);
        for (int i = 0; i < processes.length; i++) {
            String process = processes[i];
            long cpuTime = NullSafeOps.safeLongArrayGet(times, i);
            Long lastCpuTime = (Long) NullSafeOps.safeHashMapGet(lastCpuTimes, process);
            long diff;
            // A missing entry or a reading below the last one is taken as a counter restart, so
            // the whole reading counts. Last 500 and now 200 gives 200, while last 500 and now 800
            // gives 300.
            if (lastCpuTime == null || UnboxGuard.unboxLong(lastCpuTime) > cpuTime) {
                // 发生过清理
                diff = cpuTime;
            } else {
                diff = cpuTime - UnboxGuard.unboxLong(lastCpuTime);
            }
            Long total = (Long) NullSafeOps.safeHashMapGet(cpuTimeTotals, process);
            if (total != null) {
                diff += UnboxGuard.unboxLong(total);
            }
            NullSafeOps.safeHashMapPut(cpuTimeTotals, process, diff);
            NullSafeOps.safeHashMapPut(lastCpuTimes, process, cpuTime);
        }

        // Returns a copy so later updates to the totals do not change maps already placed in a
        // session.
        return new HashMap<>(cpuTimeTotals);
    }

    private Map<String, Integer> collectMecoPageCpuTime() {
        Map<String, Long> mecoPages = PowerIpcManager.getInstance().getMecoPageCpuTime();
        if (mecoPages != null) {
            for (Map.Entry<String, Long> entry : mecoPages.entrySet()) {
                Long lastTime = NullSafeOps.safeMapGet(lastMecoPageCpuTime, entry.getKey());
                if (lastTime == null) {
                    lastTime = 0L;
                }
                // Pages missing from lastMecoPageCpuTime start from 0, so their first reading
                // counts in full.
                int diff = (int) (UnboxGuard.unboxLong(entry.getValue()) - UnboxGuard.unboxLong(lastTime));

                // A drop is treated like a restart: last 900 and now 300 gives -600, which is
                // replaced by 300.
                if (diff < 0) {
                    Logger.i("CpuCollector", "wrong meco page time " + entry.getValue() + ", delta " + diff + ", set to " + entry.getValue());
                    diff = entry.getValue().intValue();
                }
                Integer total = NullSafeOps.safeMapGet(mecoPageCpuTotals, entry.getKey());
                NullSafeOps.safeMapPut(mecoPageCpuTotals, entry.getKey(), diff + (total != null ? UnboxGuard.unboxInteger(total) : 0));

            }
            // Last values are updated only after the loop; pages absent from this reading keep
            // their old last value.
            lastMecoPageCpuTime.putAll(mecoPages);
        }

        return new HashMap<>(mecoPageCpuTotals);
    }

    private Map<String, Map<String, Long>> collectTaskStats(String[] processes) {
        Map<String, Map<String, Long>> taskStats = new HashMap<>();
        List<TaskRecord>[] stats = PowerIpcManager.getInstance().getTaskStats(processes);
        if (stats == null) {
            return taskStats;
        }
        // stats[i] is read for each process index, so the IPC result must line up with processes.
        for (int i = 0; i < processes.length; i++) {
            List<TaskRecord> records = stats[i];
            if (records == null || records.isEmpty()) {
                continue;
            }
            Map<String, Long> taskCount = new HashMap<>();
            Boolean isMeco = null;
            for (Iterator<TaskRecord> itr = NullSafeOps.safeListIterator(records); itr.hasNext(); ) {
                TaskRecord record = itr.next();
                // Records with times 0 are plain counters keyed by name. Records with positive
                // times carry CPU time, and negative ones are dropped.
                if (record.getTimes() == 0) {
                    NullSafeOps.safeMapPut(taskCount, record.getName(), record.getCount());
                } else if (record.getTimes() > 0) {
                    // cpu time记录，过滤自身进程的
                    if (isMeco == null) {
                        // Worked out once per process, on its first CPU-time record.
                        isMeco = TextUtils.equals(processes[i], AppBuildInfo.PROCESS_NAME);
                    }
                    if (UnboxGuard.unboxBoolean(isMeco)) {
                        accumulateTaskRecord(record);
                    }
                }
            }
            // A process with only CPU-time records still gets an entry, holding an empty map.
            NullSafeOps.safeMapPut(taskStats, processes[i], taskCount);
        }
        return taskStats;
    }

    private void accumulateTaskRecord(TaskRecord record) {
        CpuTaskRecord stat = NullSafeOps.safeMapGet(taskRecords, record.getName());
        if (stat == null) {
            stat = new CpuTaskRecord(record.getName());
            NullSafeOps.safeMapPut(taskRecords, stat.name, stat);
        }
        // The record's count goes into cpuTime and its times go into count.
        stat.cpuTime += record.getCount();
        stat.count += record.getTimes();
    }

    private Map<String, Integer> collectTaskStatCounts(Map<String,Map<String, Long>> taskStats) {
        if (taskStats != null) {
            for (Map<String, Long> tasks : taskStats.values()) {
                // Every entry of the given map is added into the persistent totals on each call,
                // with values narrowed by intValue.
                for (Map.Entry<String, Long> entry : tasks.entrySet()) {
                    int count = entry.getValue().intValue();
                    Integer total = NullSafeOps.safeMapGet(taskStatCounts, entry.getKey());
                    total = total != null ? (UnboxGuard.unboxInteger(total) + count)  : count;
                    NullSafeOps.safeMapPut(taskStatCounts, entry.getKey(), total);
                }
            }
        }

        return new HashMap<>(taskStatCounts);
    }

    private Map<String, CpuTaskRecord> copyTaskRecords() {
        Map<String, CpuTaskRecord> snap = new HashMap<>();
        for (Map.Entry<String, CpuTaskRecord> entry : taskRecords.entrySet()) {
            // Each value is wrapped in a new CpuTaskRecord, so the snapshot holds different
            // objects from taskRecords, which keeps accumulating.
            NullSafeOps.safeMapPut(snap, entry.getKey(), new CpuTaskRecord(entry.getValue()));
        }

        return snap;
    }

    @Override
    public boolean collectData(PowerSession latest, PowerSession base) {
        Logger.i("CpuCollector", "cpu collectData");
        long logStart = System.currentTimeMillis();
        String[] processes = getProcessNames();
        // 获取自启动以来的累计CPU Time
        Map<String, Long> cpuTimes = collectCpuTime(processes);
        latest.cpuData.durations.putAll(cpuTimes);
        // Support is judged only from CPU durations; page and task data do not affect the return
        // value.
        boolean supported = !latest.cpuData.durations.isEmpty();

        Map<String, Integer> mecoPages = collectMecoPageCpuTime();
        latest.cpuData.alarmCounts.putAll(mecoPages);

        Map<String, Map<String, Long>> taskStats = collectTaskStats(processes);
        // Task maps, counts and records are written only when some process returned records.
        if (!taskStats.isEmpty()) {
            latest.cpuData.nestedCounts.putAll(taskStats);

            Map<String, Integer> taskStatCounts = collectTaskStatCounts(latest.cpuData.nestedCounts);
            latest.cpuData.sensorHits.putAll(taskStatCounts);

            latest.cpuData.processStats.putAll(copyTaskRecords());
        }

        // 打印log
        boolean enablePrintLogConsumerAb = PowerAbUtils.isPrintLogConsumerEnabled();
        Logger.i("CpuCollector", "enablePrintLogConsumerAb == " + enablePrintLogConsumerAb);

        int memPageCount = NullSafeOps.safeMapSize(latest.cpuData.alarmCounts);
        // Above 10 entries only the size is logged, and the full map follows only when the AB flag
        // is on.
        Logger.i("CpuCollector", "mecoPages == " + (memPageCount > 10 ? memPageCount : latest.cpuData.alarmCounts));
        if (enablePrintLogConsumerAb && memPageCount > 10) {
            Logger.i("CpuCollector", "mecoPages == " + latest.cpuData.alarmCounts);
        }

        int taskStatCount = NullSafeOps.safeMapSize(latest.cpuData.sensorHits);
        Logger.i("CpuCollector", "taskStats == " + (taskStatCount > 10 ? taskStatCount : latest.cpuData.sensorHits));
        if (enablePrintLogConsumerAb && taskStatCount > 10) {
            Logger.i("CpuCollector", "taskStats == " + latest.cpuData.sensorHits);
        }

        Logger.i("CpuCollector", "cpu collect cpuTime == " + latest.cpuData.durations + ", cost == " + (System.currentTimeMillis() - logStart));
        return supported;
    }
}
