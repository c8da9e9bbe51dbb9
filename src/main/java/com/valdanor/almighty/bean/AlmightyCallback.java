package com.valdanor.almighty.bean;

/**
 * Result callbacks
 *
 */
public interface AlmightyCallback<T> {

    /**
     * Delivers the result
     *
     * @param t Result
     */
    void callback(T t);

}
