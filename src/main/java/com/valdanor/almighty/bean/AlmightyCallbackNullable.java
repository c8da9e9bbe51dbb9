package com.valdanor.almighty.bean;

/**
 * Callback
 */
public interface AlmightyCallbackNullable<T> {

    /**
     * 回调
     */
    void callback(T data);
}
