/*
 * Estimates energy use between two PowerSession snapshots by turning counter deltas into power:
 * CPU time per process, Wi-Fi and cellular bytes, per-host requests, failed requests priced as
 * pings, wake-lock time, sensor hits and alarm set-ups. summarize counts the call, records
 * screenChanged and lets calcAll fill a fresh PowerSource with per-index amounts, power and
 * consumer lists. It then derives thresholds and asks the subclass's levelOf for a grade before
 * needsReport reads it. Per-key consumer lists go through collectTopItems, which turns map deltas
 * into PowerStat items gated by powerThreshold.
 */
package com.valdanor.pinduoduo.power_monitor.calculator;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.power_monitor.data.AlarmSensorStats;
import com.valdanor.pinduoduo.power_monitor.data.CpuJiffiesData;
import com.valdanor.pinduoduo.power_monitor.data.CpuTaskRecord;
import com.valdanor.pinduoduo.power_monitor.data.NetSnapshotData;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.data.PowerSource;
import com.valdanor.pinduoduo.power_monitor.data.PowerState;
import com.valdanor.pinduoduo.power_monitor.data.PowerStat;
import com.valdanor.pinduoduo.power_monitor.stats.AppStateMonitor;
import com.valdanor.pinduoduo.power_monitor.stats.PowerConfig;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.power_monitor.utils.ProcessNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基础耗电计算实现类
 */
public abstract class BaseCalculator implements PowerCalculator {

    protected String tag = "BaseCalculator";
    /**
     * Feeds cpuRate: 60 / 3600000 gives about 1.67e-5 per unit of CPU time. The same divisor is
     * used for wake locks, sensors and alarms.
     */
    protected double cpuPower = 60.0;
    protected double cellularPower = 70.0;
    protected double wifiPower = 60.0;
    protected double wakeLockPower = 18.0;
    protected double sensorPower = 10.0;
    protected double alarmPower = 0.0;
    /**
     * Divisor for byte-based rates: cellular 70 / 4e8 = 1.75e-7 and Wi-Fi 60 / 4e8 = 1.5e-7 per
     * byte.
     */
    protected double rateDivisor = 4E8;
    /**
     * Both weights are read by levelOf in subclasses as fractions of the state threshold, and both
     * can be replaced from PowerConfig.
     */
    protected double highLevelWeight = 0.75;
    protected double lightLevelWeight = 0.3;
    /**
     * Request costs are divided by 1000 in reqPowerOf, while ping costs are used as they are in
     * pingPowerOf.
     */
    protected double wifiReqPower = 0.004;
    protected double cellReqPower = 0.04;
    protected double wifiPingPower = 0.04;
    protected double cellPingPower = 0.4;
    /**
     * 20 × 1024 × 1024 = 20971520 bytes per 3600 units of duration; summarize scales it by the
     * window length to set everForeground.
     */
    protected long trafficThreshold = 20 * 1024 * 1024;
    /**
     * Read once from config (default 1) and passed to PowerStat.isAbove and PowerStat.fromPercent,
     * which gate and build every consumer item.
     */
    protected final int powerThreshold;
    protected int calcCount;
    /**
     * Multiplier for ping cost while screenChanged is true; the default of 1.0 leaves the cost
     * unchanged.
     */
    private final double pushScreenOnRatio;
    /**
     * Set in summarize and again in calcAll, then read by calcPingPower and copied to
     * everScreenOn.
     */
    private boolean screenChanged;

    /**
     * Each configured value falls back to the current field default when absent.
     */
    public BaseCalculator() {
        this.powerThreshold = PowerConfig.getInstance().getInt("mpcPowerThreshold", 1);
        this.pushScreenOnRatio = PowerConfig.getInstance().getDouble("pushScrOnRatio", 1.0);
        this.highLevelWeight = PowerConfig.getInstance().getDouble("highLevelWeights", highLevelWeight);
        this.lightLevelWeight = PowerConfig.getInstance().getDouble("lightLevelWeights", lightLevelWeight);
        this.wifiReqPower = PowerConfig.getInstance().getDouble("wifiReqPower", wifiReqPower);
    }


