/*
 * Geometric mean: multiplies all scores and then takes the n-th root, e.g. [40, 30] gives
 * sqrt(1200) ≈ 34.64.
 */
package com.valdanor.pinduoduo.minos.v2.algorithm;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.Iterator;
import java.util.List;

public class ProductAggregator extends Aggregator {
    @Override
    protected float aggregate(List<Float> scoreList) {
        // Empty input returns 0 instead of the neutral product 1.
        if (scoreList.isEmpty()) {
            return 0.0f;
        }
        float product = 1.0f;
        Iterator iterator = NullSafeOps.safeIterator(scoreList);
        while (iterator.hasNext()) {
            product *= UnboxGuard.unboxFloat((Float) iterator.next());
        }

        // 1.0 / size is a double, so the exponent is fractional.
        return (float) Math.pow(product, 1.0 / NullSafeOps.safeListSize(scoreList));
    }
}
