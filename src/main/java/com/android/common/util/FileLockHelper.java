package com.android.common.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import meco.logger.MLog;

/**
 * Holds an exclusive lock on the file for the life of this object; close releases it.
 */
public class FileLockHelper implements Closeable {
    private final FileLock lock;
    private final FileOutputStream outputStream;

    private FileLockHelper(final File file) throws IOException {
        // Opening for output creates the file or truncates it, so the locked file holds no
        // content.
        outputStream = new FileOutputStream(file);
        FileLock resultLock = null;
        int lockTryCount = 0;
        Exception ex = null;
        while (lockTryCount < 3) {
            lockTryCount++;
            try {
                // Blocks until the lock is granted. Within one process a second lock on the same
                // file throws OverlappingFileLockException, which counts as a failed try. After
                // three tries, the last exception becomes the IOException's cause.
                FileLock lockRef = outputStream.getChannel().lock();

                if (lockRef != null) {
                    resultLock = lockRef;
                    break;
                }
                Thread.sleep(10);
            } catch (Exception e) {
                ex = e;
                MLog.e("Meco.FileLockHelper", "getInfoLock Thread failed time:" + 10);
            }
        }

        if (resultLock != null) {
            lock = resultLock;
        } else {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            throw new IOException("ShareFileLockHelper:FileLockHelper lock file failed: " + file.getAbsolutePath(), ex);
        }

    }

    /**
     * Opens a file and obtains a lock that can be closed later. This is a <i>blocking</i> call.
     *
     * @param file The file to lock and open.
     * @return a FileLockHelper
     * @throws IOException if the file can not be opened or locked
     */
    public static FileLockHelper open(final File file) throws IOException {
        return new FileLockHelper(file);
    }


    @Override
    public void close() throws IOException {
        // The lock is released first, and finally closes the stream even if release throws.
        try {
            if (lock != null) {
                lock.release();
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
}
