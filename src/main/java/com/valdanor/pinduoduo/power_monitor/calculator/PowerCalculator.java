/*
 * Calculator contract: summarize turns two sessions into a PowerState, levelOf grades it, and
 * reset clears counters.
 */
package com.valdanor.pinduoduo.power_monitor.calculator;

import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.data.PowerState;

public interface PowerCalculator {

    void reset();

    PowerState summarize(PowerSession cur, PowerSession last);

    int levelOf(PowerState state);
}
