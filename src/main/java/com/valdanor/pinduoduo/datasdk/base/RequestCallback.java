package com.valdanor.pinduoduo.datasdk.base;

/**
 * Result of an asynchronous call of the chat data SDK (a remote call or a preparation step):
 * exactly one of the two methods is called.
 */
public interface RequestCallback<T> {
    void onSuccess(T data);

    /**
     * @param error the error code or message of the failed call
     * @param data  what came with the failure (the response body, an exception), may be null
     */
    void onError(String error, Object data);
}
