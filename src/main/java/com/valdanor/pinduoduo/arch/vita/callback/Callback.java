/*
 * Generic listener receiving an integer status and a typed payload.
 */
package com.valdanor.pinduoduo.arch.vita.callback;

public interface Callback<T> {
    void onCallback(int status, T data);
}
