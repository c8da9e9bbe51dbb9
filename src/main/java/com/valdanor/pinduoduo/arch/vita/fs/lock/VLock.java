/*
 * Wraps a ReadWriteVLock for one file path with timing and stall reporting. getInstance keeps one
 * VLock per absolute path, so every caller naming the same file shares one lock. Each lock or
 * unlock call posts a watchdog due 10 s later that reports a timeout with the caller's stack, runs
 * the operation, cancels the watchdog and records the elapsed time through LockMonitor.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.os.SystemClock;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VLock {
    /**
     * Registry keyed by absolute path; entries are added by getInstance and nothing here removes
     * them.
     */
    private static final Map<String, VLock> instances = new ConcurrentHashMap<>();
    private final File file;
    private final ReadWriteVLock lock;
    private final PddHandler handler;

    private VLock(File file) {
        this.file = file;
        lock = new ReadWriteVLock(file);
        // Work handler on which the 10 s watchdogs run.
        handler = HandlerBuilder.getWorkHandler(ThreadBiz.BS);
    }

    public static VLock getInstance(File file) {
        // Keying by absolute path makes two File objects for the same location map to the same
        // VLock.
        String key = file.getAbsolutePath();
        VLock ins = (VLock) NullSafeOps.safeMapGet(instances, key);
        // Fast path without locking; the ConcurrentHashMap makes the unsynchronized read visible.
        if (ins != null) return ins;

        // Synchronizing on the interned path string gives all callers with the same path one
        // monitor, so only one VLock is created per path; the second lookup catches a thread that
        // created it while this one waited.
        synchronized (key.intern()) {
            ins = (VLock) NullSafeOps.safeMapGet(instances, key);
            if (ins != null) return ins;
            ins = new VLock(file);
            NullSafeOps.safeMapPut(instances, key, ins);
        }
        return ins;
    }

    private void reportUnlockWriteTimeout(String biz, Throwable throwable) {
        LockMonitor.trackLockTimeout(file, "unLockWrite", biz, throwable);
    }

    private void reportLockWriteTimeout(String biz, Throwable throwable) {
        LockMonitor.trackLockTimeout(file, "lockWrite", biz, throwable);
    }

    private void reportTryLockWriteTimeout(String biz, Throwable throwable) {
        LockMonitor.trackLockTimeout(file, "tryLockWriteTimeout", biz, throwable);
    }

    private void reportUnlockReadTimeout(String biz, Throwable throwable) {
        LockMonitor.trackLockTimeout(file, "unLockRead", biz, throwable);
    }

    private void reportTryLockReadTimeout(String biz, Throwable throwable) {
        LockMonitor.trackLockTimeout(file, "tryLockReadTimeout", biz, throwable);
    }

    private void reportLockReadTimeout(String biz, Throwable throwable) {
        LockMonitor.trackLockTimeout(file, "lockRead", biz, throwable);
    }

    public void lockRead(String biz) {
        // The Throwable both captures the caller's stack for the timeout report and serves as the
        // token removeCallbacksAndMessages uses to cancel just this watchdog.
        Throwable stackReport = new Throwable();
        // If lockRead is still blocked 10 s from now, the watchdog reports a lockRead timeout; the
        // wait itself continues.
        handler.postAtTime("VLock#lockRead", () -> reportLockReadTimeout(biz, stackReport), stackReport, SystemClock.uptimeMillis() + 10 * 1000);
        long t1 = SystemClock.uptimeMillis();
        try {
            lock.lockRead();
        } catch (Throwable throwable) {
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
            // The watchdog is cancelled before rethrowing so a failed acquire does not also report
            // a timeout later; the throw means the caller never proceeds without the read lock.
            handler.removeCallbacksAndMessages(stackReport);
            throw new RuntimeException(throwable);
        }
        long t2 = SystemClock.uptimeMillis();
        handler.removeCallbacksAndMessages(stackReport);
        // Recorded only after a successful acquire, e.g. a wait from uptime 5000 to 5040 is
        // tracked as 40 ms.
        LockMonitor.trackLock(file, "lockRead", biz, t2 - t1);
    }

    public boolean tryLockRead(String biz, long timeout) {
        Throwable stackReport = new Throwable();
        // The watchdog is 10 s whatever timeout is passed in.
        handler.postAtTime("VLock#tryLockReadTimeout", () -> reportTryLockReadTimeout(biz, stackReport), stackReport, SystemClock.uptimeMillis() + 10 * 1000);
        long t1 = SystemClock.uptimeMillis();
        boolean isSuccess = false;
        try {
            isSuccess = lock.tryLockRead(timeout);
        } catch (Throwable throwable) {
            // A throw is reported and swallowed, leaving isSuccess false, so the caller sees it as
            // a failed attempt.
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
        }
        long t2 = SystemClock.uptimeMillis();
        handler.removeCallbacksAndMessages(stackReport);
        // Tracked whether or not the lock was obtained, under the same tryLockReadTimeout type.
        LockMonitor.trackLock(file, "tryLockReadTimeout", biz, t2 - t1);
        return isSuccess;
    }

    public void unlockRead(String biz) {
        Throwable stackReport = new Throwable();
        handler.postAtTime("VLock#unlockRead", () -> reportUnlockReadTimeout(biz, stackReport), stackReport, SystemClock.uptimeMillis() + 10 * 1000);
        long t1 = SystemClock.uptimeMillis();
        try {
            lock.unlockRead();
        } catch (Throwable throwable) {
            // Failures in unlock are reported but not rethrown, so the caller continues.
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
        }
        long t2 = SystemClock.uptimeMillis();
        handler.removeCallbacksAndMessages(stackReport);
        LockMonitor.trackLock(file, "unLockRead", biz, t2 - t1);
    }

    public boolean tryLockWrite(String biz, long timeout) {
        Throwable stackReport = new Throwable();
        handler.postAtTime("VLock#tryLockWriteTimeout", () -> reportTryLockWriteTimeout(biz, stackReport), stackReport, SystemClock.uptimeMillis() + 10 * 1000);
        long t1 = SystemClock.uptimeMillis();
        boolean isSuccess = false;
        try {
            isSuccess = lock.tryLockWrite(timeout);
        } catch (Throwable throwable) {
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
        }
        long t2 = SystemClock.uptimeMillis();
        handler.removeCallbacksAndMessages(stackReport);
        // As with tryLockRead, success and failure are tracked under one type.
        LockMonitor.trackLock(file, "tryLockWriteTimeout", biz, t2 - t1);
        return isSuccess;
    }

    /**
     * Same watchdog and failure handling as lockRead; a throw is reported and then rethrown, so
     * the caller never proceeds without the write lock.
     */
    public void lockWrite(String biz) {
        Throwable stackReport = new Throwable();
        handler.postAtTime("VLock#lockWrite", () -> reportLockWriteTimeout(biz, stackReport), stackReport, SystemClock.uptimeMillis() + 10 * 1000);
        long t1 = SystemClock.uptimeMillis();
        try {
            lock.lockWrite();
        } catch (Throwable throwable) {
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
            handler.removeCallbacksAndMessages(stackReport);
            throw new RuntimeException(throwable);
        }
        long t2 = SystemClock.uptimeMillis();
        handler.removeCallbacksAndMessages(stackReport);
        LockMonitor.trackLock(file, "lockWrite", biz, t2 - t1);
    }

    public void unlockWrite(String biz) {
        Throwable stackReport = new Throwable();
        handler.postAtTime("VLock#unlockWrite", () -> reportUnlockWriteTimeout(biz, stackReport), stackReport, SystemClock.uptimeMillis() + 10 * 1000);
        long t1 = SystemClock.uptimeMillis();
        try {
            lock.unlockWrite();
        } catch (Throwable throwable) {
            // Reported and swallowed the same way as in unlockRead.
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
        }
        long t2 = SystemClock.uptimeMillis();
        handler.removeCallbacksAndMessages(stackReport);
        LockMonitor.trackLock(file, "unLockWrite", biz, t2 - t1);
    }

}