    /**
     * Turns each process's CPU time delta into power and files it under a source index. Processes
     * mapped to index 11 are pooled into one entry and also itemised separately. The process with
     * the largest delta decides which index receives the consumer list.
     */
    private void calcCpuPower(PowerSource src, CpuJiffiesData cpuCur, CpuJiffiesData cpuLast) {

        StringBuilder cpuBuilder = new StringBuilder();
        double cpuRate = cpuRate();
        long maxCpuTime = 0;
        long totalCpuTime = 0;
        double totalCpuPower = 0.0;
        Map<String, Integer> stubItemMap = new HashMap<>();
        String minorTag = "";
        int minorSource = 0;
        long myProcCpuTime = 0;
        for (Map.Entry<String, Long> entry : cpuCur.durations.entrySet()) {
            Long cur = entry.getValue();
            Long last = (Long) NullSafeOps.safeMapGet(cpuLast.durations, entry.getKey());
            // A process missing from the last snapshot, or with 0 there, gets last = cur, so its
            // first appearance counts as 0 rather than as its whole total.
            if (last == null || UnboxGuard.unboxLong(last) == 0) {
                last = cur;
            }
            // A counter that went backwards (e.g. last 800, cur 300) is treated as restarted, so
            // the full 300 is counted.
            if (UnboxGuard.unboxLong(last) > UnboxGuard.unboxLong(cur)) {
                last = 0L;
                Logger.i(tag, "wrong cpu time: last %s > cur %s, reset last 0 !", last, cur);
            }
            long procCpuTime = UnboxGuard.unboxLong(cur) - UnboxGuard.unboxLong(last);
            String procName = entry.getKey();

            String processName = PowerSource.getCpuSourceByProcess(procName);
            // Example: a delta of 1200 at the default rate gives 1200 × 60 / 3600000 = 0.02.
            double procCpuPowerRate = (procCpuTime) * cpuRate;
            int processIndex = PowerSource.getSourceIndex(processName);
            // 11: 其他进程，汇总后统一记录
            if (processIndex == 11) {
                myProcCpuTime += procCpuTime;
                NullSafeOps.safeMapPut(stubItemMap, procName, (int) procCpuTime);
                // indexOf returns -1 when there is no ':', so the +1 yields 0 and the whole name
                // is kept.
                cpuBuilder.append(SafeOperations.safeSubstring(procName, procName.indexOf(':') + 1 ));
                cpuBuilder.append(" ");
                cpuBuilder.append(procCpuTime);
                cpuBuilder.append("/");
                cpuBuilder.append(cur);
                cpuBuilder.append(", ");
            } else {
                // 更新主要统计
                src.setSourceData(processIndex, procCpuTime, procCpuPowerRate);
                cpuBuilder.append(processName);
                cpuBuilder.append(" ");
                cpuBuilder.append(procCpuTime);
                cpuBuilder.append("/");
                cpuBuilder.append(cur);
                cpuBuilder.append(", ");
            }
            totalCpuTime += procCpuTime;
            // The comparison is strict, so on a tie the entry met first in map order stays the top
            // process.
            if (procCpuTime > maxCpuTime) {
                maxCpuTime = procCpuTime;
                minorTag = processName;
                minorSource = processIndex;
            }
            totalCpuPower += procCpuPowerRate;
        }
        List<PowerStat> powerItems = new ArrayList<>();
        if (!stubItemMap.isEmpty()) {
            // Pooled processes compete for the top slot as one unit, which can put CpuOthers ahead
            // of every single process.
            src.setSourceData(11, myProcCpuTime, myProcCpuTime * cpuRate);
            if (myProcCpuTime > maxCpuTime) {
                minorTag = "CpuOthers";
                maxCpuTime = myProcCpuTime;
                minorSource = 11;
            }
            // An empty last map makes each pooled process's diff equal to its whole delta; only
            // the top 5 by power are kept when there are more.
            List<PowerStat> otherProcPowerList = collectTopItems(totalCpuPower, new HashMap<>(),
                    stubItemMap, cpuRate, 5);
            if (otherProcPowerList != null) {
                powerItems.addAll(otherProcPowerList);
            }
        }
        double alarmSetUpSpent = src.getDuration(16);
        if (alarmSetUpSpent > 0) {
            List<PowerStat> alarmList = collectItems(alarmSetUpSpent, cpuLast.alarmCounts, cpuCur.alarmCounts, cpuRate);
            if (alarmList != null) {
                powerItems.addAll(alarmList);
                src.mainPowerConsumers.addAll(alarmList);
            }
        }

        // Sensor items are priced at the CPU rate and capped by total CPU power.
        List<PowerStat> sensorItems = collectItems(totalCpuPower, cpuLast.sensorHits, cpuCur.sensorHits, cpuRate);
        if (sensorItems != null) {
            powerItems.addAll(sensorItems);
        }
        // All collected items go to the top process's index, or to index 0 when no delta was
        // positive.
        src.setConsumers(minorSource, powerItems);
        // The per-task breakdown runs only when both snapshots carry task stats and index 2 had
        // the largest delta.
        if (!cpuLast.processStats.isEmpty() && !cpuCur.processStats.isEmpty() && minorSource == 2) {
            List<CpuTaskRecord> cpuTaskRecords = new ArrayList<>();
            for (Map.Entry<String, CpuTaskRecord> procStatEntry : cpuCur.processStats.entrySet()) {
                CpuTaskRecord procLast = (CpuTaskRecord) NullSafeOps.safeMapGet(cpuLast.processStats, procStatEntry.getKey());
                if (procLast == null) {
                    CpuTaskRecord cur = procStatEntry.getValue();
                    cpuTaskRecords.add(new CpuTaskRecord(cur));
                    continue;
                }
                CpuTaskRecord cur = procStatEntry.getValue();
                // Tasks where neither the count nor the CPU time grew are left out.
                if (cur.count > procLast.count || cur.cpuTime > procLast.cpuTime) {
                    cpuTaskRecords.add(new CpuTaskRecord(cur.name, cur.cpuTime - procLast.cpuTime, cur.count - procLast.count));
                    // Once the list passes 10 entries, it is sorted by count, highest first, and
                    // cut to 10.
                    if (NullSafeOps.safeListSize(cpuTaskRecords) > 10) {
                        Collections.sort(cpuTaskRecords, (o1, o2) -> Integer.compare(o2.count, o1.count));
                        cpuTaskRecords = cpuTaskRecords.subList(0, 10);
                    }
                }
            }
            src.mainThreadTasks.addAll(cpuTaskRecords);
        }

        // Example: a largest delta of 300 out of a total of 1200 logs 25%; a total of 0 logs 100%.
        int minorProcRatio = totalCpuTime > 0 ? (int) (maxCpuTime * 100 / totalCpuTime) : 100;
        Logger.i(tag, "proc cpu time " + cpuBuilder + "and [" + minorTag + "] consume " + minorProcRatio + "%");
    }

