/*
 * Implements an in-process read/write lock with two binary semaphores. readSemaphore serializes
 * updates to the reader count. The first reader acquires writeSemaphore for the whole group of
 * readers and the last one releases it, while a writer holds writeSemaphore itself, so readers and
 * writers exclude each other. Writes are reentrant per thread through the owner field and a hold
 * count, while reads are counted without regard to thread. Interrupts never abort lockRead or
 * lockWrite, and methods that clear the interrupt flag on entry set it again before returning.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SemaphoreRWLock implements RWLock {

    private static final String MODULE_NAME = "Vita.RWLockSemaphore";

    /**
     * Thread that holds the write lock, or null; compared with the caller so the owner can nest
     * writes without touching the semaphore.
     */
    private final AtomicReference<Thread> ownerThread = new AtomicReference<>();

    //读写锁
    private final Semaphore readSemaphore = new Semaphore(1);
    //读锁的个数
    private final AtomicInteger readCount = new AtomicInteger(0);
    //写锁
    private final Semaphore writeSemaphore = new Semaphore(1);
    //同一个线程的写锁个数
    private final AtomicInteger writeCount = new AtomicInteger(0);

    /**
     * The first reader takes writeSemaphore while still holding readSemaphore, so later readers
     * queue on readSemaphore until it is obtained. Once it is held, readers pass through after
     * only a brief hold of readSemaphore.
     */
    @Override
    public void lockRead() {
        // The interrupt flag is cleared here and restored at the end, so an earlier interrupt does
        // not make acquire throw; an interrupt arriving during the wait is logged, the wait goes
        // on uninterruptibly and the interrupt flag is restored at the end.
        boolean interrupted = Thread.interrupted();
        try {
            //申请读锁
            readSemaphore.acquire();
        } catch (InterruptedException e) {
            Logger.e(MODULE_NAME, "lockRead InterruptedException", e);
            readSemaphore.acquireUninterruptibly();
            interrupted = true;
        }
        //如果为第一个申请读锁，那么申请写锁
        if (readCount.incrementAndGet() == 1) {
            try {
                writeSemaphore.acquire();
            } catch (InterruptedException e) {
                Logger.e(MODULE_NAME, "lockRead InterruptedException", e);
                writeSemaphore.acquireUninterruptibly();
                interrupted = true;
            }
        }
        //释放读锁
        readSemaphore.release();
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        Logger.v(MODULE_NAME, "readLock");
    }

    @Override
    public void unlockRead() {
        // An unlock with no readers counted is only logged and ignored.
        if (readCount.get() == 0) {
            // for debug
            Logger.w(MODULE_NAME, "has no read lock");
            return;
        }
        boolean interrupted = Thread.interrupted();
        try {
            //申请读锁
            readSemaphore.acquire();
        } catch (InterruptedException e) {
            Logger.e(MODULE_NAME, "unlockRead InterruptedException", e);
            readSemaphore.acquireUninterruptibly();
            interrupted = true;
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        //如果为最后一个释放读锁，那么释放写锁
        if (readCount.decrementAndGet() == 0) {
            // The last reader out hands writeSemaphore back, letting a waiting writer or a new
            // first reader in; any thread may do this, since semaphores have no owner.
            writeSemaphore.release();
        }
        //释放读锁
        readSemaphore.release();
        Logger.v(MODULE_NAME, "readUnlock");
    }

    @Override
    public void lockWrite() {
        boolean interrupted = Thread.interrupted();
        try {
            // The owner nests by counting only. Any other thread waits for writeSemaphore,
            // including a thread that holds only reads, since readers hold writeSemaphore.
            if (ownerThread.get() != Thread.currentThread()) {
                //申请写锁
                writeSemaphore.acquire();
                //set当前线程为持有写锁的线程
                ownerThread.set(Thread.currentThread());
                writeCount.incrementAndGet();
            } else {
                // for debug
                Logger.v(MODULE_NAME, "current thread lock count:%d", writeCount.incrementAndGet());
                return;
            }
        } catch (InterruptedException e) {
            Logger.e(MODULE_NAME, "lockWrite InterruptedException", e);
            // After an interrupt the wait resumes uninterruptibly, and ownership is recorded just
            // as on the normal path.
            writeSemaphore.acquireUninterruptibly();
            ownerThread.set(Thread.currentThread());
            writeCount.incrementAndGet();
            interrupted = true;
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        Logger.v(MODULE_NAME, "writeLock");
    }

    @Override
    public boolean tryLockWrite(long timeout) {
        boolean interrupted = Thread.interrupted();
        try {
            // Same owner nesting as lockWrite, succeeding at once without waiting.
            if (ownerThread.get() == Thread.currentThread()) {
                // for debug
                Logger.v(MODULE_NAME, "current thread lock count:%d", writeCount.incrementAndGet());
                return true;
            }
            //申请写锁
            if (writeSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                //set当前线程为持有写锁的线程
                ownerThread.set(Thread.currentThread());
                writeCount.incrementAndGet();
                Logger.v(MODULE_NAME, "tryLockWrite true");
                return true;
            } else {
                Logger.v(MODULE_NAME, "tryLockWrite false");
                return false;
            }
        } catch (InterruptedException e) {
            // An interrupt during the timed wait gives false; only an interrupt present at entry
            // is set again.
            Logger.e(MODULE_NAME, "tryLockWrite InterruptedException", e);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    @Override
    public void unlockWrite() {
        if (writeCount.get() == 0) {
            // for debug
            Logger.w(MODULE_NAME, "has no write lock");
            return;
        }
        // The final release clears the owner before releasing the semaphore, so the next writer's
        // own owner assignment cannot be overwritten.
        if (writeCount.decrementAndGet() == 0) {
            ownerThread.set(null);
            writeSemaphore.release();
            Logger.v(MODULE_NAME, "writeUnlock");
        }
        // for debug
        Logger.v(MODULE_NAME, "current write count:%d", writeCount.get());
    }

    @Override
    public boolean tryLockRead(long timeout) {
        boolean interrupted = Thread.interrupted();
        boolean readLocked = false;
        long start = SystemClock.uptimeMillis();
        try {
            // A timeout at or below zero makes tryAcquire return at once without waiting.
            readLocked = readSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.e(MODULE_NAME, "tryLockRead InterruptedException", e);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        if (!readLocked) {
            return false;
        }
        // Later readers only count, since the write lock is already held for the group.
        if (readCount.incrementAndGet() != 1) {
            //除了第一个线程外都不需要等待和释放写锁
            readSemaphore.release();
            return true;
        }
        //计算剩余的时间还有多少
        timeout -= SystemClock.uptimeMillis() - start;
        // The budget shrinks by the time spent on readSemaphore: 1000 ms with 250 ms waited leaves
        // 750 for writeSemaphore.
        interrupted = Thread.interrupted();
        try {
            //尝试申请写锁
            if (writeSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                readSemaphore.release();
                return true;
            }
        } catch (InterruptedException e) {
            Logger.e(MODULE_NAME, "tryLockRead InterruptedException", e);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // Failure or interrupt undoes the count, so a later reader is again treated as first.
        readCount.decrementAndGet();
        readSemaphore.release();
        return false;
    }
}
