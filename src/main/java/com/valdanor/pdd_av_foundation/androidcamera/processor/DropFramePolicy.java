/*
 * Builds a list of evenly spaced millisecond offsets covering one second for a given frame rate,
 * guarded by a lock. It also keeps a base timestamp together with a flag that records whether one
 * has been set.
 */
package com.valdanor.pdd_av_foundation.androidcamera.processor;

import com.valdanor.core.log.Logger;

import java.util.LinkedList;
import java.util.List;

public class DropFramePolicy {
    private long baseTimestamp;
    private List<Integer> timestamps = new LinkedList<>();
    private int count = 0;
    private final Object lock = new Object();
    private boolean hasBaseTimestamp = false;

    public DropFramePolicy(int fps) {
        Logger.i("DropFramePolicy", "DropFramePolicy: " + fps);
        if (fps > 0) {
            generateTimestamps(fps);
        }
    }

    /**
     * fps must be positive because it is the divisor in 1000 / fps. Example: fps 30 gives d = 33
     * and the offsets 0, 33, ..., 957, which is 30 entries. The integer division means the last
     * offset falls short of 1000.
     */
    public void generateTimestamps(int fps) {
        synchronized (lock) {
            timestamps.clear();
            int d = 1000 / fps;
            int time = 0;
            for (int i = 0; i < fps; i++) {
                timestamps.add(time);
                time += d;
            }
            Logger.i("DropFramePolicy", "generateIntendedTimeStamp fps: " + fps + " ," + timestamps.toString());
        }
    }

    public void setBaseTimestamp(long baseTimestamp) {
        Logger.d("DropFramePolicy", "base timestamp: " + baseTimestamp);
        hasBaseTimestamp = true;
        this.baseTimestamp = baseTimestamp;
    }

    public boolean isBaseTimestampSet() {
        return hasBaseTimestamp;
    }
}