    /**
     * Prices the combined tx and rx byte deltas of Wi-Fi and cellular at their own rates. Nothing
     * is recorded unless both snapshots have network data.
     */
    private void calcTrafficPower(PowerSource src, NetSnapshotData netCur, NetSnapshotData netLast) {
        if (netCur == null || netLast == null) {
            return;
        }
        long wifiDelta = netCur.wifiInfo.txBytes - netLast.wifiInfo.txBytes + netCur.wifiInfo.rxBytes - netLast.wifiInfo.rxBytes;
        long cellularDelta = netCur.mobileInfo.txBytes - netLast.mobileInfo.txBytes + netCur.mobileInfo.rxBytes - netLast.mobileInfo.rxBytes;
        // Example: 1,000,000 cellular bytes and 2,000,000 Wi-Fi bytes give 0.175 + 0.3 = 0.475.
        double power = cellularRate() * cellularDelta + wifiRate() * wifiDelta;
        long traffic = cellularDelta + wifiDelta;
        src.setSourceData(5, traffic, power);

        List<PowerStat> powerItems = new ArrayList<>();
        String srcName = ProcessNames.getNetworkTypeName(netCur.curNetType);
        // The first item is named after the current network type and carries the bytes of both
        // types, cast to int.
        PowerStat stubTraffic = createItem(srcName, (int) traffic, power);
        if (stubTraffic != null) {
            powerItems.add(stubTraffic);
        }
        // Per-key traffic items all use one rate, chosen from the current network type name.
        List<PowerStat> trafficList = collectItems(power, netLast.traffics, netCur.traffics,
                NullSafeOps.safeStringEquals("wifi", srcName) ? wifiRate() : cellularRate());
        if (trafficList != null) {
            powerItems.addAll(trafficList);
        }
        if (!powerItems.isEmpty()) {
            src.setConsumers(5, powerItems);
        }
    }

