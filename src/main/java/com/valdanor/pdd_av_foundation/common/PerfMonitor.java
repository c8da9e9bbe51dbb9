package com.valdanor.pdd_av_foundation.common;

import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;

import java.util.Map;

/**
 * Takes readings of this process's memory and CPU for the player's reports.
 */
public class PerfMonitor {

    private static final PerfMonitor INSTANCE = new PerfMonitor();

    private long lastCpuTimeMs = -1;
    private long lastRealtimeMs = -1;

    public static PerfMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * The memory summary of this process (values in MB), or null when the system gives none.
     */
    public PerfStats.MemoryStats getMemoryStats() {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        Map<String, String> summary = info.getMemoryStats();
        if (summary == null || summary.isEmpty()) {
            return null;
        }
        PerfStats.MemoryStats stats = new PerfStats.MemoryStats();
        stats.javaHeap = readMb(summary, "summary.java-heap");
        stats.nativeHeap = readMb(summary, "summary.native-heap");
        stats.code = readMb(summary, "summary.code");
        stats.stack = readMb(summary, "summary.stack");
        stats.graphics = readMb(summary, "summary.graphics");
        stats.privateOther = readMb(summary, "summary.private-other");
        stats.system = readMb(summary, "summary.system");
        stats.totalPss = readMb(summary, "summary.total-pss");
        stats.total = stats.totalPss + readMb(summary, "summary.total-swap");
        return stats;
    }

    /**
     * CPU time this process used since the previous call, against the time passed; null on the
     * first call, which only takes the starting point.
     */
    public synchronized PerfStats.CpuStats getCpuStats() {
        long cpuTimeMs = Process.getElapsedCpuTime();
        long realtimeMs = SystemClock.elapsedRealtime();
        PerfStats.CpuStats stats = null;
        if (lastRealtimeMs >= 0 && realtimeMs > lastRealtimeMs) {
            stats = new PerfStats.CpuStats();
            stats.cpuUsage = (cpuTimeMs - lastCpuTimeMs) * 100.0 / (realtimeMs - lastRealtimeMs);
        }
        lastCpuTimeMs = cpuTimeMs;
        lastRealtimeMs = realtimeMs;
        return stats;
    }

    private static double readMb(Map<String, String> summary, String key) {
        String kb = summary.get(key);
        if (kb == null) {
            return 0;
        }
        try {
            return Long.parseLong(kb.trim()) / 1024.0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
