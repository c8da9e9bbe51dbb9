/*
 * Estimates CPU energy from two samples. collectData stores the summed CPU time of the app's
 * processes, and a per-pid snapshot of jiffies for each cluster and speed step, into a session.
 * calcPower then compares the current session with the last one. The base part multiplies the
 * profile's cpu.active average by the growth in summed CPU time. calcProcessPower then splits that
 * same time across every pid, cluster and step in proportion to jiffy growth, and adds energy at
 * the profile's step and cluster averages. Support needs the profile to report at least one
 * cluster, and availability also needs a positive cpu.active average.
 */
package com.valdanor.pinduoduo.power_monitor.feature;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.power.base.PowerProfile;
import com.valdanor.pinduoduo.power_monitor.data.CpuJiffiesData;
import com.valdanor.pinduoduo.power_monitor.data.PowerRecord;
import com.valdanor.pinduoduo.power_monitor.data.PowerSession;
import com.valdanor.pinduoduo.power_monitor.stats.ProcessCountReporter;
import com.valdanor.pinduoduo.process_stats.PowerIpcManager;
import com.valdanor.pinduoduo.process_stats.utils.PowerProcessUtils;
import com.valdanor.pinduoduo.process_stats.utils.ProcInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CpuPowerFeature extends AbstractPowerFeature {
    /**
     * Step count for each cluster, taken from the profile; only its length is read, to decide
     * support.
     */
    int[] clusterSteps;

    public CpuPowerFeature(PowerProfile profile) {
        super(profile);
        this.clusterSteps = new int[profile.getNumCpuClusters()];

        for (int i = 0; i < this.clusterSteps.length; ++i) {
            this.clusterSteps[i] = profile.getNumSpeedStepsInCluster(i);
        }

        Logger.i("CpuPowerFeature", "clusterSteps == " + Arrays.toString(this.clusterSteps));
    }

    /**
     * Sums energy over pids present in both snapshots; pids missing from either are skipped, and a
     * mismatched cluster is kept as an empty entry in that pid's list.
     */
    private double calcProcessPower(Map<Integer, List<long[]>> curJiffies, Map<Integer, List<long[]>> lastJiffies, long duration) {
        Map<Integer, List<long[]>> diffs = new HashMap<>();
        // For each pid in the current snapshot, builds a list of per-cluster arrays holding how
        // much each step's jiffies grew.
        for (Integer pidKey : curJiffies.keySet()) {
            int pid = UnboxGuard.unboxInteger(pidKey);
            List<long[]> curClusterJiffies = (List)NullSafeOps.safeMapGet(curJiffies, pid);
            List<long[]> lastClusterJiffies = (List)NullSafeOps.safeMapGet(lastJiffies, pid);
            List<long[]> pidDltClusterJiffies = new ArrayList<>();
            if (curClusterJiffies == null || lastClusterJiffies == null) {
                Logger.i("CpuPowerFeature", "pid " + pid + " clusterData empty");
            } else {
                for(int i = 0; i < NullSafeOps.safeListSize(curClusterJiffies); ++i) {
                    long[] curJiffiesData = (long[])NullSafeOps.safeListGet(curClusterJiffies, i);
                    long[] lastJiffiesData = (long[])NullSafeOps.safeListGet(lastClusterJiffies, i);
                    // Arrays are subtracted only when both exist and have the same step count.
                    if (curJiffiesData != null && lastJiffiesData != null && curJiffiesData.length == lastJiffiesData.length) {
                        long[] dltJiffies = new long[curJiffiesData.length];

                        for(int j = 0; j < curJiffiesData.length; ++j) {
                            long curStepData = NullSafeOps.safeLongArrayGet(curJiffiesData, j);
                            long lastStepData = NullSafeOps.safeLongArrayGet(lastJiffiesData, j);
                            // A step whose counter went down stays 0 rather than going negative;
                            // for example, 500 after 520 counts nothing, while 530 after 520
                            // counts 10.
                            if (curStepData >= lastStepData) {
                                dltJiffies[j] = curStepData - lastStepData;
                            }
                        }

                        // Inserts at i; a mismatched cluster gets an empty entry so indexes
                        // keep matching the profile's cluster numbers.
                        NullSafeOps.safeListAdd(pidDltClusterJiffies, i, dltJiffies);
                    } else {
                        Logger.i("CpuPowerFeature", "pid " + pid + " cluster " + i + " data error");
                        NullSafeOps.safeListAdd(pidDltClusterJiffies, i, new long[0]);
                    }
                }

                NullSafeOps.safeMapPut(diffs, pid, pidDltClusterJiffies);
            }
        }

        // Total jiffy growth over all pids, clusters and steps. Each pid's share is taken against
        // this total, so the times of all pids add up to the whole duration.
        long totalJiffies = 0L;
        for (Map.Entry<Integer, List<long[]>> diffEntry : diffs.entrySet()) {
            List<long[]> diffCluster = diffEntry.getValue();

            for(int clusterIndex = 0; clusterIndex < NullSafeOps.safeListSize(diffCluster); ++clusterIndex) {
                long[] perClusterStepJiffies = (long[])NullSafeOps.safeListGet(diffCluster, clusterIndex);

                for(int stepIndex = 0; stepIndex < perClusterStepJiffies.length; ++stepIndex) {
                    totalJiffies += NullSafeOps.safeLongArrayGet(perClusterStepJiffies, stepIndex);
                }
            }
        }

        Logger.i("CpuPowerFeature", " jiffySum == " + totalJiffies);
        // With no growth anywhere there is nothing to split, and returning here also keeps
        // calcPidPower from dividing by zero.
        if (totalJiffies <= 0L) {
            return 0.0;
        }

        double totalPower = 0.0;
        for (Map.Entry<Integer, List<long[]>> entry : diffs.entrySet()) {
            totalPower += this.calcPidPower(duration, totalJiffies, UnboxGuard.unboxInteger(entry.getKey()), entry.getValue());
        }

        return totalPower;
    }

    /**
     * For each cluster, adds the energy of each step's share of periodTime at that step's average,
     * plus the energy of the cluster's whole share at the cluster average.
     */
    private double calcPidPower(long periodTime, long totalJiffies, int pid, List<long[]> pidClusterJiffies) {
        if (pidClusterJiffies.isEmpty()) {
            Logger.i("CpuPowerFeature", pid + " dlt data error");
            return 0.0;
        } else {
            Logger.i("CpuPowerFeature", pid + " jiffySum == " + totalJiffies);
            if (totalJiffies <= 0L) {
                return 0.0;
            } else {
                double clusterPower = 0.0;

                for(int i = 0; i < NullSafeOps.safeListSize(pidClusterJiffies); ++i) {
                    long[] perClusterStepJiffies = (long[])NullSafeOps.safeListGet(pidClusterJiffies, i);
                    Logger.i("CpuPowerFeature", pid + " cluster " + i + " perClusterStepJiffies == " + Arrays.toString(perClusterStepJiffies));
                    long clusterUsage = 0L;

                    for(int stepIndex = 0; stepIndex < perClusterStepJiffies.length; ++stepIndex) {
                        long stepJiffies = NullSafeOps.safeLongArrayGet(perClusterStepJiffies, stepIndex);
                        if (stepJiffies > 0L) {
                            clusterUsage += stepJiffies;
                            // The share is computed in float and truncated to whole ms. For
                            // example, 30 of 120 total jiffies over 4000 ms gives 1000 ms; with a
                            // step average of 150 that is 150 * 1000 / 3,600,000 ≈ 0.042.
                            long stepTime = (long)((float) stepJiffies * 1.0F / (float)totalJiffies * (float)periodTime);
                            double stepAverage = this.profile.getAveragePowerForCpuStep(i, stepIndex);
                            double stepPow = this.calcEnergy(stepAverage, stepTime);
                            Logger.i("CpuPowerFeature", "process: %s cluster: %s step: %s average == %s time == %s power == %s", pid, i, stepIndex, stepAverage, stepTime, stepPow);
                            clusterPower += stepPow;
                        }
                    }

                    // clusterUsage holds only this cluster's positive step changes, so an empty
                    // entry gives 0 time and 0 energy.
                    long clusterTime = (long)((float) clusterUsage * 1.0F / (float)totalJiffies * (float)periodTime);
                    double clusterAverage = this.profile.getAveragePowerForCluster(i);
                    double clusterPow = this.calcEnergy(clusterAverage, clusterTime);
                    Logger.i("CpuPowerFeature", "process: %s cluster: %s all average == %s time == %s power == %s", pid, i, clusterAverage, clusterTime, clusterPow);
                    clusterPower += clusterPow;
                }

                return clusterPower;
            }
        }
    }

    /**
     * The names always include one fixed process name, plus every running process with a non-empty
     * name; the set removes duplicates.
     */
    private String[] getProcessNames() {
        Set<String> namesSet = new HashSet<>();
        namesSet.add("com.valdanor.pinduoduo:titan");
        List<ProcInfo> procInfoList = PowerProcessUtils.fastGetRunningAppProcess();
        if (procInfoList != null) {
            Iterator procIterator = NullSafeOps.safeListIterator(procInfoList);

            while(procIterator.hasNext()) {
                ProcInfo procInfo = (ProcInfo)procIterator.next();
                if (!TextUtils.isEmpty(procInfo.name)) {
                    namesSet.add(procInfo.name);
                }
            }
        }

        // Reports the raw process list on every call, including when that list is null.
        ProcessCountReporter processCountReporter = new ProcessCountReporter();
        processCountReporter.reportOnce(procInfoList);
        String[] names = new String[]{};
        return (String[])namesSet.toArray(names);
    }

    private long getTotalCpuTime() {
        String[] names = this.getProcessNames();
        // The sum of the CPU times returned here for these names is the value stored with each
        // sample.
        long[] cpuTime = PowerIpcManager.getInstance().getProcessCpuTime(names);
        int length = cpuTime.length;
        long totalCpuTime = 0L;

        for (int i = 0; i < length; ++i) {
            totalCpuTime += NullSafeOps.safeLongArrayGet(cpuTime, i);
        }

        return totalCpuTime;
    }

    private boolean hasClusters() {
        return this.clusterSteps != null && this.clusterSteps.length > 0;
    }

    @Override
    public void startRecord(Map<String, String> data) {
        super.startRecord(data);
    }

    @Override
    public void stopRecord(Map<String, String> data) {
        super.stopRecord(data);
    }

    @Override
    public boolean isSupported() {
        return this.hasClusters();
    }

    @Override
    public boolean isAvailable() {
        double cpuAverage = this.profile.getAveragePower("cpu.active");
        boolean cpuAverageAvailable = cpuAverage > 0.0;
        Logger.i("CpuPowerFeature", "cpuAverageAvailable == " + cpuAverageAvailable);
        return !cpuAverageAvailable ? false : this.hasClusters();
    }

    @Override
    protected String getTag() {
        return "CpuPowerFeature";
    }

    @Override
    public boolean collectData(PowerSession session) {
        Logger.i("CpuPowerFeature", "cpu collectData");
        // Returns false without touching the session when no clusters are known.
        if (!this.isSupported()) {
            return false;
        } else {
            long startTime = System.currentTimeMillis();
            long cpuTime = this.getTotalCpuTime();
            boolean collectSuccess = false;
            // Only a positive total marks cpuData as enabled; otherwise the session is left as it
            // was and false is returned.
            if (cpuTime > 0L) {
                session.cpuData.enabled = true;
                // The summed CPU time is kept in the field named pid, and calcPower reads it back
                // as a time.
                session.cpuData.pid = cpuTime;
                if (this.clusterSteps != null && this.clusterSteps.length > 0) {
                    Map<Integer, List<long[]>> jiffies = PowerIpcManager.getInstance().getProcessCpuClusterStepsJiffiesInfo();
                    // Clearing before putAll keeps pids from an earlier snapshot in this session
                    // from lingering.
                    session.cpuData.clusterJiffies.clear();
                    session.cpuData.clusterJiffies.putAll(jiffies);
                    Logger.i("CpuPowerFeature", "cpu collect jiffies == " + session.cpuData.describeJiffies());
                }

                collectSuccess = true;
            }

            long endTime = System.currentTimeMillis();
            Logger.i("CpuPowerFeature", "cpu collect cpuTime == " + cpuTime + ", cost == " + (endTime - startTime));
            return collectSuccess;
        }
    }

    @Override
    public double calcPower(PowerSession curSession, PowerSession lastSession, PowerRecord record) {
        // Returns 0 and leaves record untouched unless the profile has a positive cpu.active
        // average and at least one cluster.
        if (!this.isAvailable()) {
            return 0.0;
        } else {
            long calcStartTime = System.currentTimeMillis();
            CpuJiffiesData curData = curSession.cpuData;
            CpuJiffiesData lastData = lastSession.cpuData;
            // Both samples must have been collected with a positive CPU time.
            if (curData.enabled && lastData.enabled) {
                Long curTime = curData.pid;
                Long lastTime = lastData.pid;
                Logger.i("CpuPowerFeature", "cpu calc curTime == %s, lastTime == %s", curTime, lastTime);
                // Growth of summed CPU time between the samples, used as milliseconds. For
                // example, 125,000 minus 120,000 gives 5,000, and an average of 100 gives 100 *
                // 5,000 / 3,600,000 ≈ 0.139.
                long duration = UnboxGuard.unboxLong(curTime) - UnboxGuard.unboxLong(lastTime);
                double average = this.profile.getAveragePower("cpu.active");
                double power = this.calcEnergy(average, duration);
                Logger.i("CpuPowerFeature", "cpu calc average == %s, time == %s, power == %s", average, duration, power);
                // The base energy is already computed and logged, but a duration of zero or less
                // returns 0 without writing record.
                if (duration <= 0L) {
                    return 0.0;
                } else {
                    // The same duration is split by jiffies, so the step and cluster energy is
                    // added on top of the base cpu.active energy.
                    double dltPower = this.calcProcessPower(curData.clusterJiffies, lastData.clusterJiffies, duration);
                    double finalPower = power + dltPower;
                    long calcEndTime = System.currentTimeMillis();
                    Logger.i("CpuPowerFeature", "final power == %s, cost == %s", finalPower, calcEndTime - calcStartTime);
                    record.cpuPower = finalPower;
                    return finalPower;
                }
            } else {
                Logger.i("CpuPowerFeature", "calc return by not collected");
                return 0.0;
            }
        }
    }
}
