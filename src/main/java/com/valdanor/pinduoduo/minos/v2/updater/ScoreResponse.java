/*
 * Gson-mapped body of the device score mapping response, holding the per-task entries under
 * tasks_score; a missing list stays empty.
 */
package com.valdanor.pinduoduo.minos.v2.updater;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ScoreResponse {

    @SerializedName("tasks_score")
    private List<TaskScore> tasksScore = new ArrayList<>();

    public List<TaskScore> getTasksScore() {
        return tasksScore;
    }

    @Override
    public String toString() {
        return "{" + tasksScore + "}";
    }
}
