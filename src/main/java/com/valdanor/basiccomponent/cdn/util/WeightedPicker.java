/*
 * Picks an index from a list of weights, with probability proportional to each weight. The draw
 * comes from a shared SecureRandom, or from SamplingUtil's session-stable value when useSession is
 * set. The drawn number is matched against consecutive ranges, one per weight. An empty or null
 * list returns -1.
 */
package com.valdanor.basiccomponent.cdn.util;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;

public class WeightedPicker {
    private final SecureRandom random;

    private WeightedPicker() {
        random = new SecureRandom();
    }

    public static WeightedPicker getInstance() {
        return WeightedPickerHolder.instance;
    }

    private static class WeightedPickerHolder {
        private static final WeightedPicker instance = new WeightedPicker();
    }

    public int nextInt(int sum) {
        return random.nextInt(sum);
    }

    public int pickWeightedIndex(List<Integer> weights, boolean useSession) {
        if (NullSafeOps.safeListSize(weights) == 0) {
            return -1;
        }

        int sum = 0;
        Iterator iterator = NullSafeOps.safeIterator(weights);
        while (iterator.hasNext()) {
            sum += UnboxGuard.unboxInteger((Integer) iterator.next());
        }

        int randomValue;

        if (useSession) {
            String pickCdnKey = "cdn";
            // The salt "cdn" and the sum form the cache key, so within a process the same index is
            // chosen while the weight total stays the same. A -1 from a failed digest falls back
            // to 0, which lands in the first range with a positive weight.
            randomValue = SamplingUtil.getRandomValue(pickCdnKey, sum);
            if (randomValue == -1) {
                randomValue = 0;
            }
        } else {
            // SecureRandom.nextInt needs a positive bound, so weights that sum to zero or less
            // make this throw IllegalArgumentException.
            randomValue = nextInt(sum);
        }


        int start = 0;
        int end = 0;
        // Each weight covers [start, start + weight). For example, weights [30, 50, 20] give sum
        // 100, and a draw of 45 falls in [30, 80), so index 1 is returned.
        for (int i = 0; i < NullSafeOps.safeListSize(weights); i++) {
            int weight = UnboxGuard.unboxInteger(NullSafeOps.safeListGet(weights, i));
            end = start + weight;
            if (randomValue >= start && randomValue < end) {
                return i;
            } else {
                start = end;
            }
        }

        // Reached only when the draw falls outside every range, for example with negative weights.
        // Index 0 is then returned.
        return 0;
    }
}
