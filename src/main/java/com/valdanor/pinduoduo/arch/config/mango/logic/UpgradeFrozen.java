/*
 * Tracks failing cv values so the upgrade path can skip them or slow their retries.
 * handleFailureCv records a failure: a NO_MORE strategy blacklists the cv, and a SLEEP strategy
 * makes it the frozen cv, raising the delay step on each repeat. Before a retry, frozenIfNeed
 * blocks the calling thread for the current step's seconds when the cv matches the frozen one. For
 * any other cv it clears the frozen state instead.
 */
package com.valdanor.pinduoduo.arch.config.mango.logic;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.mango.exception.RetryStrategy;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

class UpgradeFrozen {

    private static final String TAG = "RemoteConfig.UpgradeFrozen";

    /**
     * Delays in seconds. The index is capped at the last entry, so an index of 11 or more always
     * gives 960 seconds.
     */
    private static final int[] FROZEN_TIME = {1, 3, 5, 15, 20, 30, 50, 60, 60 * 2, 60 * 4, 60 * 8, 60 * 16};

    private Set<String> blacklistCv = new CopyOnWriteArraySet<>();
    private String lastFailureCv;
    private AtomicInteger lastFrozenIndex = new AtomicInteger(0);

    synchronized boolean inBlacklist(String cv) {
        return blacklistCv.contains(cv);
    }

    synchronized void frozenIfNeed(String cv) {
        if (TextUtils.equals(cv, lastFailureCv)) {
            // Example: on the third SLEEP failure in a row for one cv the index is 2, so the wait
            // is 5 seconds.
            int blockSecond = FROZEN_TIME[Math.min(lastFrozenIndex.get(), FROZEN_TIME.length - 1)];
            b_2.c(TAG, "Found a frozen cv %s, start sleep for %s millis", cv, blockSecond * 1000);
            SystemClock.sleep(blockSecond * 1000);
            b_2.c(TAG, "Frozen finishes, start to upgrade");
        } else {
            lastFailureCv = null;
            if (lastFrozenIndex.get() != 0) {
                lastFrozenIndex.set(0);
            }
        }
    }

    synchronized void handleFailureCv(String failureCv, FrozenUpgradeException e) {
        if (e.strategy.code == RetryStrategy.StrategyCode.NO_MORE) {
            b_2.c(TAG, "add failureCv %s to blacklist", failureCv);
            blacklistCv.add(failureCv);
        } else if (e.strategy.code == RetryStrategy.StrategyCode.SLEEP){
            if (!TextUtils.equals(lastFailureCv, failureCv)) {
                b_2.c(TAG, "add failureCv %s to Frozen", failureCv);
                lastFrozenIndex.set(0);
                lastFailureCv = failureCv;
            } else {
                b_2.c(TAG, "increase frozen time for failureCv %s", failureCv);
                lastFrozenIndex.incrementAndGet();
            }
        }
    }

}
