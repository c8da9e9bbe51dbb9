/*
 * Collects frame-rate samples into two bounded histories chosen by flash mode and turns them into
 * average flash-off fps, average flash-on fps and their difference. A result is computed when both
 * histories hold historySize samples or when the mode changes. Each successful computation clears
 * both histories. pollResult hands the result out at most once per computation.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

import com.valdanor.core.config.Configuration;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FlashFpsTracker {
    /**
     * Read from configuration under camera.flash_fps_max_hist, with 3 used both as the
     * configuration default and as the fallback passed to parseInt.
     */
    private final int historySize = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.flash_fps_max_hist", "3"), 3);
    // 0: flash off, 2: flash on
    private int flashMode = 0;
    private Queue<Float> flashOnFps = new BoundedQueue<>(historySize);
    private Queue<Float> flashOffFps = new BoundedQueue<>(historySize);
    private boolean resultReady;
    private Map<String, Float> results = new HashMap<>();

    public static class BoundedQueue<E> extends ConcurrentLinkedQueue<E> {
        private final int capacity;

        public BoundedQueue(int capacity) {
            this.capacity = capacity;
        }

        @Override
        public boolean add(E e) {
            // Evicts from the head before adding, so the oldest samples go first; with capacity 3
            // holding a,b,c, adding d leaves b,c,d.
            while (size() == capacity) {
                super.remove();
            }
            super.add(e);
            return true;
        }
    }

    private void clearHistory() {
        flashOffFps.clear();
        flashOnFps.clear();
    }

    private float averageFps(Queue<Float> queue) {
        int size = queue.size();
        if (size == 0) {
            return 0;
        }
        float sum = 0;
        for (Float fps : queue) {
            sum += UnboxGuard.floatValue(fps);
        }
        return sum / size;
    }

    public void setFlashMode(int flashMode) {
        // Computes first so that samples gathered under the old mode are summarized before the new
        // mode takes effect.
        if (this.flashMode != flashMode) {
            computeResult();
        }
        this.flashMode = flashMode;
    }

    public void addFpsSample(float fps) {
        // Samples taken in any mode other than 0 or 2 are discarded.
        if (flashMode == 0) {
            flashOffFps.add(fps);
        } else if (flashMode == 2) {
            flashOnFps.add(fps);
        }
        if (flashOffFps.size() >= historySize && flashOnFps.size() >= historySize) {
            computeResult();
        }
    }

    public void computeResult() {
        float flashOffAvg = averageFps(flashOffFps);
        float flashOnAvg = averageFps(flashOnFps);
        // If either history is empty, nothing is stored and both histories are kept; for example,
        // off 30,30,30 and on 24,24,24 give averages 30 and 24 and a diff of -6.
        if (flashOffAvg == 0 || flashOnAvg == 0) {
            return;
        }
        NullSafeOps.put(results, "flash_off_fps", flashOffAvg);
        NullSafeOps.put(results, "flash_on_fps", flashOnAvg);
        NullSafeOps.put(results, "flash_fps_diff", flashOnAvg - flashOffAvg);
        resultReady = true;
        clearHistory();
    }

    /**
     * Returns the same map instance every time, and a later computeResult overwrites its entries;
     * returns null when nothing new has been computed since the last poll.
     */
    public Map<String, Float> pollResult() {
        if (resultReady) {
            resultReady = false;
            return results;
        } else {
            return null;
        }
    }
}
