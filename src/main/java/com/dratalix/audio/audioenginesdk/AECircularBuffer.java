package com.dratalix.audio.audioenginesdk;

/**
 * A byte ring buffer of fixed capacity between the audio producers and the track player. Writes
 * and reads are whole: a write that does not fit writes nothing and returns 0, a read of more than
 * is held reads nothing and returns false.
 */
public class AECircularBuffer {
    private final byte[] buffer;
    private int readPos = 0;
    private int usedSize = 0;

    public AECircularBuffer(int capacity) {
        buffer = new byte[Math.max(capacity, 0)];
    }

    public synchronized int Write(byte[] data, int len) {
        if (data == null || len <= 0 || len > data.length || len > buffer.length - usedSize) {
            return 0;
        }
        int writePos = (readPos + usedSize) % buffer.length;
        int first = Math.min(len, buffer.length - writePos);
        System.arraycopy(data, 0, buffer, writePos, first);
        System.arraycopy(data, first, buffer, 0, len - first);
        usedSize += len;
        return len;
    }

    public synchronized boolean Read(byte[] out, int len) {
        if (out == null || len <= 0 || len > out.length || len > usedSize) {
            return false;
        }
        int first = Math.min(len, buffer.length - readPos);
        System.arraycopy(buffer, readPos, out, 0, first);
        System.arraycopy(buffer, 0, out, first, len - first);
        readPos = (readPos + len) % buffer.length;
        usedSize -= len;
        return true;
    }

    public synchronized void Flush() {
        readPos = 0;
        usedSize = 0;
    }

    public synchronized int GetUsedSize() {
        return usedSize;
    }

    public synchronized int GetFreeSize() {
        return buffer.length - usedSize;
    }
}
