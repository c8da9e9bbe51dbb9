/*
 * Gives each of seventeen power sources a fixed index and keeps, per instance, one duration, one
 * power value and one consumer list for every index. The static block fills the name array and the
 * name-to-index map together, then checks that they agree, so the class fails to load if they do
 * not. Callers record data by index with setSourceData and setConsumers, then read it back as a
 * total, a top source or a report map keyed by name.
 */
package com.valdanor.pinduoduo.power_monitor.data;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerSource {
    /**
     * Slot 0 is None; this length sizes every per-source array, so a new source needs a bigger
     * array and a registration below.
     */
    private static final String[] SOURCE_NAMES = new String[17];
    private static final Map<String, Integer> SOURCE_INDEX = new HashMap<>();

    /**
     * Each array is indexed by source index; durations and powers start at 0 and consumer lists at
     * null.
     */
    private final long[] durations = new long[SOURCE_NAMES.length];
    public final double[] powers = new double[SOURCE_NAMES.length];
    private final List<PowerStat>[] consumers = new List[SOURCE_NAMES.length];

    public final List<PowerStat> mainPowerConsumers = new ArrayList<>();
    public final List<CpuTaskRecord> mainThreadTasks = new ArrayList<>();

    static {
        SOURCE_NAMES[0] = "None";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "None", 0);
        SOURCE_NAMES[1] = "CpuTitan";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "CpuTitan", 1);
        SOURCE_NAMES[2] = "CpuMain";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "CpuMain", 2);
        SOURCE_NAMES[9] = "CpuLifecycle";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "CpuLifecycle", 9);
        SOURCE_NAMES[10] = "CpuSupport";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "CpuSupport", 10);
        SOURCE_NAMES[11] = "CpuOthers";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "CpuOthers", 11);
        SOURCE_NAMES[4] = "NetReq";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "NetReq", 4);
        SOURCE_NAMES[3] = "NetWake";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "NetWake", 3);
        SOURCE_NAMES[5] = "NetBytes";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "NetBytes", 5);
        SOURCE_NAMES[8] = "Alarm";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "Alarm", 8);
        SOURCE_NAMES[7] = "Sensor";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "Sensor", 7);
        SOURCE_NAMES[16] = "CpuSandbox0";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "CpuSandbox0", 16);
        SOURCE_NAMES[6] = "WakeLock";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "WakeLock", 6);
        SOURCE_NAMES[12] = "GPS";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "GPS", 12);
        SOURCE_NAMES[13] = "NetLocation";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "NetLocation", 13);
        SOURCE_NAMES[14] = "WifiScan";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "WifiScan", 14);
        SOURCE_NAMES[15] = "BtScan";
        NullSafeOps.safeMapPut(SOURCE_INDEX, "BtScan", 15);

        // A skipped slot or a name registered twice leaves fewer than 17 map entries; the loop
        // then catches names mapped to the wrong index.
        if (SOURCE_NAMES.length != NullSafeOps.safeMapSize(SOURCE_INDEX)) {
            throw new IllegalStateException("power source name to index's map size wrong");
        }
        for (int i = 0; i < SOURCE_NAMES.length; i++) {
            Integer index = (Integer) NullSafeOps.safeMapGet(SOURCE_INDEX, SOURCE_NAMES[i]);
            if (index == null || UnboxGuard.unboxInteger(index) != i) {
                throw new IllegalStateException("power source wrong setting: name "
                        + SOURCE_NAMES[i] + ", index " + i);
            }
        }
    }

    /**
     * Out-of-range indices such as -1 or 17 give "None" instead of throwing.
     */
    public static String getSourceName(int index) {
        return (index < 0 || index >= SOURCE_NAMES.length) ? "None" : SOURCE_NAMES[index];
    }

    /**
     * Null, empty and unknown names all return 0, the None index.
     */
    public static int getSourceIndex(String name) {
        if (!TextUtils.isEmpty(name)) {
            Integer index = (Integer) NullSafeOps.safeMapGet(SOURCE_INDEX, name);
            if (index != null) {
                return UnboxGuard.unboxInteger(index);
            }
        }
        return 0;
    }

    /**
     * 根据进程名，返回该进程的PowerSource来源
     */
    public static String getCpuSourceByProcess(String p) {
        // A null process name and any unlisted process both count as CpuOthers.
        if (p == null) {
            return "CpuOthers";
        }
        switch (p) {
            case "com.valdanor.pinduoduo":
                return "CpuMain";
            case "com.valdanor.pinduoduo:titan":
                return "CpuTitan";
            case "com.valdanor.pinduoduo:lifecycle":
                return "CpuLifecycle";
            case "com.valdanor.pinduoduo:support":
                return "CpuSupport";
            case "com.valdanor.pinduoduo:sandboxed_process0":
                return "CpuSandbox0";
        }
        return "CpuOthers";
    }

    /**
     * True for 1, 2, 9, 10, 11 and 16, the indices of the Cpu sources; renumbering them means
     * updating this test.
     */
    public static boolean isCpuSource(int index) {
        return index == 1 || index == 2 || index == 16 || (index > 8 && index <= 11);
    }

    /**
     * Writes outside 0 to 16 are dropped silently; power and duration are always set together.
     */
    public void setSourceData(int source, long duration, double power) {
        if (source >= 0 && source < powers.length) {
            powers[source] = power;
            durations[source] = duration;
        }
    }

    public long getDuration(int src) {
        return (src < 0 || src >= durations.length) ? 0 : NullSafeOps.safeLongArrayGet(durations, src);
    }

    public void setConsumers(int source, List<PowerStat> cm) {
        if (source < 0 || source >= durations.length) {
            return;
        }
        consumers[source] = cm;
    }

    /**
     * Returns the live array, not a copy, so later setConsumers calls are visible to anyone
     * holding it.
     */
    public List<PowerStat>[] getConsumers() {
        return consumers;
    }

    /**
     * Includes the None slot; with nothing set the sum is 0.
     */
    public double getTotalPower() {
        double sum = 0.0f;
        for (double p : powers) {
            sum += p;
        }
        return sum;
    }

    /**
     * Picks the highest power, keeping the earlier index on ties; while no power is positive, the
     * first slot with a positive duration wins, and 0 is returned if nothing was recorded.
     */
    public int getTopSourceIndex() {
        double maxPower = 0.0;
        long maxDuration = 0;
        int maxIndex = 0;
        for (int i = 0; i < powers.length; i++) {
            // Example: durations {0, 5, 9} with powers {0, 0, 2.0} first picks index 1 by
            // duration, then index 2 by power; once maxDuration is 5, later zero-power slots no
            // longer qualify.
            if (NullSafeOps.safeDoubleArrayGet(powers, i) > maxPower || (maxPower == 0.0 && maxDuration == 0 && NullSafeOps.safeLongArrayGet(durations, i) > 0)) {
                maxPower = NullSafeOps.safeDoubleArrayGet(powers, i);
                maxDuration = NullSafeOps.safeLongArrayGet(durations, i);
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    /**
     * Produces "power", "data" and "consumer" maps keyed by source name, holding formatted power,
     * raw duration and consumer list.
     */
    public Map<String, Object> toReportMap() {
        Map<String, Object> map = new HashMap<>();
        Map<String, String> powerMap = new HashMap<>();
        Map<String, Long> dataMap = new HashMap<>();
        Map<String, Object> consumersMap = new HashMap<>();
        // 从下标1开始，跳过None；忽略值为0的字段(debug版本不忽略)
        // consumers 字段一同上报
        for (int i = 1; i < SOURCE_NAMES.length; i++) {
            // Outside debuggable builds a source is skipped unless power or duration is above 0;
            // the negated test also treats NaN power as not above 0.
            if (!NewAppConfig.debuggable() && !(NullSafeOps.safeDoubleArrayGet(powers, i) > 0) && NullSafeOps.safeLongArrayGet(durations, i) <= 0) {
                continue;
            }
            NullSafeOps.safeMapPut(powerMap, SOURCE_NAMES[i], PowerUtils.formatDouble(NullSafeOps.safeDoubleArrayGet(powers, i)));
            NullSafeOps.safeMapPut(dataMap, SOURCE_NAMES[i], NullSafeOps.safeLongArrayGet(durations, i));
            // A source whose list was never set contributes a null value here.
            NullSafeOps.safeMapPut(consumersMap, SOURCE_NAMES[i], consumers[i]);
        }
        NullSafeOps.safeMapPut(map, "power", powerMap);
        NullSafeOps.safeMapPut(map, "data", dataMap);
        NullSafeOps.safeMapPut(map, "consumer", consumersMap);

        return map;
    }

    @Override
    public String toString() {
        return "PowerSource{" +
                ", mecoPageMainPowerConsumers=" + mainPowerConsumers +
                ", mainThreadTasks=" + mainThreadTasks +
                '}';
    }
}
