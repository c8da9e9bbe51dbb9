package com.valdanor.pinduoduo.foundation;

/**
 * The answer of an asynchronous service call: a message ("" when there is nothing to tell) and the
 * data, null when the call gave none.
 */
public interface DataCallback<T> {
    void onResult(String message, T data);
}
