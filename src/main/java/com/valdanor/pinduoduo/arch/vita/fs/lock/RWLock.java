/*
 * Read/write lock contract with blocking, timed and release calls for each mode.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

public interface RWLock {

    void lockRead();

    boolean tryLockRead(long timeout);

    void unlockRead();

    void lockWrite();

    boolean tryLockWrite(long timeout);

    void unlockWrite();
}
