/*
 * Receives a stay time as a pair of long values.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.util.Pair;

public interface TimingCallback
{
    void onTiming(Pair<Long, Long> stayTime);
}
