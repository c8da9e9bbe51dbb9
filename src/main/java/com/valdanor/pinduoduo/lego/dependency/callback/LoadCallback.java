/*
 * Result sink for LegoHost.requestTemplate and requestString: a failure with code and body, a
 * thrown Exception, or a success with typed data.
 */
package com.valdanor.pinduoduo.lego.dependency.callback;

import java.util.Map;

public interface LoadCallback<T> {
    void onFailure(int code, String errorMsg, String errorBody);

    void onException(Exception exc);

    void onSuccess(int code, T data);

    /**
     * The default does nothing, so implementers override it only when they want response headers
     * and timing alongside the data.
     */
    default void onSuccessWithMetrics(int code, T data, Map<String, String> headers, Map<String, Long> timing) {
    }
}
