/*
 * Extends BaseData with a per-name map of long durations, created empty and never replaced.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import java.util.HashMap;
import java.util.Map;

public class PowerCounters extends BaseData {
    public final Map<String, Long> durationByName;

    public PowerCounters() {
        durationByName = new HashMap<>();
    }
}
