package com.valdanor.pinduoduo.power_stats_sdk.power_track;

import com.valdanor.pinduoduo.power.monitor.ActiveSum;
import com.valdanor.pinduoduo.power.monitor.PowerTracer;
import com.valdanor.pinduoduo.power.monitor.WakeLockStat;

import java.util.HashMap;
import java.util.Map;

/**
 * Active-time records of the power tracker: wake locks by name (held time and acquire count) and
 * the sensor active-time sums by their store key.
 */
public class PTActiveStats {

    public Map<String, PTActiveRecord> getWakelockActiveStats() {
        Map<String, PTActiveRecord> records = new HashMap<>();
        for (Map.Entry<String, WakeLockStat> e : PowerTracer.getInstance().getWakeLockStats().entrySet()) {
            WakeLockStat stat = e.getValue();
            records.put(e.getKey(), new PTActiveRecord(stat.getName(), stat.getTotal(), stat.getCount()));
        }
        return records;
    }

    public Map<String, PTActiveRecord> getSensorActiveStats() {
        Map<String, PTActiveRecord> records = new HashMap<>();
        for (Map.Entry<String, ActiveSum> e : PowerTracer.getInstance().getActiveSums().entrySet()) {
            ActiveSum sum = e.getValue();
            records.put(e.getKey(), new PTActiveRecord(sum.getName(), sum.getTotal(), sum.getCount()));
        }
        return records;
    }
}
