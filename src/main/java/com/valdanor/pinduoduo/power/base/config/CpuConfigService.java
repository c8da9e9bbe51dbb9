/*
 * Callback interface that PowerSdk uses to forward CPU-trace start and stop and task-list changes,
 * and to pull CPU stats. Every method has a default, so implementers override only what they need.
 */
package com.valdanor.pinduoduo.power.base.config;

import com.valdanor.pinduoduo.power.base.cpu.TaskRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface CpuConfigService {

    default void onCpuStart() {}

    default void onCpuStop() {}

    default Map<String,Long> getCpuStats() {
        return new HashMap<>();
    }

    default void onCpuTasksChanged(List<TaskRecord> lastTasks,List<TaskRecord> currentTasks) {}
}
