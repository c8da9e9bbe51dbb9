package com.valdanor.pinduoduo.lego.dependency.callback;

import java.util.Map;

/**
 * Callback for host loads: failure codes, exceptions, or success with data.
 */
public interface LoadCallback<T> {
    void onFailure(int i, String str, String str2);

    void onException(Exception exc);

    void onSuccess(int i, T t);

    /**
     * Optional; the default does nothing, so implementers may ignore headers and timing.
     */
    default void onSuccessWithMetrics(int code, T data, Map<String, String> headers, Map<String, Long> timing) {
    }
}
