package com.valdanor.pinduoduo.process_stats.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * How long a process has run at each CPU speed step, per cluster, read from the kernel's
 * /proc/&lt;pid&gt;/time_in_state: a "cpuN" line opens the next cluster, each "freq ticks" line
 * below it gives the ticks at that step.
 */
public class CpuStepSnapshot {

    private final int pid;
    private final int[] stepCounts;

    /** stepCounts holds the number of speed steps of each cluster. */
    public CpuStepSnapshot(int pid, int[] stepCounts) {
        this.pid = pid;
        this.stepCounts = stepCounts == null ? new int[0] : stepCounts;
    }

    /**
     * One array per cluster, as long as its step count, with the ticks spent at each step; all
     * zero where the kernel gives no figures.
     */
    public List<long[]> toClusterSteps() {
        List<long[]> clusters = new ArrayList<>();
        for (int count : stepCounts) {
            clusters.add(new long[Math.max(0, count)]);
        }
        File file = new File("/proc/" + pid + "/time_in_state");
        if (!file.canRead()) {
            return clusters;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            int cluster = -1;
            int step = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("cpu")) {
                    cluster++;
                    step = 0;
                    continue;
                }
                if (cluster < 0 || cluster >= clusters.size() || line.isEmpty()) {
                    continue;
                }
                long[] steps = clusters.get(cluster);
                String[] parts = line.split("\\s+");
                if (parts.length >= 2 && step < steps.length) {
                    try {
                        steps[step] = Long.parseLong(parts[1]);
                    } catch (NumberFormatException ignore) {
                        // a malformed line leaves its step at 0
                    }
                }
                step++;
            }
        } catch (Exception e) {
            // unreadable: the figures stay 0
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }
        return clusters;
    }
}
