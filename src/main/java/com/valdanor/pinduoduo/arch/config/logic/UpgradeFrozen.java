/*
 * Tracks config versions whose upgrade failed. A NO_MORE failure adds the cv to an in-memory
 * blacklist. A SLEEP failure makes it the last failure cv and grows a backoff index. frozenIfNeed
 * blocks the caller for FROZEN_TIME[index] seconds when asked about that same cv, and clears the
 * state for any other cv. Every method is synchronized on the instance, so a sleeping frozenIfNeed
 * also blocks the other methods.
 */
package com.valdanor.pinduoduo.arch.config.logic;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.exception.RetryStrategy;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

class UpgradeFrozen {

  private Set<String> blacklistCv = new CopyOnWriteArraySet<>();

  private String lastFailureCv;

  private AtomicInteger lastFrozenIndex = new AtomicInteger(0);
  private static final int[] FROZEN_TIME = new int[]{1, 3, 5, 15, 20, 30, 50, 60, 120, 240, 480, 960};
  private final static String TAG = "Apollo.UpgradeFrozen";

  synchronized boolean inBlacklist(String cv) {
    return blacklistCv.contains(cv);
  }

  synchronized void frozenIfNeed(String cv) {
    if (TextUtils.equals(cv, lastFailureCv)) {
      // The index is capped at the last entry. Index 2 gives 5 * 1000 = 5000 ms, and index 20
      // gives 960 * 1000 = 960000 ms.
      int millis = FROZEN_TIME[Math.min(lastFrozenIndex.get(), FROZEN_TIME.length - 1)] * 1000;
      Logger.i(TAG, "Found a frozen cv %s, start sleep for %s millis", cv, millis);
      SystemClock.sleep(millis);
      Logger.i(TAG, "Frozen finishes, start to upgrade");
    } else {
      // A different cv ends the backoff, so the next SLEEP failure starts again at index 0.
      lastFailureCv = null;
      if (lastFrozenIndex.get() != 0) {
        lastFrozenIndex.set(0);
      }
    }
  }

  synchronized void handleFailureCv(String failureCv, FrozenUpgradeException e) {
    // Strategy codes other than NO_MORE and SLEEP leave the state unchanged.
    if (e.strategy.code == RetryStrategy.StrategyCode.NO_MORE) {
      Logger.i(TAG, "add failureCv %s to blacklist", failureCv);
      blacklistCv.add(failureCv);
    } else if (e.strategy.code == RetryStrategy.StrategyCode.SLEEP) {
      // The first SLEEP failure for a new cv starts at index 0, and each repeat for the same cv
      // moves one step further along FROZEN_TIME.
      if (!TextUtils.equals(lastFailureCv, failureCv)) {
        Logger.i(TAG, "add failureCv %s to Frozen", failureCv);
        lastFrozenIndex.set(0);
        this.lastFailureCv = failureCv;
      } else {
        Logger.i(TAG, "increase frozen time for failureCv %s", failureCv);
        lastFrozenIndex.incrementAndGet();
      }
    }
  }

}
