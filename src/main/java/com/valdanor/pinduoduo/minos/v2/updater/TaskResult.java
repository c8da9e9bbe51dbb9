/*
 * Holds one locally measured task result for the tasks_with_result list. Gson names its fields
 * task_id and task_result, and the constructor stores its taskScore argument as taskResult.
 */
package com.valdanor.pinduoduo.minos.v2.updater;

import com.google.gson.annotations.SerializedName;

public class TaskResult {

    @SerializedName("task_id")
    private String taskId;
    @SerializedName("task_result")
    private float taskResult;

    public TaskResult(String taskId, float taskScore) {
        this.taskId = taskId;
        this.taskResult = taskScore;
    }

    @Override
    public String toString() {
        return "{" +
                "taskId='" + taskId + '\'' +
                ", taskResult=" + taskResult +
                '}';
    }

}
