/*
 * Holds an exclusive lock on a file through the channel of a FileOutputStream, and releases it on
 * close. Opening the stream creates or truncates the file, so the lock file carries no content.
 * acquire blocks in FileChannel.lock, with up to three tries. Because the class is Closeable, it
 * fits try-with-resources.
 */
package com.android.efix.load;

import com.android.efix.EfixLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

public class EfixFileLock implements Closeable {


    private final FileOutputStream outputStream;
    private final FileLock lock;

    private EfixFileLock(File file) throws IOException {
        outputStream = new FileOutputStream(file);
        FileLock l = null;

        // 重试三次
        Exception ex = null;
        int time = 0;
        // A thrown exception and a null result both move on to the next try. The 10 ms sleep runs
        // only after a null result, and ex keeps only the most recent exception.
        while (time < 3) {
            ++time;
            try {
                l = outputStream.getChannel().lock();
                if (l != null) {
                    break;
                }
                // 这里等 10ms 吧
                Thread.sleep(10);
            } catch (Exception e) {
                ex = e;
                EfixLogger.error("EfixFileLockHelper", "getInfoLock Thread failed time:10");
            }
        }

        if (l == null) {
            // If all three attempts fail, the last exception is attached as the cause; the output
            // stream is closed in this path.
            try {
                outputStream.close();
            } catch (IOException ignore) {
                // ignore
            }
            throw new IOException("EfixFileLockHelper lock file failed: " + file.getAbsolutePath(), ex);
        }
        lock = l;
    }


    public static EfixFileLock acquire(File file) throws IOException {
        return new EfixFileLock(file);
    }

    @Override
    public void close() throws IOException {
        // A failure to release is swallowed so that finally still closes the stream, and closing
        // the stream also closes its channel.
        try {
            lock.release();
        } catch (Exception ignore) {
            // ignore
        } finally {
            outputStream.close();
        }
    }
}
