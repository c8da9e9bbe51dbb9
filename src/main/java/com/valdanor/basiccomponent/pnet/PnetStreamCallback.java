/*
 * Callback for stream tasks: onResponse arrives early with a live body source, and onComplete
 * signals the end, including after an error.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;

public interface PnetStreamCallback extends PnetTaskCallback {

  void onResponse(long taskId, PnetResponseInfo responseInfo, StTaskMetricsData taskMetricsData);

  void onComplete(long taskId, StTaskMetricsData taskMetricsData);
}
