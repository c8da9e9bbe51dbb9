/*
 * Single-task result: a success flag and the task as a TaskListData.TaskItem. Unlike the response
 * classes, it does not extend StationBaseHttpEntity.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;

public class TaskResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private TaskListData.TaskItem data;

    public boolean isSuccess() {
        return success;
    }

    public TaskListData.TaskItem getData() {
        return data;
    }

}
