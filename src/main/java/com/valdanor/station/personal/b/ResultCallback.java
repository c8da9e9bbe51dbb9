/*
 * Single-method callback interface that hands over a result of type T.
 */
package com.valdanor.station.personal.b;

public interface ResultCallback<T> {

    /**
     * 回调接口
     */
    void onCallback(T data);
}
