/*
 * Implements a reentrant read/write lock over a whole file using java.nio OS file locks, so
 * separate processes exclude each other. Counters record how many read and write acquisitions this
 * instance holds. Only the step from nothing held to something held touches the OS lock, and the
 * OS lock is freed only when the counts reach zero. While a write is held, reads just count. A
 * write taken over existing reads swaps the shared lock for an exclusive one, and the last write
 * release swaps it back. The timed calls poll the one-shot try methods every 200 ms.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.os.SystemClock;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class ReentrantFileLock implements RWLock {
    private static final String MODULE_NAME = "Vita.ReentrantFileLock";

    private final File file;
    /**
     * Acquisitions held through this instance, counted across all threads rather than per thread;
     * every change happens inside a synchronized method.
     */
    private volatile int readCount = 0;
    private volatile int writeCount = 0;
    /**
     * Handles of the current OS locks; each keeps its channel open until the matching release
     * closes it.
     */
    private FileLock readLock;
    private FileLock writeLock;

    public ReentrantFileLock(File file) {
        this.file = file;
        // A missing lock file is created here; a creation failure is only logged.
        if (!NullSafeOps.safeFileExists(file)) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Logger.e(MODULE_NAME, "ReentrantFileLock", e);
            }
        }
    }

    private void doLockRead() {
        FileChannel readChannel = null;
        try {
            // A shared lock needs a channel opened for reading, and the range 0..Long.MAX_VALUE
            // covers the whole file however it grows. lock blocks while another process holds a
            // conflicting lock, but an overlapping lock already held in this JVM throws instead.
            readChannel = new FileInputStream(file).getChannel();
            readLock = readChannel.lock(0, Long.MAX_VALUE, true); // 读锁,共享
        } catch (Throwable t) {
            Logger.e(MODULE_NAME, "doLockRead", t);
            IoUtils.closeQuietly(readChannel);
            // Any failure closes the new channel and is rethrown unchecked, leaving readLock and
            // the counters untouched.
            throw new RuntimeException(t);
        }
    }

    private boolean doTryLockRead() {
        FileChannel readChannel = null;
        try {
            readChannel = new FileInputStream(file).getChannel();
            // tryLock returns null at once when another process holds a conflicting lock; the
            // channel is then closed and false returned.
            FileLock fileLock = readChannel.tryLock(0, Long.MAX_VALUE, true); // 读锁,共享
            if (fileLock != null && fileLock.isValid()) {
                readLock = fileLock;
                return true;
            }
            IoUtils.closeQuietly(readChannel);
        } catch (Exception t) {
            Logger.e(MODULE_NAME, "doTryLockRead", t);
            IoUtils.closeQuietly(readChannel);
        }
        return false;
    }

    private void doUnlockRead() {
        try {
            // Release is skipped for a missing or already invalid lock, so a repeated call does
            // nothing; the field keeps the stale handle.
            if (readLock != null && readLock.isValid()) {
                readLock.release();
                IoUtils.closeQuietly(readLock.channel());
            }
        } catch (Exception e) {
            Logger.e(MODULE_NAME, "doUnlockRead", e);
            IoUtils.closeQuietly(readLock.channel());
        }
    }

    private void doLockWrite() {
        FileChannel writeChannel = null;
        try {
            // An exclusive lock needs a writable channel, and FileOutputStream without append
            // empties the file on opening; lock() with no arguments covers the whole file.
            writeChannel = new FileOutputStream(file).getChannel();
            writeLock = writeChannel.lock(); // 写锁,排它
        } catch (Exception t) {
            Logger.e(MODULE_NAME, "doLockWrite", t);
            IoUtils.closeQuietly(writeChannel);
            throw new RuntimeException(t);
        }
    }

    private boolean doTryLockWrite() {
        FileChannel writeChannel = null;
        try {
            writeChannel = new FileOutputStream(file).getChannel();
            FileLock fileLock = writeChannel.tryLock(); // 写锁,排它
            if (fileLock != null && fileLock.isValid()) {
                writeLock = fileLock;
                return true;
            }
            IoUtils.closeQuietly(writeChannel);
        } catch (Exception t) {
            Logger.e(MODULE_NAME, "doTryLockWrite", t);
            IoUtils.closeQuietly(writeChannel);
        }
        return false;
    }

    private void doUnlockWrite() {
        try {
            if (writeLock != null && writeLock.isValid()) {
                writeLock.release();
                IoUtils.closeQuietly(writeLock.channel());
            }
        } catch (Exception e) {
            IoUtils.closeQuietly(writeLock.channel());
            Logger.e(MODULE_NAME, "doUnlockWrite", e);
        }
    }

    /**
     * Gives "true" or "false" for the log lines, telling whether the OS read lock is live.
     */
    private String readLockStatus() {
        return String.valueOf(readLock != null && readLock.isValid());
    }

    private String writeLockStatus() {
        return String.valueOf(writeLock != null && writeLock.isValid());
    }

    /**
     * Only the first acquisition with nothing held takes the OS shared lock. With a read or write
     * already held, the count alone is enough because the held lock already covers reads. The OS
     * call blocks inside the monitor, so other callers on this instance wait meanwhile, and if it
     * throws, readCount stays unchanged.
     */
    @Override
    public synchronized void lockRead() {
        if (readCount == 0 && writeCount == 0) {
            Logger.v(MODULE_NAME, "lockRead before => read lock count: %d(%s), write lock count: %d(%s), do lock read",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            doLockRead();
            readCount++;
            Logger.v(MODULE_NAME, "lockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        } else {
            Logger.v(MODULE_NAME, "lockRead before => read lock count: %d(%s), write lock count: %d(%s), do read counter++",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            readCount++;
            Logger.v(MODULE_NAME, "lockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        }
    }

    /**
     * Polls tryLockReadOnce with a 200 ms sleep between attempts until timeout milliseconds have
     * passed. A timeout of 500 gives attempts near 0, 200 and 400 ms, then false at about 600. A
     * timeout at or below zero makes no attempt, and an interrupted sleep ends the loop with
     * false.
     */
    @Override
    public boolean tryLockRead(long timeout) {
        long start = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() - start < timeout) {
            if (tryLockReadOnce()) {
                return true;
            }
            try {
                Thread.sleep(200L);
            } catch (Throwable ignore) {
                break;
            }
        }
        return false;
    }

    @Override
    public synchronized void unlockRead() {
        // An unlock with nothing counted is ignored.
        if (readCount == 0) { // 没有读锁
            Logger.v(MODULE_NAME, "unlockRead before => read lock count: %d(%s), write lock count: %d(%s), do nothing",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            Logger.v(MODULE_NAME, "unlockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        } else if (readCount == 1 && writeCount == 0) { // 最后一个读锁
            Logger.v(MODULE_NAME, "unlockRead before => read lock count: %d(%s), write lock count: %d(%s), do unlock read",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            doUnlockRead();
            readCount--;
            Logger.v(MODULE_NAME, "unlockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        } else { // 有多个读锁 或者 有写锁
            Logger.v(MODULE_NAME, "unlockRead before => read lock count: %d(%s), write lock count: %d(%s), do read counter--",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            // Other reads remain, or a write is held and keeps the file locked exclusively, so
            // only the count drops.
            readCount--;
            Logger.v(MODULE_NAME, "unlockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        }
    }

    @Override
    public synchronized void lockWrite() {
        if (readCount == 0 && writeCount == 0) { // 没有读锁 并且 没有写锁
            Logger.v(MODULE_NAME, "lockWrite before => read lock count: %d(%s), write lock count: %d(%s), do lock write",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            doLockWrite();
            writeCount++;
            Logger.v(MODULE_NAME, "lockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        } else if (readCount > 0 && writeCount == 0) {     // 有读锁 没写锁
            Logger.v(MODULE_NAME, "lockWrite before => read lock count: %d(%s), write lock count: %d(%s), do unlock read() and lock write()",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            doUnlockRead();
            doLockWrite();
            writeCount++;
            Logger.v(MODULE_NAME, "lockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        } else { // 有写锁
            Logger.v(MODULE_NAME, "lockWrite before => read lock count: %d(%s), write lock count: %d(%s), do write counter++",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            // Any state with a write held lands here and only counts, since the exclusive lock
            // already covers it.
            writeCount++;
            Logger.v(MODULE_NAME, "lockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        }
    }

    /**
     * Same 200 ms polling as tryLockRead, over tryLockWriteOnce.
     */
    @Override
    public boolean tryLockWrite(long timeout) {
        long start = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() - start < timeout) {
            if (tryLockWriteOnce()) {
                return true;
            }
            try {
                Thread.sleep(200L);
            } catch (Throwable ignore) {
                break;
            }
        }
        return false;
    }

    @Override
    public synchronized void unlockWrite() {
        if (writeCount == 0) { // 没有写锁
            Logger.v(MODULE_NAME, "unlockWrite before => read lock count: %d(%s), write lock count: %d(%s), do nothing",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            Logger.v(MODULE_NAME, "unlockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        } else if (writeCount > 1) { // 多个写锁
            Logger.v(MODULE_NAME, "unlockWrite before => read lock count: %d(%s), write lock count: %d(%s), do write counter--",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            writeCount--;
            Logger.v(MODULE_NAME, "unlockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        } else if (readCount > 0 && writeCount == 1) { // 有读锁 最后一个写锁
            Logger.v(MODULE_NAME, "unlockWrite before => read lock count: %d(%s), write lock count: %d(%s), do lock read()",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            doUnlockWrite();
            writeCount--;
            doLockRead();
            Logger.v(MODULE_NAME, "unlockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        } else { // 最后一个写锁 没有读锁
            // Last write with no reads: the OS lock is freed and nothing stays held.
            Logger.v(MODULE_NAME, "unlockWrite before => read lock count: %d(%s), write lock count: %d(%s), do unlock write",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            doUnlockWrite();
            writeCount--;
            Logger.v(MODULE_NAME, "unlockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
        }
    }

    /**
     * Single non-blocking attempt. With nothing held, it asks the OS without waiting and counts
     * only on success. With a read or write held, it just counts and succeeds.
     */
    public synchronized boolean tryLockReadOnce() {
        if (readCount == 0 && writeCount == 0) { // 没有读锁 并且 没有写锁
            Logger.v(MODULE_NAME, "tryLockRead before => read lock count: %d(%s), write lock count: %d(%s), do lock read",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            if (doTryLockRead()) { // 对读锁进行上锁
                readCount++;
                Logger.v(MODULE_NAME, "tryLockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
                return true;
            } else { // 上锁失败
                Logger.v(MODULE_NAME, "tryLockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
                return false;
            }
        } else { // 有读锁 或者 有写锁
            Logger.v(MODULE_NAME, "tryLockRead before => read lock count: %d(%s), write lock count: %d(%s), do read counter++",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            readCount++;
            Logger.v(MODULE_NAME, "tryLockRead after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
            return true;
        }
    }

    /**
     * Single non-blocking write attempt: nested writes count and succeed, and a fresh write asks
     * the OS without waiting.
     */
    public synchronized boolean tryLockWriteOnce() {
        if (readCount == 0 && writeCount == 0) { // 没有读锁 并且 没有写锁
            Logger.v(MODULE_NAME, "tryLockWrite before => read lock count: %d(%s), write lock count: %d(%s), do lock write",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            if (doTryLockWrite()){
                writeCount++;
                Logger.v(MODULE_NAME, "tryLockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
                return true;
            } else {
                Logger.v(MODULE_NAME, "tryLockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
                return false;
            }
        } else if (readCount > 0 && writeCount == 0) { // 有读锁
            Logger.v(MODULE_NAME, "tryLockWrite before => read lock count: %d(%s), write lock count: %d(%s), do unlock read() and lock write()",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            return false;
        } else { // 有写锁
            Logger.v(MODULE_NAME, "tryLockWrite before => read lock count: %d(%s), write lock count: %d(%s), do write counter++",
                    readCount, readLockStatus(), writeCount, writeLockStatus());
            writeCount++;
            Logger.v(MODULE_NAME, "tryLockWrite after => read lock count: %d(%s), write lock count: %d(%s)", readCount, readLockStatus(), writeCount, writeLockStatus());
            return true;
        }
    }
}
