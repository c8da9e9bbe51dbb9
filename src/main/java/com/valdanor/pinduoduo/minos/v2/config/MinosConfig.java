/*
 * Process-wide Minos settings, read once from the configuration key minos.minos_config and parsed
 * by Gson into this object. get() uses double-checked locking on a volatile field, so the first
 * caller parses the config and every later caller shares that instance. A later change to the
 * configuration value is not picked up by this object. Getters convert the day and hour settings
 * into milliseconds and cap the per-pass task count on old Android versions.
 */
package com.valdanor.pinduoduo.minos.v2.config;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class MinosConfig {

    private static final String TAG = "Minos.MinosConfig";

    @SerializedName("force_task_season_version") private int forceTaskSeasonVersion = 0; //强制任务季节版本
    @SerializedName("season_interval") private int seasonInterval = 90; // 季节间隔天
    @SerializedName("update_device_score_interval") private int updateDeviceScoreInterval = 24; //设备分数更新间隔（小时）
    @SerializedName("version") private String version = "0.0.0";
    @SerializedName("max_exec_tasks_once") private int maxExecTasksOnce = 5;
    @SerializedName("task_cold_duration") private int taskColdDuration = 10000;// 任务冷却时长
    @SerializedName("atomic_tasks") private List<AtomicTaskConfig> atomicTasks = new ArrayList<>();
    @SerializedName("combine_tasks") private List<CombineTaskConfig> combineTasks = new ArrayList<>();
    @SerializedName("biz_tasks") private List<BizTaskConfig> bizTasks = new ArrayList<>();
    @SerializedName("exception_condition") private ExceptionConfig exceptionConfig = new ExceptionConfig();
    @SerializedName("update_enabled") private boolean updateEnabled = true; // SoC信息是否允许更新

    private static volatile MinosConfig config;

    public static MinosConfig get() {
        if (config == null){
            synchronized (MinosConfig.class){
                if (config == null){
                    String configJson = Configuration.getInstance().getConfiguration("minos.minos_config", "");
                    Logger.i(TAG, "minos config: %s", configJson);
                    // If parsing yields null, an all-defaults instance is used instead, so get()
                    // does not return null.
                    config = JsonFormatUtils.fromJson(configJson, MinosConfig.class);
                    if (config == null){
                        config = new MinosConfig();
                    }
                }
            }
        }
        return config;
    }

    public List<AtomicTaskConfig> getAtomicTasks() {
        return atomicTasks;
    }

    public List<BizTaskConfig> getBizTasks() {
        return bizTasks;
    }

    public List<CombineTaskConfig> getCombineTasks() {
        return combineTasks;
    }

    public ExceptionConfig getExceptionConfig() {
        return exceptionConfig;
    }

    public int getForceTaskSeasonVersion() {
        return forceTaskSeasonVersion;
    }

    public int getMaxExecTasksOnce() {
        // Below Android 6.0 (API 23) only one task runs per pass, whatever the configured value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return 1;
        }
        return maxExecTasksOnce;
    }

    public long getSeasonIntervalMs() {
        // The trailing long literal makes the last multiplication long, so the default 90 days
        // gives 7,776,000,000 ms without int overflow. The earlier products stay int, which holds
        // day counts up to about 24,855.
        return seasonInterval * 24 * 60 * 60 * 1000l;
    }

    public int getTaskColdDuration() {
        return taskColdDuration;
    }

    public long getUpdateDeviceScoreIntervalMS() {
        // Hours to milliseconds; the default 24 gives 86,400,000 ms.
        return updateDeviceScoreInterval * 60 * 60 * 1000l;
    }

    public String getVersion() {
        return version;
    }

    public boolean isUpdateEnabled() {
        return updateEnabled;
    }
}
