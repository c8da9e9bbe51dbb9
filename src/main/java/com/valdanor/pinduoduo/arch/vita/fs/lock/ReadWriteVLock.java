/*
 * Guards a resource both inside the process and across processes by pairing an in-memory semaphore
 * lock with a lock on the given file. Each acquire takes the local lock first and the file lock
 * second. If the file step fails or throws, it backs out the local lock. The timed variants spend
 * one budget across both steps.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;

import java.io.File;

public class ReadWriteVLock implements RWLock {

    private static final String MODULE_NAME = "Vita.ReadWriteVLock";

    private final RWLock localLock = new SemaphoreRWLock();
    private final RWLock fileLock;

    public ReadWriteVLock(File file) {
        fileLock = new ReentrantFileLock(file);
    }

    @Override
    public void lockRead() {
        localLock.lockRead();
        try {
            fileLock.lockRead();
        } catch (RuntimeException e) {
            // Undo the local lock when the file lock throws, so a throw leaves nothing held.
            localLock.unlockRead();
            throw e;
        }
        Logger.i(MODULE_NAME, "lock read");
    }

    @Override
    public boolean tryLockRead(long timeout) {
        long start = SystemClock.uptimeMillis();
        if (localLock.tryLockRead(timeout)) {
            long stop = SystemClock.uptimeMillis();
            // Time spent on the local lock comes off the budget: 1000 ms with 300 ms waited leaves
            // 700 for the file lock, and a budget at or below zero makes the file attempt fail at
            // once.
            timeout -= stop - start;
            if (fileLock.tryLockRead(timeout)) return true;
            // The local lock is given back so a false result leaves neither lock held.
            localLock.unlockRead();
        }
        return false;
    }

    @Override
    public void unlockRead() {
        localLock.unlockRead();
        fileLock.unlockRead();
        Logger.v(MODULE_NAME, "unlock read");
    }

    @Override
    public void lockWrite() {
        localLock.lockWrite();
        try {
            fileLock.lockWrite();
        } catch (RuntimeException e) {
            localLock.unlockWrite();
            throw e;
        }
        Logger.v(MODULE_NAME, "lock write");
    }

    @Override
    public boolean tryLockWrite(long timeout) {
        long start = SystemClock.uptimeMillis();
        if (localLock.tryLockWrite(timeout)) {
            long stop = SystemClock.uptimeMillis();
            timeout -= stop - start;
            if (fileLock.tryLockWrite(timeout)) return true;
            localLock.unlockWrite();
        }
        return false;
    }

    @Override
    public void unlockWrite() {
        localLock.unlockWrite();
        fileLock.unlockWrite();
        Logger.v(MODULE_NAME, "unlock write");
    }

}
