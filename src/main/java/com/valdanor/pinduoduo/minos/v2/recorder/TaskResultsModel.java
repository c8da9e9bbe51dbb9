/*
 * Gson-mapped state of one task in the current run: raw results appended one at a time, last
 * execution time, the single value chosen for reporting, and the season start time. reportResult
 * stays null until set; TaskRecorder treats null as no current result and falls back to history.
 */
package com.valdanor.pinduoduo.minos.v2.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TaskResultsModel {

    @SerializedName("task_results") private List<Float> taskResults = new ArrayList<>();
    @SerializedName("last_exec_time") private long lastExecTime;
    @SerializedName("report_result") private Float reportResult;
    @SerializedName("season_start_time") private long seasonStartTime = 0;

    /**
     * Appends with no limit or dedup. getScores returns this same list, so callers see each
     * addition and can change the list.
     */
    public void addResult(float score) {
        taskResults.add(score);
    }

    public long getLastExecTime() {
        return lastExecTime;
    }

    public Float getReportResult() {
        return reportResult;
    }

    public List<Float> getScores() {
        return taskResults;
    }

    public long getSeasonStartTime() {
        return seasonStartTime;
    }

    public void setLastExecTime(long lastExecTime) {
        this.lastExecTime = lastExecTime;
    }

    public void setReportResult(Float reportResult) {
        this.reportResult = reportResult;
    }

    public void setSeasonStartTime(long seasonStartTime) {
        this.seasonStartTime = seasonStartTime;
    }

    @Override
    public String toString() {
        return "TaskScoreModel{" +
                ", taskScores=" + taskResults +
                ", lastExecTime=" + lastExecTime +
                ", reportResult=" + reportResult +
                '}';
    }
}
