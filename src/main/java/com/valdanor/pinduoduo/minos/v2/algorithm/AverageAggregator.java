/*
 * Arithmetic mean of the scores, e.g. [40, 30] gives 70 / 2 = 35.
 */
package com.valdanor.pinduoduo.minos.v2.algorithm;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.Iterator;
import java.util.List;

public class AverageAggregator extends Aggregator {
    @Override
    protected float aggregate(List<Float> scoreList) {
        // Empty input returns 0, which also keeps the later division from dividing by a size of
        // zero.
        if (scoreList.isEmpty()) {
            return 0.0f;
        }
        float sum = 0.0f;
        Iterator iterator = NullSafeOps.safeIterator(scoreList);
        while (iterator.hasNext()) {
            sum += UnboxGuard.unboxFloat((Float) iterator.next());
        }
        return sum / NullSafeOps.safeListSize(scoreList);
    }
}
