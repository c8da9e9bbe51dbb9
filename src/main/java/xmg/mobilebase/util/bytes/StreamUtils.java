/*
 * Stream helpers for copying until end of stream, skipping with a read fallback, reading up to a
 * length, and writing bytes to a file. copy and skip return the byte counts they actually moved.
 * The copy and read methods leave the passed streams open.
 */
package xmg.mobilebase.util.bytes;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    /**
     * Shared by all calls and threads; skip only discards what lands here, so concurrent
     * overwrites cannot change any result.
     */
    private static final byte[] skipBuffer = new byte[4096];

    public static long copy(InputStream in, OutputStream out) throws IOException {
        return copy(in, out, 8024);
    }

    /**
     * Writes each chunk as it arrives until read returns -1. The running total is a long, so
     * copies past 2 GiB are counted correctly.
     */
    public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        if (bufferSize < 1) {
            throw new IllegalArgumentException("buffersize must be bigger than 0");
        } else {
            int read = 0;
            long total = 0L;
            byte[] buffer = new byte[bufferSize];

            while(true) {
                read = in.read(buffer);
                if (-1 == read) {
                    return total;
                }

                out.write(buffer, 0, read);
                total += (long)read;
            }
        }
    }

    // Skips via InputStream.skip first, then falls back to reading and discarding.
    public static long skip(InputStream stream, long skipSize) throws IOException {
        long size;
        long skipped;
        // Stops at the first skip that moves 0 bytes, since skip may return 0 before end of
        // stream; the remainder is consumed by reading.
        for(size = skipSize; size > 0L; size -= skipped) {
            skipped = stream.skip(size);
            if (skipped == 0L) {
                break;
            }
        }

        int read;
        while(size > 0L) {
            // Example: with 10000 bytes left after skip gives up, this reads 4096, 4096 and 1808.
            // End of stream stops the loop early, and the return then reports only what was
            // skipped.
            read = readFully(stream, skipBuffer, 0, (int)Math.min(size, (long)skipBuffer.length));
            if (read < 1) {
                break;
            }

            size -= (long)read;
        }

        return skipSize - size;
    }

    public static int read(InputStream in, byte[] buffer) throws IOException {
        return readFully(in, buffer, 0, buffer.length);
    }

    public static int readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        // Loops until length bytes have arrived or read returns -1, so a shorter count means end
        // of stream.
        if (length >= 0 && offset >= 0 && length + offset <= buffer.length) {
            int bytes;
            int read;
            for(bytes = 0; bytes != length; bytes += read) {
                read = in.read(buffer, offset + bytes, length - bytes);
                if (read == -1) {
                    break;
                }
            }

            return bytes;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Writes bytes to file, creating its parent folders; an existing file is replaced.
     */
    public static void writeToFile(byte[] bytes, java.io.File file) throws IOException {
        java.io.File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            closeQuietly(out);
        }
    }
}
