/*
 * Serializes work across processes with a java.nio file lock on a named file in the app's
 * basic-support files directory. A caller creates the helper with a file name and takes the lock
 * with createProcessLock (blocking) or createProcessLockNotWait (non-blocking). It can check the
 * result with isLocked and finally calls releaseLock, which releases the lock and closes the
 * channel. The channel and lock fields carry state between these calls, so each helper instance
 * should be used for a single lock/release cycle.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.storage.StorageScope;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileLockHelper {

    private  final String fileName;
    /**
     * Stays open while the lock is held, because closing the channel also ends any lock on it. It
     * is closed only on failure or in releaseLock.
     */
    private FileChannel fileChannel = null;
    private FileLock fileLock = null;

    public FileLockHelper(String path) {
        this.fileName = path;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public void createProcessLock() {
        File files = Storage.getFilesDir(PddActivityThread.getApplication(), StorageScope.BASIC_SUPPORT);

        try {
            // Opened in append mode so existing file content is never truncated; the file serves
            // only as the lock target.
            fileChannel = new FileOutputStream(new File(files, fileName), true).getChannel();
            // lock() blocks until no other process holds a lock on the file. On any failure the
            // error is logged and reported with the CreateProcessLockFail code, and the channel is
            // closed. fileLock is not set by this call, so isLocked stays false for it.
            fileLock = fileChannel.lock();
        } catch (Exception e) {
            Logger.e("PinRC.FileLockHelper", "createProcessLock exception: ", e);
            ErrorReporter.reportCode(FailureType.CreateProcessLockFail.code, NullSafeOps.safeExceptionMessage(e));
            closeQuietly(fileChannel);
        }
    }

    public void createProcessLockNotWait() {
        File files = Storage.getFilesDir(PddActivityThread.getApplication(), StorageScope.BASIC_SUPPORT);

        try {
            fileChannel = new FileOutputStream(new File(files, fileName), true).getChannel();
            // tryLock() returns null instead of waiting when another process already holds the
            // lock. That case is only logged, not reported, and isLocked then returns false.
            fileLock = fileChannel.tryLock();
            if (fileLock == null || !fileLock.isValid()) {
                Logger.e("PinRC.FileLockHelper", "createProcessLockNotWait file has locked: " + fileName);
            }
        } catch (Exception e) {
            Logger.e("PinRC.FileLockHelper", "createProcessLockNotWait exception: ", e);
            closeQuietly(fileChannel);
        }
    }

    /**
     * Returns false only if release() throws. The channel is closed in every case, including when
     * no lock was ever taken.
     */
    public boolean releaseLock() {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
        } catch (Exception e) {
            Logger.e("PinRC.FileLockHelper","release lock failed", e);
            return false;
        } finally {
            closeQuietly(fileChannel);
        }

        return true;
    }

    public boolean isLocked(){
        // True only while a lock has been obtained and has neither been released nor lost through
        // closing its channel.
        return fileLock != null && fileLock.isValid();
    }
}
