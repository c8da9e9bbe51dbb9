/*
 * Mutable holder for a single long timestamp, which reads -1 until it is set.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

public class Timestamp {
    private long timestamp = -1;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
