/*
 * Runs synchronously inside SyncPromise.create with the new promise.
 */
package com.valdanor.pinduoduo.lego.v8.utils.promise;

public interface SyncPromiseExecutor {
     void run(SyncPromise self);
}
