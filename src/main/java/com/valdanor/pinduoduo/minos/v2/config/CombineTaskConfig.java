/*
 * Gson-mapped config for a task scored from other tasks: its dependencies with their ratios, the
 * name of a combining algorithm, and score bands. getCombineTaskMappingScore turns a combined
 * score into a band number. It uses the configured band bounds, or the built-in default bounds
 * when the configured list is empty.
 */
package com.valdanor.pinduoduo.minos.v2.config;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//组合任务配置
public class CombineTaskConfig {

    @SerializedName("task_id") private String taskId = "";
    @SerializedName("dependencies") private List<DependencyConfig> dependencyTaskConfigList = new ArrayList<>(); // 依赖任务配置
    @SerializedName("mean_algorithm") private String processAlgorithm = "sum";  // 处理算法

    @SerializedName("use_mapping_config") private boolean useMappingConfig = false;  // 是否使用分级配置
    @SerializedName("mapping_config_list") private List<Float> mappingConfigList = new ArrayList<>();  // 使用分级配置时的分数区间

    private List<Float> defaultMappingConfigList = new ArrayList<>(Arrays.asList(0F, 2000.f, 2419.5f, 2780.f, 3413.f, 4544.f, 5654.f, 6024.f, 6541.f, 7445.f)); // 默认分数区间

    public static class DependencyConfig {
        @SerializedName("task_id") private String taskId = "";  // 依赖任务id
        @SerializedName("ratio") private float ratio = 0.f;  // 依赖任务所占比例

        public String getTaskId() {
            return taskId;
        }

        public float getRatio() {
            return ratio;
        }
    }

    /**
     * Walks the bounds from the last index down and returns one plus the index of the first bound
     * the score strictly exceeds. With the defaults, 2500 fails 7445 through 2780, then exceeds
     * 2419.5 at index 2 and yields 3. A null, zero or negative score gives -1, as does a score
     * above no bound.
     */
    public int getCombineTaskMappingScore(Float score) {
        if (score == null || UnboxGuard.unboxFloat(score) <= 0) {
            return -1;
        }

        List<Float> mappingRange = mappingConfigList.isEmpty() ? defaultMappingConfigList : mappingConfigList;
        for (int i = NullSafeOps.safeListSize(mappingRange) - 1; i >= 0; --i) {
            if (UnboxGuard.unboxFloat(score) > UnboxGuard.unboxFloat(NullSafeOps.safeListGet(mappingRange, i))) {
                return i + 1;
            }
        }
        return -1;
    }

    public List<DependencyConfig> getDependencyTaskConfigList() {
        return dependencyTaskConfigList;
    }

    public String getProcessAlgorithm() {
        return processAlgorithm;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean getUseMappingConfig() {
        return useMappingConfig;
    }
}
