/*
 * Single-method callback that hands its implementer a pair of long values.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.util.Pair;

public interface CleanListener {
    void onFinish(Pair<Long, Long> statisticsPair);
}
