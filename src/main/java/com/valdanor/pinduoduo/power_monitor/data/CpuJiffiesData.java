/*
 * Sample holder for CPU data: a map from pid to a list of per-cluster jiffies arrays, plus several
 * keyed maps of durations, task records and counts. describeJiffies renders only the jiffies map
 * as text. The enabled flag comes from BaseData.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeListGet;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeListSize;
import static com.valdanor.pinduoduo.aop_defensor.UnboxGuard.unboxInteger;

/**
 * cpu jiffies 及 耗电采样数据
 */
public class CpuJiffiesData extends BaseData {
    public long pid;
    /**
     * 按 pid 存放的各 cluster 的 jiffies
     */
    public final Map<Integer, List<long[]>> clusterJiffies = new HashMap<>();
    public final Map<String, Long> durations = new HashMap<>();
    public final Map<String, CpuTaskRecord> processStats = new HashMap<>();
    public final Map<String, Integer> sensorHits = new HashMap<>();
    public final Map<String, Integer> alarmCounts = new HashMap<>();
    public final Map<String, Map<String, Long>> nestedCounts = new HashMap<>();

    /**
     * Writes one line per pid and list entry, using the list index as the cluster number. For
     * example, pid 1234 with two arrays gives "pid: 1234 cluster: 0 step jiffies: [..]" and then a
     * line for cluster 1. The text starts with a newline, so an empty map yields just "\n".
     */
    public String describeJiffies() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        for (Map.Entry<Integer, List<long[]>> item : clusterJiffies.entrySet()) {
            int pid = unboxInteger(item.getKey());
            List<long[]> list = item.getValue();

            for (int step = 0; step < safeListSize(list); step++) {
                // Arrays.toString prints "null" for a null array instead of throwing.
                long[] value = (long[]) safeListGet(list, step);
                builder.append("pid: ").append(pid).append(" cluster: ").append(step)
                        .append(" step jiffies: ").append(Arrays.toString(value)).append("\n");
            }
        }

        return builder.toString();
    }
}
