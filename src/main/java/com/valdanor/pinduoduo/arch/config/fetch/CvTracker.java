package com.valdanor.pinduoduo.arch.config.fetch;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.exception.ConfigException;
import com.valdanor.pinduoduo.arch.config.exception.ErrorReason;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks cv versions that failed to apply (the fetcher's twin of logic's UpgradeFrozen): a NO_MORE
 * failure blacklists the cv for good, a SLEEP failure makes the next attempt at the same cv wait
 * with a growing delay.
 */
class CvTracker {
    private static final String TAG = "PinRC.CvTracker";
    /**
     * Backoff delays in seconds: the first retry of the same cv waits 1 s, from the twelfth on 960 s.
     */
    private static final int[] FROZEN_TIME = new int[]{1, 3, 5, 15, 20, 30, 50, 60, 120, 240, 480, 960};

    private final Set<String> blacklistCv = new CopyOnWriteArraySet<>();
    private final AtomicInteger failureCount = new AtomicInteger(0);
    private String lastFailureCv;

    synchronized boolean isBlacklisted(String cv) {
        return blacklistCv.contains(cv);
    }

    /**
     * Called before an attempt: the cv that failed last time waits out its backoff; any other cv
     * starts the count over.
     */
    void recordNewCv(String cv) {
        int millis = 0;
        synchronized (this) {
            if (TextUtils.equals(cv, lastFailureCv)) {
                millis = FROZEN_TIME[Math.min(failureCount.get(), FROZEN_TIME.length - 1)] * 1000;
                Logger.i(TAG, "Found a frozen cv %s, start sleep for %s millis", cv, millis);
            } else {
                lastFailureCv = null;
                failureCount.set(0);
            }
        }
        if (millis > 0) {
            SystemClock.sleep(millis);
        }
    }

    synchronized void recordFailure(String cv, ConfigException e) {
        if (e.reason.type == ErrorReason.ReasonType.NO_MORE) {
            Logger.i(TAG, "add failureCv %s to blacklist", cv);
            blacklistCv.add(cv);
        } else if (e.reason.type == ErrorReason.ReasonType.SLEEP) {
            if (!TextUtils.equals(lastFailureCv, cv)) {
                failureCount.set(0);
                lastFailureCv = cv;
            } else {
                failureCount.incrementAndGet();
            }
        }
    }

    /**
     * How many times in a row the last failed cv has failed again.
     */
    int getCount() {
        return failureCount.get();
    }
}