    public double cpuRate() {
        return cpuPower / 3600000.0;
    }

    protected double wakeLockRate() {
        return wakeLockPower / 3600000.0;
    }

    protected double sensorRate() {
        return sensorPower / 3600000.0;
    }

    protected double alarmRate() {
        return alarmPower / 3600000.0;
    }

    public double cellularRate() {
        return cellularPower / rateDivisor;
    }

    protected double wifiRate() {
        return wifiPower / rateDivisor;
    }

    /**
     * With the defaults, type 1 gives 0.004 / 1000 = 4e-6 per request, type 2 gives 4e-5, and any
     * other type gives 0, which zeroes request power.
     */
    protected double reqPowerOf(int netType) {
        double powerValue;
        switch (netType) {
            case 1:
                powerValue = wifiReqPower;
                break;
            case 2:
                powerValue = cellReqPower;
                break;
            default:
                powerValue = 0.0;
                break;
        }
        return powerValue / 1000;
    }

    /**
     * Unlike reqPowerOf, this value is not divided: type 1 gives 0.04 and type 2 gives 0.4.
     */
    protected double pingPowerOf(int netType) {
        double pingPower;
        switch (netType) {
            case 1:
                pingPower = wifiPingPower;
                break;
            case 2:
                pingPower = cellPingPower;
                break;
            default:
                pingPower = 0.0;
                break;
        }
        return pingPower;
    }

    private double scaledPingPower(int netType, boolean screenChanged) {
        double pingPower = pingPowerOf(netType);
        if (screenChanged) {
            pingPower *= pushScreenOnRatio;
        }
        return pingPower;
    }

