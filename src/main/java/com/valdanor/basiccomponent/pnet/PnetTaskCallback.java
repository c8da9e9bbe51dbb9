/*
 * Base callback for a request task. shouldRetry is consulted through
 * PnetTaskManager.shouldRetryTask and defaults to allowing a retry. onError reports failures that
 * are not routed into a stream source.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StError;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;
import com.valdanor.basiccomponent.pnet.jni.struct.StResponse;
import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;

public interface PnetTaskCallback {

    default boolean shouldRetry(long taskId, StRequest originalRequest, StResponse stResponse, StRequest retryRequest) {
        return true;
    }

    void onError(long taskId, StError error, StTaskMetricsData stTaskMetricsData);
}
