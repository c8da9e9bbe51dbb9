package com.valdanor.station.functional;

import com.valdanor.pinduoduo.arch.foundation.function.Consumer;

/**
 * The station's name for a one-argument callback: it is the foundation Consumer, so a
 * ResultCallback can be handed wherever a Consumer is taken, and lambdas fit it.
 */
public interface ResultCallback<T> extends Consumer<T> {
}
