/*
 * Maps an algorithm name to an Aggregator: "avg" to averaging, "geo_mean" to the geometric-mean
 * ProductAggregator, and any other value to summing. Each call returns a new instance.
 */
package com.valdanor.pinduoduo.minos.v2.algorithm;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public final class AggregatorFactory {
    public static Aggregator create(String algorithm) {
        Aggregator aggregator;
        if (NullSafeOps.safeEquals(algorithm, "avg")) {
            aggregator = new AverageAggregator();
        } else if (NullSafeOps.safeEquals(algorithm, "geo_mean")) {
            aggregator = new ProductAggregator();
        } else {
            // "sum" and any other value
            aggregator = new SumAggregator();
        }
        return aggregator;
    }
}
