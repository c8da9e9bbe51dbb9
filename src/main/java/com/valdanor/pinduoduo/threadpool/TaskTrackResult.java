/*
 * Outcome of endTrackTasks: the tracked tasks grouped by ThreadBiz, and a completed flag that can
 * be changed. The map reference is stored as given.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.List;
import java.util.Map;

public class TaskTrackResult {
    public final Map<ThreadBiz, List<Object>> tasks;
    public boolean completed;

    TaskTrackResult(Map<ThreadBiz, List<Object>> tasks, boolean completed) {
        this.tasks = tasks;
        this.completed = completed;
    }
}
