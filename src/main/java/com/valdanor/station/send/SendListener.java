/*
 * Listener for task list loads: onResult delivers the task items, paging flags, tab counts and the
 * query report, while the other two callbacks cover default counts and cancellation.
 */
package com.valdanor.station.send;

import com.valdanor.station.send.entity.TabTaskCount;
import com.valdanor.station.send.entity.TaskListData;
import com.valdanor.station.send.report.PackageListQuery;

import java.util.List;

public interface SendListener {
    void onResult(List<TaskListData.TaskItem> tasks, boolean isHasNext, boolean isLoadMore, TabTaskCount taskCount, PackageListQuery report);

    /**
     * Both extra callbacks have empty default bodies, so an implementer needs to override only
     * onResult.
     */
    default void onDefault(TabTaskCount taskCount) {}

    default void onCancel(PackageListQuery report) {}
}
