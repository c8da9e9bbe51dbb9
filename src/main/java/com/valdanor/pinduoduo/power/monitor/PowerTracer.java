/*
 * Reads power-trace statistics kept in multi-process key-value stores, one store each for wake
 * locks, sensors, alarms and active summaries. The lazily created singleton decides once, during
 * construction, which stores to open from the experiment flags, and in the process whose name
 * suffix is titan it clears every store it opened. Each getter lists its store's keys, parses each
 * JSON value into a stat object and returns a fresh map, merging entries that share a name or
 * owner.
 */
package com.valdanor.pinduoduo.power.monitor;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory.MmkvStoreBuilder;
import com.valdanor.pinduoduo.kv.KvStoreFactory.ProcessMode;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.power.base.util.PowerAbUtils;

import java.util.HashMap;
import java.util.Map;

public class PowerTracer {
    private static volatile PowerTracer instance;

    /**
     * Set once in the constructor, so later flag changes do not affect this instance.
     */
    private final boolean wakeLockEnabled;
    private final boolean sensorEnabled;
    private final boolean alarmEnabled;
    private String processName;

    /**
     * A store stays null when its flag is off, and the matching getter then returns an empty map.
     */
    private KvStore wakeLockData;
    private KvStore sensorData;
    private KvStore alarmData;
    private KvStore activeSumData;

    private PowerTracer() {
        processName = PddActivityThread.currentProcessName();
        // Example: "app:titan" has its last ':' at index 3, so the name becomes "titan"; a name
        // without ':' (index -1) or starting with ':' is kept whole.
        if (TextUtils.isEmpty(processName)) {
            processName = "unknown";
        } else {
            // keep only the process suffix after ':'
            int i = NullSafeOps.safeStringLastIndexOfChar(processName, ':');
            if (i > 0) {
                processName = SafeOperations.safeSubstring(processName, i + 1);
            }
        }

        wakeLockEnabled = PowerAbUtils.isWakelockTraceEnabled();
        alarmEnabled = PowerAbUtils.isAlarmTraceEnabled();
        sensorEnabled = PowerAbUtils.isSensorTraceEnabled();
        // The summary flag is only used here to decide whether the active-sum store is opened; no
        // getter exposes it.
        boolean summaryEnabled = AbTest.instance().isFlowControl("ab_lvps_enable_trace_ats_56600", true);
        Logger.i("PowerTracer", "cur process: " + processName +
                ", tracer: wl " + wakeLockEnabled +
                ", sensor " + sensorEnabled +
                ", alarm " + alarmEnabled +
                ", summary " + summaryEnabled);

        if (wakeLockEnabled) {
            wakeLockData = createDataModule("power_monitor_wakelock_data_module");
        }

        if (sensorEnabled) {
            sensorData = createDataModule("power_monitor_sensor_data_module");
        }

        if (alarmEnabled) {
            alarmData = createDataModule("power_monitor_alarm_data_module");
        }

        if (summaryEnabled) {
            activeSumData = createDataModule("power_monitor_active_sum_data_module");
        }

        // Clearing runs after the stores are created and touches only the ones the flags enabled.
        if (NullSafeOps.safeStringEquals(processName, "titan")) {
            Logger.i("PowerTracer", "it's titan process, reset all data!");
            if (wakeLockData != null) {
                wakeLockData.clear();
            }
            if (sensorData != null) {
                sensorData.clear();
            }
            if (alarmData != null) {
                alarmData.clear();
            }
            if (activeSumData != null) {
                activeSumData.clear();
            }
        }
    }

    /**
     * Double-checked locking on the volatile field keeps the constructor, which opens stores and
     * may clear them, from running twice under concurrent first calls.
     */
    public static PowerTracer getInstance() {
        if (instance == null) {
            synchronized (PowerTracer.class) {
                if (instance == null) {
                    instance = new PowerTracer();
                }
            }
        }
        return instance;
    }

    /**
     * Every store uses the same business module and multi-process mode, differing only in
     * moduleName.
     */
    private KvStore createDataModule(String moduleName) {
        return new MmkvStoreBuilder(BizModule.Papm, moduleName)
                .processMode(ProcessMode.multiProcess)
                .build();
    }

    public boolean isWakeLockEnabled() {
        return wakeLockEnabled;
    }

    public boolean isSensorEnabled() {
        return sensorEnabled;
    }

    public boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public Map<String, WakeLockStat> getWakeLockStats() {
        Map<String, WakeLockStat> map = new HashMap<>();
        if (wakeLockData != null) {
            String[] keys = wakeLockData.getAllKeys();
            if (keys != null) {
                for (String key : keys) {
                    // A value that fails to parse gives null and is skipped.
                    WakeLockStat stat = WakeLockStat.parse(wakeLockData.getString(key));
                    if (stat != null) {
                        // Merging mutates the first parsed object for a name: entries with count
                        // 2, total 100 and count 3, total 50 become one with count 5 and total
                        // 150, while acquired keeps the first entry's value.
                        WakeLockStat s = (WakeLockStat) NullSafeOps.safeMapGet(map, stat.name);
                        if (s == null) {
                            NullSafeOps.safeMapPut(map, stat.name, stat);
                        } else {
                            s.count += stat.count;
                            s.total += stat.total;
                        }
                    }
                }
            }
        }
        return map;
    }

    public Map<String, SensorStat> getSensorStats() {
        Map<String, SensorStat> map = new HashMap<>();
        if (sensorData != null) {
            String[] keys = sensorData.getAllKeys();
            if (keys != null) {
                for (String key : keys) {
                    SensorStat stat = SensorStat.parse(sensorData.getString(key));
                    if (stat != null) {
                        // Entries are grouped by owner, and the three sensor counters are added
                        // into the first entry seen for that owner.
                        SensorStat s = (SensorStat) NullSafeOps.safeMapGet(map, stat.owner);
                        if (s == null) {
                            NullSafeOps.safeMapPut(map, stat.owner, stat);
                        } else {
                            s.accCount += stat.accCount;
                            s.snrCount += stat.snrCount;
                            s.hitCount += stat.hitCount;
                        }
                    }
                }
            }
        }
        return map;
    }

    public Map<String, AlarmStat> getAlarmStats() {
        Map<String, AlarmStat> map = new HashMap<>();
        if (alarmData != null) {
            String[] keys = alarmData.getAllKeys();
            if (keys != null) {
                for (String key : keys) {
                    AlarmStat stat = AlarmStat.parse(alarmData.getString(key));
                    if (stat != null) {
                        // Only the five counters are added; firstTime and lastTime keep the first
                        // entry's values.
                        AlarmStat s = (AlarmStat) NullSafeOps.safeMapGet(map, stat.owner);
                        if (s == null) {
                            NullSafeOps.safeMapPut(map, stat.owner, stat);
                        } else {
                            s.regular += stat.regular;
                            s.exact += stat.exact;
                            s.idle += stat.idle;
                            s.repeat += stat.repeat;
                            s.cancel += stat.cancel;
                        }
                    }
                }
            }
        }
        return map;
    }

    public Map<String, ActiveSum> getActiveSums() {
        Map<String, ActiveSum> map = new HashMap<>();
        if (activeSumData != null) {
            String[] keys = activeSumData.getAllKeys();
            if (keys != null) {
                for (String key : keys) {
                    ActiveSum sum = ActiveSum.parse(activeSumData.getString(key));
                    if (sum != null) {
                        // Keyed by the store key, not by ActiveSum's name, so entries are never
                        // merged.
                        NullSafeOps.safeMapPut(map, key, sum);
                    }
                }
            }
        }
        return map;
    }
}
