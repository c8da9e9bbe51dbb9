/*
 * Callback a debugger invokes once its debug data has been stored.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

public interface IDebuggerPrepareListener {
    void onPrepared();
}
