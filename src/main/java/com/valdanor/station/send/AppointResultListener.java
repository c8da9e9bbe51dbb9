/*
 * Callback that reports the outcome of appointing a courier to a task.
 */
package com.valdanor.station.send;

public interface AppointResultListener {
    void onAppointResult(int index, long taskId, String message, boolean success);
}
