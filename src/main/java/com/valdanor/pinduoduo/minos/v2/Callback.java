/*
 * Generic callback that delivers an integer code plus a payload of type T.
 */
package com.valdanor.pinduoduo.minos.v2;

public interface Callback<T> {
    void onCallback(int code, T data);
}
