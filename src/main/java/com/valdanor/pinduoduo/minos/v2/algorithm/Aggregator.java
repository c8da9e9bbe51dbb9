/*
 * Template for score aggregation: compute passes a copy of the input list to the subclass's
 * aggregate.
 */
package com.valdanor.pinduoduo.minos.v2.algorithm;

import java.util.ArrayList;
import java.util.List;

public abstract class Aggregator {
    protected abstract float aggregate(final List<Float> scoreList);

    public final float compute(final List<Float> allScores) {
        return aggregate(new ArrayList<>(allScores));
    }
}
