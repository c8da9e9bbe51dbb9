/*
 * Implements a reentrant-for-writers read/write lock on two binary semaphores. readMutex guards
 * readCount, so the first reader takes writeMutex for the whole reader group and the last reader
 * gives it back, while a writer holds writeMutex alone. Readers arriving while the group holds
 * writeMutex pass straight through, so a waiting writer proceeds only once readCount drops to
 * zero. The blocking methods clear the interrupt flag on entry, wait again uninterruptibly if
 * interrupted, and restore the flag, so they always return holding the lock.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.os.SystemClock;
import android.util.Log;

import com.valdanor.core.log.Logger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ReadWriteLockBySemaphore implements ReadWriteLock {

    private static final String TAG = "Vita.RWLockSemaphore";

    /**
     * Thread that owns the write lock, or null when none does; compared with the caller to allow
     * reentry.
     */
    private final AtomicReference<Thread> writeThread = new AtomicReference<>();

    /**
     * Makes each reader's count change and its writeMutex step one unit with respect to other
     * readers.
     */
    private final Semaphore readMutex = new Semaphore(1);

    private final AtomicInteger readCount = new AtomicInteger(0);

    /**
     * Held either by the whole group of readers or by one writer.
     */
    private final Semaphore writeMutex = new Semaphore(1);

    /**
     * Reentry depth of the owning writer; the semaphore is released only when it falls back to
     * zero.
     */
    private final AtomicInteger writeCount = new AtomicInteger(0);

    @Override
    public void lockRead() {
        // Clearing the flag first keeps acquire() from throwing at once; the saved state is
        // restored after the lock is held.
        boolean isInterrupted = Thread.interrupted();
        try {
            readMutex.acquire();
        } catch (InterruptedException e) {
            Logger.error(TAG, "lockRead InterruptedException", e);
            // After an interruption, wait uninterruptibly so the method still ends holding the
            // lock.
            readMutex.acquireUninterruptibly();
            isInterrupted = true;
        }
        // Only the reader that moves the count from 0 to 1 takes writeMutex. It keeps readMutex
        // while it waits, so later readers queue behind it rather than skipping ahead of a writer.
        if (readCount.incrementAndGet() == 1) {
            try {
                // 新增读锁时，锁定写资源
                writeMutex.acquire();
            } catch (InterruptedException e) {
                Logger.error(TAG, "lockRead InterruptedException", e);
                writeMutex.acquireUninterruptibly();
                isInterrupted = true;
            }
        }
        readMutex.release();
        if (isInterrupted) {
            Thread.currentThread().interrupt();
        }
        Logger.debug(TAG, "readLock");
    }

    @Override
    public boolean tryLockRead() {
        if (!readMutex.tryAcquire()) {
            return false;
        }
        if (readCount.incrementAndGet() == 1) {
            if (!writeMutex.tryAcquire()) {
                // Undo the increment so a failed attempt leaves the count as it was.
                readCount.decrementAndGet();
                readMutex.release();
                return false;
            }
        }
        readMutex.release();
        return true;
    }

    @Override
    public boolean tryLockRead(long timeoutMills) {
        boolean isInterrupted = Thread.interrupted();
        long oldTime = SystemClock.uptimeMillis();
        try {
            if (!readMutex.tryAcquire(timeoutMills, TimeUnit.MILLISECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            Logger.error(TAG, "tryLockRead InterruptedException", e);
            return false;
        } finally {
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        if (readCount.incrementAndGet() == 1) {
            // 此时剩余的timeoutMills
            timeoutMills -= (SystemClock.uptimeMillis() - oldTime);
            // The flag was restored in the finally above, so clear it again before the second
            // timed wait.
            isInterrupted = Thread.interrupted();
            try {
                // 锁定写资源，时间为剩余的timeoutMills
                if (!writeMutex.tryAcquire(timeoutMills, TimeUnit.MILLISECONDS)) {
                    // Roll back the count and release readMutex so other readers are not blocked
                    // by the failed attempt.
                    readCount.decrementAndGet();
                    readMutex.release();
                    return false;
                }
            } catch (InterruptedException e) {
                Logger.error(TAG, "tryLockRead InterruptedException", e);
                readCount.decrementAndGet();
                readMutex.release();
                return false;
            } finally {
                if (isInterrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        readMutex.release();
        return true;
    }

    @Override
    public void unlockRead() {
        // With no readers counted, return without touching writeMutex, so a surplus unlock cannot
        // release the writer semaphore.
        if (readCount.get() == 0) {
            Log.w(TAG, "has no read lock");
            return;
        }
        boolean isInterrupted = Thread.interrupted();
        try {
            readMutex.acquire();
        } catch (InterruptedException e) {
            Logger.error(TAG, "unlockRead InterruptedException", e);
            readMutex.acquireUninterruptibly();
            isInterrupted = true;
        } finally {
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // The last reader out hands writeMutex back, letting a waiting writer in.
        if (readCount.decrementAndGet() == 0) {
            writeMutex.release();
        }
        readMutex.release();
        Logger.debug(TAG, "readUnlock");
    }

    @Override
    public boolean tryLockWrite() {
        // Reentry: the owner only bumps writeCount. Two lock calls give a count of 2, and two
        // unlockWrite calls are needed to free it.
        if (writeThread.get() == Thread.currentThread()) {
            Logger.debug(TAG, "current thread lock count:%d", writeCount.incrementAndGet());
            return true;
        }
        if (writeMutex.tryAcquire()) {
            writeThread.set(Thread.currentThread());
            writeCount.incrementAndGet();
            Logger.debug(TAG, "tryLockWrite true");
            return true;
        }
        Logger.debug(TAG, "tryLockWrite false");
        return false;
    }

    @Override
    public boolean tryLockWrite(long timeoutMills) {
        boolean success = false;
        boolean isInterrupted = Thread.interrupted();
        try {
            if (writeThread.get() == Thread.currentThread()) {
                Logger.debug(TAG, "current thread lock count:%d", writeCount.incrementAndGet());
                success = true;
            } else {
                success = writeMutex.tryAcquire(timeoutMills, TimeUnit.MILLISECONDS);
                if (success) {
                    writeThread.set(Thread.currentThread());
                    writeCount.incrementAndGet();
                    Logger.debug(TAG, "tryLockWrite true");
                } else {
                    Logger.debug(TAG, "tryLockWrite false");
                }
            }
        } catch (InterruptedException e) {
            // An interruption during the timed wait leaves success false, so the caller sees a
            // failed attempt.
            Logger.error(TAG, "tryLockWrite InterruptedException", e);
        } finally {
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        return success;
    }

    @Override
    public void lockWrite() {
        boolean isInterrupted = Thread.interrupted();
        try {
            if (writeThread.get() == Thread.currentThread()) {
                Logger.debug(TAG, "current thread lock count:%d", writeCount.incrementAndGet());
                return;
            } else {
                writeMutex.acquire();
                writeThread.set(Thread.currentThread());
                writeCount.incrementAndGet();
            }
        } catch (InterruptedException e) {
            Logger.error(TAG, "lockWrite InterruptedException", e);
            writeMutex.acquireUninterruptibly();
            writeThread.set(Thread.currentThread());
            writeCount.incrementAndGet();
            isInterrupted = true;
        } finally {
            if (isInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        Logger.debug(TAG, "writeLock");
    }

    @Override
    public void unlockWrite() {
        if (writeCount.get() == 0) {
            Log.w(TAG, "has no write lock");
            return;
        }
        // Clear the owner before releasing, so a thread that acquires the freed semaphore cannot
        // have its ownership overwritten with null.
        if (writeCount.decrementAndGet() == 0) {
            writeThread.set(null);
            writeMutex.release();
            Logger.debug(TAG, "writeUnlock");
        }
        Logger.debug(TAG, "current write count:%d", writeCount.get());
    }

}
