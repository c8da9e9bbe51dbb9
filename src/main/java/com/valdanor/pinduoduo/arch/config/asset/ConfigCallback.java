/*
 * Callback interface signalled once an asynchronous config operation has finished.
 */
package com.valdanor.pinduoduo.arch.config.asset;

public interface ConfigCallback {
    void onComplete();
}
