/*
 * Runs synchronously inside create with the new promise, which it may settle.
 */
package com.valdanor.pinduoduo.lego.v8.utils.promise;

public interface PromiseExecutor {
     void run(Promise self);
}
