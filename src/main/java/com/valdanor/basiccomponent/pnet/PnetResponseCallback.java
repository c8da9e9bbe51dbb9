/*
 * Callback for non-stream tasks, called after the task completes, when its body is already fully
 * buffered in the source.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;

public interface PnetResponseCallback extends PnetTaskCallback {

    void onResponse(long taskId, PnetResponseInfo responseInfo, StTaskMetricsData taskMetricsData);

}