    /**
     * Finds the host with the largest request-count increase and charges only that increase, at
     * the per-request rate of the current network type. That power is then spread evenly over the
     * summed count delta to price the long-link, alarm and request items.
     */
    protected void calcNetReqPower(PowerSource src, NetSnapshotData screenOnEnd, NetSnapshotData last) {
        StringBuilder builder = new StringBuilder();
        // Map<Host, req count>
        String mainHost = "";
        long maxHostConnReq = 0;
        for (Map.Entry<String, Long> entry : screenOnEnd.reqDensity.entrySet()) {
            Long lastCount = (Long) NullSafeOps.safeMapGet(last.reqDensity, entry.getKey());
            // A host that is new in this window counts from 0.
            if (lastCount == null) {
                lastCount = 0L;
            }
            long cnt = UnboxGuard.unboxLong(entry.getValue()) - UnboxGuard.unboxLong(lastCount);
            // A negative delta is treated as a restarted counter, so the current value is used
            // whole.
            if (cnt < 0) {
                Logger.i(tag, "wrong net req density " + cnt + ", and set to " + entry.getValue());
                cnt = UnboxGuard.unboxLong(entry.getValue());
            }
            if (cnt > maxHostConnReq) {
                mainHost = entry.getKey();
                maxHostConnReq = cnt;
            }
            if (cnt > 0) {
                builder.append(entry.getKey());
                builder.append(" ");
                builder.append(cnt);
                builder.append(", ");
            }
        }
        // Example: hosts A 10→25 and B 0→8 give a maximum of 15; on Wi-Fi that is 15 × 4e-6 =
        // 6e-5.
        double power = maxHostConnReq * reqPowerOf(screenOnEnd.curNetType);
        src.setSourceData(4, maxHostConnReq, power);
        int countDelta = screenOnEnd.sumCounts() - last.sumCounts();
        // A count delta of 0 or less sets the per-item price to 0.
        double avgPush = countDelta > 0 ? power / countDelta : 0.0;
        List<PowerStat> powerItems = new ArrayList<>();
        PowerStat stubConnection = createItem("llk",
                screenOnEnd.longLink - last.longLink, avgPush);
        if (stubConnection != null) {
            powerItems.add(stubConnection);
        }
        // Alarm items here are limited to the top 5; request items use the default limit of 10.
        List<PowerStat> alarmList = collectTopItems(power, last.alarmCounts, screenOnEnd.alarmCounts, avgPush, 5);
        if (alarmList != null) {
            powerItems.addAll(alarmList);
        }
        List<PowerStat> connList = collectItems(power, last.reqCounts, screenOnEnd.reqCounts, avgPush);
        if (connList != null) {
            powerItems.addAll(connList);
        }
        src.setConsumers(4, powerItems);
        Logger.i(tag, "net req density, " + builder + "and max [" + mainHost + "] " + maxHostConnReq + ", power " + power);
    }

    /**
     * Charges the increase in failed requests at the ping rate, scaled while screenChanged is
     * true. A drop in the counter counts as 0.
     */
    protected void calcPingPower(PowerSource src, NetSnapshotData screenOnEnd, NetSnapshotData last) {
        double pingPower = scaledPingPower(screenOnEnd.curNetType, screenChanged);
        long avgPing = Math.max(screenOnEnd.reqFail - last.reqFail, 0);
        double power = avgPing * pingPower;
        src.setSourceData(3, avgPing, power);
        List<PowerStat> powerItems = new ArrayList<>();
        // This item's delta is the push-count increase, while the charged amount comes from failed
        // requests.
        PowerStat stubPush = createItem("ping",
                screenOnEnd.pushCount - last.pushCount, pingPower);
        if (stubPush != null) {
            powerItems.add(stubPush);
        }
        List<PowerStat> pushList = collectItems(power, last.pushCounts, screenOnEnd.pushCounts, pingPower);
        if (pushList != null && !pushList.isEmpty()) {
            powerItems.addAll(pushList);
        }
        if (!powerItems.isEmpty()) {
            src.setConsumers(3, powerItems);
        }
    }

    /**
     * <pre>
     *   wakelock 耗电计算
     *   只统计增加的时间，减少时不统计
     * </pre>
     */
    protected void calcWakeLockPower(PowerSource src, AlarmSensorStats sleepCur, AlarmSensorStats sleepLast) {
        double wakeLockPower = wakeLockRate();
        // Example: totals 5000 → 8000 give 3000; a fall to 4000 gives 0 and no power.
        long wakeLockConsumeTime = (sleepCur.wakeLockTimeTotal >= sleepLast.wakeLockTimeTotal) ? sleepCur.wakeLockTimeTotal - sleepLast.wakeLockTimeTotal : 0L;
        double power = wakeLockPower * wakeLockConsumeTime;
        src.setSourceData(6, wakeLockConsumeTime, power);
        List<PowerStat> wakeLockList = collectItems(power, sleepLast.wakeLockTotalCountMap, sleepCur.wakeLockTotalCountMap, wakeLockPower);
        src.setConsumers(6, wakeLockList);
        if (wakeLockConsumeTime > 0) {
            Logger.i(tag, "wake lock consume time(ms) : " + wakeLockConsumeTime + ", power " + PowerUtils.formatDouble(power));
        }
    }

