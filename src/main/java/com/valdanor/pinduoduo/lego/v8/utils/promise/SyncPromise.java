/*
 * A promise whose rejection check and settle method lock on the instance, so two threads calling
 * them cannot interleave. Inherited methods such as then, resolve and reject take no lock.
 */
package com.valdanor.pinduoduo.lego.v8.utils.promise;

public class SyncPromise extends Promise {

    public static SyncPromise create(SyncPromiseExecutor executor) {
        if (executor == null) return null;
        SyncPromise promise = new SyncPromise();
        executor.run(promise);
        return promise;
    }

    public synchronized boolean checkRejected() {
        return isRejected();
    }

    public synchronized void settle(boolean resolve, Object resultOrReason) {
        if (resolve) {
            this.resolve(resultOrReason);
        } else {
            this.reject(resultOrReason);
        }
    }

}
