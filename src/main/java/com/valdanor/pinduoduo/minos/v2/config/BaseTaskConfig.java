/*
 * Holds the settings common to every task, mapped from JSON by Gson: identity, experiment key,
 * free-form parameters, a scheduling policy and an execution policy. Each field has a default, so
 * a key missing from the JSON still leaves a usable value. Subclasses supply only the report id.
 * getParam turns the parameter map into a JSONObject once and caches it. isTaskExpOpen decides
 * from an A/B experiment value whether the task may run.
 */
package com.valdanor.pinduoduo.minos.v2.config;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseTaskConfig {

    private static final String TAG = "Minos.BaseTaskConfig";

    @SerializedName("task_id") protected String taskId = "";  //任务id
    @SerializedName("task_name") protected String taskName = ""; //任务名称
    @SerializedName("task_exp") protected String taskExp = ""; //任务实验key
    @SerializedName("param") protected Map<String, Object> paramMap = new HashMap<>(); //任务所需的参数
    @SerializedName("schedule") protected Schedule schedule = new Schedule(); //任务调度策略
    @SerializedName("exe_control") protected ExecControl execControl = new ExecControl(); //任务执行控制策略

    /**
     * Cache filled on the first getParam call and null until then, so changes to paramMap after
     * that call are not reflected.
     */
    private JSONObject paramObject;

    public static class ExecControl{
        @SerializedName("times")
        private long times = 20;  //每次调用时执行次数
        @SerializedName("thread")
        private String thread = "compute";  //执行组件线程名称
        @SerializedName("mean_algorithm")
        private String meanAlgorithm = "second_half_mean"; //均分算法

        public String getMeanAlgorithm() {
            return meanAlgorithm;
        }

        public String getThread() {
            return thread;
        }

        public long getTimes() {
            return times;
        }

    }

    public static class Schedule {
        @SerializedName("times")
        private int times = 20;  //评分均分采样
        @SerializedName("interval")
        private int interval = -1;  //两次调度间隔
        @SerializedName("mean_algorithm")
        private String meanAlgorithm = "trim_mean"; //均分算法

        public int getInterval() {
            return interval;
        }

        public String getMeanAlgorithm() {
            return meanAlgorithm;
        }

        public int getTimes() {
            return times;
        }


    }

    /**
     * Id under which this task's results are reported; each subclass decides where the value comes
     * from.
     */
    public abstract long getReportId();

    public ExecControl getExecControl() {
        return execControl;
    }

    public JSONObject getParam() {
        // Built only once. If building the JSONObject throws, an empty object is cached instead,
        // so a bad parameter map gives {} on every later call with no retry.
        if (paramObject == null){
            try {
                paramObject = new JSONObject(paramMap);
            } catch (Exception e){
                paramObject = new JSONObject();
                Logger.i(TAG, "error in %s getParam", this.taskId);
            }
        }
        return paramObject;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    /**
     * A missing experiment key or a beta build opens the task with no experiment lookup. Otherwise
     * the task is open only when the value is exactly the string "true", with "false" used when
     * the experiment has no value.
     */
    public boolean isTaskExpOpen() {
        if (TextUtils.isEmpty(taskExp) || AppBuildConfig.isBeta) {
            return true;
        }
        return TextUtils.equals("true", AbTest.instance().getExpValue(taskExp, "false"));
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

}
