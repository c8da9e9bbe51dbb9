/*
 * Callback interface receiving a pair of long bounds, min and max.
 */
package com.valdanor.pinduoduo.arch.config;

public interface LongRangeListener {
    void onRangeChange(long min, long max);
}