    /**
     * <pre>
     *   sensor 回调功耗计算
     * </pre>
     */
    protected void calcSensorPower(PowerSource src, AlarmSensorStats sensorCur, AlarmSensorStats sensorLast) {
        double avgSensorHit = sensorRate();
        // 减少时不统计
        long sensorHit = (sensorCur.sensorHitInc >= sensorLast.sensorHitInc) ?
                sensorCur.sensorHitInc - sensorLast.sensorHitInc : 0;
        double power = avgSensorHit * sensorHit;
        src.setSourceData(7, sensorHit, power);
        List<PowerStat> sensorList = collectItems(power, sensorLast.sensorTotalHitCountMap, sensorCur.sensorTotalHitCountMap, avgSensorHit);
        src.setConsumers(7, sensorList);
        if (sensorHit > 0) {
            Logger.i(tag, "sensor hit times : " + sensorHit + ", power " + PowerUtils.formatDouble(power));
        }
    }

    /**
     * <pre>
     *   alarm 回调功耗计算
     * </pre>
     */
    protected void calcAlarmPower(PowerSource src, AlarmSensorStats alarmCur, AlarmSensorStats alarmLast) {
        double avgAlarmHit = alarmRate();
        // 减少时不统计
        long alarmHit = (alarmCur.alarmSetUpTotal >= alarmLast.alarmSetUpTotal) ?
                alarmCur.alarmSetUpTotal - alarmLast.alarmSetUpTotal : 0;
        double power = avgAlarmHit * alarmHit;
        src.setSourceData(8, alarmHit, power);
        // With the base alarmPower of 0, alarmRate is 0 and every alarm item carries 0 power
        // unless a subclass overrides alarmRate.
        List<PowerStat> alarmList = collectItems(power, alarmLast.alarmTotalSetUpCountMap, alarmCur.alarmTotalSetUpCountMap, avgAlarmHit);
        src.setConsumers(8, alarmList);
        if (alarmHit > 0) {
            Logger.i(tag, "alarm set up count : " + alarmHit + ", power " + PowerUtils.formatDouble(power));
        }
    }

    protected List<PowerStat> collectItems(double totalPower, Map<String, Integer> last, Map<String, Integer> cur, double avgValue) {
        return collectTopItems(totalPower, last, cur, avgValue, 10);
    }

    /**
     * Builds one PowerStat per key whose count rose from last to cur, priced at avgValue per unit.
     * It returns null when either map is null or totalPower does not pass the threshold, so
     * callers must check for null.
     */
    protected List<PowerStat> collectTopItems(double totalPower, Map<String, Integer> last, Map<String, Integer> cur, double avgValue, int topSize) {
        if (last == null || cur == null) {
            return null;
        }
        if (!PowerStat.isAbove(totalPower, powerThreshold)) {
            return null;
        }
        List<PowerStat> sorted = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : cur.entrySet()) {
            Integer lastCount = (Integer) NullSafeOps.safeMapGet(last, entry.getKey());
            // A key missing from last counts from 0, and keys that did not rise are skipped.
            int diff = UnboxGuard.unboxInteger(entry.getValue()) - (lastCount != null ? UnboxGuard.unboxInteger(lastCount) : 0);
            if (diff <= 0) {
                continue;
            }
            // Example: avgValue 0.01 and counts 20 → 50 give 0.3, which is then cut to totalPower
            // if that is smaller.
            double diffPower = avgValue * diff;
            // correct power estimation
            diffPower = Math.min(totalPower, diffPower);
            PowerStat item = PowerStat.fromPercent(entry.getKey(), diff, diffPower, powerThreshold);
            if (item != null) {
                sorted.add(item);
            }
        }

