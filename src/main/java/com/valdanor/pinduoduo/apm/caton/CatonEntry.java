/*
 * Holds one timed task on the main thread: its name, its start time and its end time. An end time
 * of 0 means the task has not finished yet. CatonPlugin reuses old entries through reset instead
 * of allocating new ones.
 */
package com.valdanor.pinduoduo.apm.caton;

public class CatonEntry {
    private String taskName;
    private long startTime;
    private long endTime;

    public CatonEntry(String taskName) {
        this.taskName = taskName;
    }

    public CatonEntry(String taskName, long startTime) {
        this.taskName = taskName;
        this.startTime = startTime;
    }

    /**
     * Clears endTime so that a recycled entry does not keep the finish time of its previous task.
     */
    public void reset(String taskName, long startTime) {
        this.taskName = taskName;
        this.startTime = startTime;
        this.endTime = 0;
    }

    public void setTimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getTaskName() {
        return taskName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
