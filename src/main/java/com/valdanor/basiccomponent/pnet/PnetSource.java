/*
 * Okio Source that carries a response body from native callbacks to a reader on another thread.
 * receive stages bytes in receiveBuffer outside the lock, then moves them into readBuffer under
 * the object monitor and wakes waiting readers; fail and close also act under that monitor. read
 * blocks in wait() until there is data, end of stream, a failure, a close, or the 10-second
 * AsyncTimeout, whose timedOut wakes the monitor so that read can throw -75004.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.core.log.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okio.AsyncTimeout;
import okio.Buffer;
import okio.Source;
import okio.Timeout;

/**
 * 透传给响应Callback里给到body数据源cap
 */
public final class PnetSource implements Source {
    private static final boolean assertionsOff = true;

    /**
     * Only receive touches this buffer, and it drains the buffer into readBuffer under the lock on
     * each call.
     */
    private final Buffer receiveBuffer = new Buffer();

    /**
     * Guarded by the object monitor; this is the only buffer that read consumes.
     */
    private final Buffer readBuffer = new Buffer();

    /**
     * True if the caller has closed this source.
     */
    boolean closed;

    /**
     * True if bytes have been exhausted from the upstream source.
     */
    boolean finished;

    /**
     * If non-null, an exception from the upstream source that future reads should throw.
     */
    PnetIOException failure;

    PnetAsyncTimeout timeout = new PnetAsyncTimeout();

    /**
     * Reads on this thread are rejected; -1 means no thread is registered.
     */
    private long readerThreadId = -1L;


    public PnetSource() {
        timeout.timeout(10l, TimeUnit.SECONDS);
        timeout.source = this;
    }

    @Override
    public void close() {
        // Readers blocked in read wake up and throw -75003.
        synchronized (this) {
            closed = true;
            readBuffer.clear();
            notifyAll();
        }
    }

    public void setReaderThreadId(long threadId) {
        this.readerThreadId = threadId;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        if (byteCount < 0) {
            throw new IllegalArgumentException("byteCount < 0: " + byteCount);
        }

        // PnetTaskManager registers the thread running a stream callback's onResponse, so reading
        // must happen on another thread.
        if (readerThreadId == Thread.currentThread().getId()) {
            throw new IllegalStateException("read action can not support in callback thread");
        }

        // Stays -1 when finished is true and readBuffer is empty, which signals end of stream. For
        // example, after receive(..., true) and all bytes are consumed, read returns -1.
        long result = -1L;
        while (true) {
            synchronized (this) {
                timeout.enter();
                try {
                    // A recorded failure wins over buffered data, so bytes still in readBuffer are
                    // not returned after fail.
                    if (failure != null) {
                        Logger.e("PNetSource", "throw ioException:%s", failure.toString());
                        throw failure;
                    }
                    if (closed) throw new PnetIOException(-75003, "stream closed");
                    if (readBuffer.size() > 0L) {
                        result = readBuffer.read(sink, Math.min(byteCount, readBuffer.size()));
                        break;
                    }
                    if (finished) {
                        break;
                    }
                    waitForData();
                } finally {
                    // finally also runs after a break, so a successful read still throws -75004 if
                    // timeout.exit() is true.
                    if (timeout.exit()) {
                        Logger.e("PNetSource", "finally:timeout");
                        throw new PnetIOException(-75004, "PnetSource read timeout");
                    }
                }
            }
        }
        return result;
    }

    /**
     * The caller must hold this object's monitor, as read does. An interrupt restores the flag and
     * surfaces as InterruptedIOException.
     */
    void waitForData() throws InterruptedIOException {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    void fail(PnetIOException exception) {
        synchronized (this) {
            failure = exception;
            notifyAll();
        }
    }

    void receive(byte[] receivedData, long byteCount, boolean finished) throws IOException {
        if (!assertionsOff && Thread.holdsLock(this)) throw new AssertionError();
        try {
            // Data is skipped when null or when byteCount is 0, but the finished flag is still
            // applied.
            if (receivedData != null && byteCount != 0) {
                receiveBuffer.write(receivedData);
            }

            synchronized (this) {
                // Once a call has passed finished=true, any later call throws. PnetTaskManager
                // turns that into fail with -75001 or -75002.
                if (this.finished) {
                    throw new IOException("has finished not allow fill data!");
                }
                this.finished = finished;
                // After close, arriving data is discarded.
                if (closed) {
                    receiveBuffer.clear();
                } else {
                    boolean swap = readBuffer.size() == 0L;
                    readBuffer.writeAll(receiveBuffer);
                    // Readers wait only after readBuffer.size() returned 0, so a wake-up is needed
                    // only if it was 0 before writeAll, or if the stream ends.
                    if (swap || finished) {
                        notifyAll();
                    }
                }
            }
        } catch (IOException e) {
            Logger.e("PNetSource", "receive e:" + e.getMessage());
            throw e;
        }
    }

    @Override
    public Timeout timeout() {
        return timeout;
    }

    public static class PnetAsyncTimeout extends AsyncTimeout {
        private PnetSource source;

        /**
         * Only wakes readers; read's finally block then sees exit() return true and throws.
         */
        @Override
        protected void timedOut() {
            Logger.e("PNetSource", "PNetAsyncTimeout read Timeout");
            PnetSource target = source;
            if (target != null) {
                synchronized (target) {
                    target.notifyAll();
                }
            }
        }
    }

}