        // Sorted by power descending only when over topSize; the result is a subList view of the
        // sorted list.
        if (NullSafeOps.safeListSize(sorted) > topSize) {
            Collections.sort(sorted, (o1, o2) -> Integer.compare(o2.power, o1.power));
            List<PowerStat> topItems = sorted.subList(0, topSize);
            Logger.i(tag, "mpc list size " + NullSafeOps.safeListSize(sorted) + ", shrink to " + topItems);
            return topItems;
        }
        return sorted;
    }

    public PowerStat createItem(String name, int delta, double power) {
        return PowerStat.fromPercent(name, delta, power, powerThreshold);
    }

    @Override
    public void reset() {
        calcCount = 0;
    }

    /**
     * Sets screenChanged first because calcPingPower reads it. The wake-lock, sensor and alarm
     * steps all compare cur.alarmStats with last.alarmStats.
     */
    protected void calcAll(PowerSource src, PowerSession cur, PowerSession last) {
        // True when the screen is on now or the sample rate differs between the two sessions.
        screenChanged = !AppStateMonitor.getInstance().isScreenOff() || cur.sampleRate != last.sampleRate;
        calcCpuPower(src, cur.cpuData, last.cpuData);
        calcTrafficPower(src, cur.netData, last.netData);
        // 非充电且灭屏时，统计请求与 ping 耗电
        if (!AppStateMonitor.getInstance().isCharging() && AppStateMonitor.getInstance().isScreenOff()) {
            calcNetReqPower(src, cur.netData, last.netData);
            calcPingPower(src, cur.netData, last.netData);
        }

        calcWakeLockPower(src, cur.alarmStats, last.alarmStats);
        calcSensorPower(src, cur.alarmStats, last.alarmStats);
        calcAlarmPower(src, cur.alarmStats, last.alarmStats);

    }

    /**
     * Reads state.level, so it must run after levelOf has set it.
     */
    public boolean needsReport(PowerState state) {
        // 仅最高等级且未充电、未亮屏时上报
        return state.level >= 4 && !state.charging && !state.everScreenOn;
    }

    @Override
    public PowerState summarize(PowerSession cur, PowerSession last) {
        Logger.i(tag, "powerConsumeSummary");
        calcCount++;
        int calWindow = AppStateMonitor.getInstance().getCalcWindow();
        screenChanged = !AppStateMonitor.getInstance().isScreenOff() || cur.sampleRate != last.sampleRate;
        int duration =  (int) (cur.startTime - last.startTime);
        PowerState state = new PowerState();
        PowerSource src = state.mode;
        calcAll(src, cur, last);
        Logger.i(tag, "C " + calcCount + ", power: " + src.toReportMap().toString() + " @" + duration);
        Logger.i(tag, "powerSource: " + src);
        state.everScreenOn = screenChanged;
        state.duration = duration;
        state.sampleCount = calWindow;
        state.wakeCount = cur.netData.curNetType;
        // Example: with duration 600 the limit is 20971520 × 600 / 3600 = 3495253 bytes in long
        // arithmetic; more traffic than that sets everForeground.
        state.everForeground = src.getDuration(5) > trafficThreshold * state.duration / 3600;
        state.power = src.getTotalPower();
        state.mobilePowerLevel = src.getTopSourceIndex();
        // Example: a configured threshold of 36 and a window of 600 give 36 × 600 / 3600 = 6.0.
        state.threshold = AppStateMonitor.getInstance().getPowerThreshold() * calWindow / 3600.0;
        // Example: a duration of 600 gives 4.2 when not charging and 18 when charging.
        state.hpThreshold = duration * (AppStateMonitor.getInstance().isCharging() ? 0.03 : 0.007);
        state.netType = (int) src.getDuration(3);
        state.startTime = src.getDuration(4);
        state.startSnap = cur;
        state.endSnap = last;
        // levelOf must run after power and both thresholds are set, and needsReport must run after
        // levelOf.
        state.level = levelOf(state);
        state.hpNotice = needsReport(state);
        return state;
    }

}
