/*
 * Keeps a rolling history of byte counts stamped with uptime. recordBytes takes the time on the
 * calling thread, then appends the sample on the shared worker thread under lock. When a sample
 * arrives more than a second after the window start, samples older than one second are dropped.
 */
package com.valdanor.basiccomponent.iris;

import com.liulishuo.okdownload.core.Util;

import android.os.SystemClock;
import android.util.Pair;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpeedMonitor {

    private static volatile SpeedMonitor instance;
    /**
     * Pairs of (uptime ms, bytes) in arrival order, read and changed only while lock is held.
     */
    private final List<Pair<Long, Long>> samples = new ArrayList<>();
    private final Object lock = new Object();
    /**
     * Uptime when the current pruning window began. It is reset when the list is empty or when a
     * prune runs.
     */
    private long windowStart = 0;

    private SpeedMonitor() {
    }

    public static SpeedMonitor getInstance() {
        if (instance == null) {
            synchronized (SpeedMonitor.class) {
                if (instance == null) {
                    instance = new SpeedMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Only called with lock held. It scans from the oldest sample and stops at the first one 1000
     * ms old or less. For example, at now 2500 with samples at 1000, 1400 and 1600, the first two
     * go and the scan stops at 1600.
     */
    private void clearExpired() {
        Util.d("Iris.SpeedMonitor", "clear data");
        long now = SystemClock.uptimeMillis();
        List<Pair<Long, Long>> removes = new ArrayList<>();
        for (Iterator<Pair<Long, Long>> it = NullSafeOps.safeListIterator(samples); it.hasNext(); ) {
            Pair<Long, Long> pair = it.next();
            if (now - UnboxGuard.unboxLong(pair.first) > 1000) {
                removes.add(pair);
            } else {
                break;
            }
        }
        samples.removeAll(removes);
        Util.d("Iris.SpeedMonitor", "clear data end, remove " + NullSafeOps.safeListSize(removes) + " data");
    }

    public void recordBytes(final long bytes) {
        // The time is taken before posting, so each sample carries the moment of the call rather
        // than the moment the worker runs it.
        final long now = SystemClock.uptimeMillis();
        IrisSharedHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                int dataLength;
                synchronized (lock) {
                    if (samples.isEmpty()) {
                        windowStart = now;
                    }
                    samples.add(new Pair<>(now, bytes));
                    if (now - windowStart > 1000) {
                        windowStart = now;
                        clearExpired();
                    }
                    dataLength = NullSafeOps.safeListSize(samples);
                }
                Util.d("Iris.SpeedMonitor", "data length:" + dataLength);
            }
        });
    }

}
