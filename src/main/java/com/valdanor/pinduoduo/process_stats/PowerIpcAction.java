/*
 * Runs in the process being measured and turns a numeric action id into a string answer for the
 * IPC layer, using data from PowerSdk, ProcStat and PowerProfile. handleAction dispatches each
 * known id to one private helper; ids 7 and 8 start or stop CPU tracing and return null, as do
 * unknown ids. The statsStarted flag is shared between those two actions and getTaskStats, which
 * starts tracing itself on first use. Results are strings (a number, JSON or a list's toString)
 * that PowerIpcProxy parses on the calling side.
 */
package com.valdanor.pinduoduo.process_stats;

import android.os.Process;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.power.base.PowerProfile;
import com.valdanor.pinduoduo.power.base.PowerSdk;
import com.valdanor.pinduoduo.power.base.cpu.TaskRecord;
import com.valdanor.pinduoduo.power.base.util.ProcStat;
import com.valdanor.pinduoduo.process_stats.counter.ProcCounter;
import com.valdanor.pinduoduo.process_stats.utils.CpuStepSnapshot;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class PowerIpcAction {
    public static String handleAction(int actionId) {
        // Ids without a case fall through to the shared null return, as do 7 and 8 after their
        // side effect.
        switch (actionId) {
            case 1:
                return getProcessCpuTime(Process.myPid());
            case 2:
                return getPowerInfo();
            case 3:
                return getTaskStats();
            case 7:
                startStatsTasks();
                break;
            case 8:
                stopStatsTasks();
                break;
            case 9:
                return getCurrentPageInfo();
            case 6:
                return getMecoPages();
            case 11:
                return getProfileInfo(Process.myPid());
            default:
                break;
        }
        return null;
    }

    private static String getProcessCpuTime(int pid) {
        // Receives the current process id from handleAction; the proxy parses the decimal string
        // back with Long.parseLong.
        long cpuTime = ProcStat.getProcessCpuTime(pid);
        Logger.i("PowerIpc.Action", "got proc cpu time " + cpuTime);
        return String.valueOf(cpuTime);
    }

    private static String getPowerInfo() {
        // The proxy reads this with Boolean.parseBoolean, so only a case-insensitive "true" counts
        // as live.
        return PowerSdk.getInstance().getLiveStatus();
    }

    private static void startStatsTasks() {
        Logger.i("PowerIpc.Action", "start stats tasks");
        PowerSdk.getInstance().startCpuTrace();
        // Set after tracing starts so getTaskStats will not start it a second time.
        statsStarted = true;
    }

    private static void stopStatsTasks() {
        Logger.i("PowerIpc.Action", "stop stats tasks");
        PowerSdk.getInstance().stopCpuTrace();
        statsStarted = false;
    }

    /**
     * Starts false, so the first getTaskStats call turns tracing on.
     */
    private static boolean statsStarted = false;

    private static String getTaskStats() {
        if (!statsStarted) {
            // A stats request made before action 7 starts tracing, and tracing stays on until
            // action 8.
            startStatsTasks();
        }
        List<TaskRecord> records = new ArrayList<>();
        List<TaskRecord> starts = new ArrayList<>();
        // Fills both lists, which are passed in as output parameters.
        PowerSdk.getInstance().onCpuTasksChanged(records, starts);
        // Keeps the 10 records with the largest count: with 15 records, sorting by count from
        // largest down and then trimming from the end drops the 5 smallest.
        if (NullSafeOps.safeListSize(records) > 10) {
            Collections.sort(records, PowerIpcAction::compareByCount);
            while (NullSafeOps.safeListSize(records) > 10) {
                records.remove(NullSafeOps.safeListSize(records) - 1); // O(1)
            }
        }
        if (!starts.isEmpty()) {
            if (NullSafeOps.safeListSize(starts) > 10) {
                // Starts are ranked by times from largest down and cut to the first 10, so the
                // result holds at most 20 entries, with the count-ranked records first.
                Collections.sort(starts, PowerIpcAction::compareByTimes);
                starts = starts.subList(0, 10);
            }
            records.addAll(starts);
        }
        Logger.i("PowerIpc.Action", "got task stats: " + NullSafeOps.safeListSize(starts) + "/"
                + NullSafeOps.safeListSize(records) + ", " + records);

        // The proxy parses this text with JSONArray, building one TaskRecord per element.
        return records.toString();
    }

    private static String getCurrentPageInfo() {
        Map<String, String> currentPageMap = getCurrentPageMap();
        if (currentPageMap == null) {
            // Returns an empty string, not null; the proxy treats both the same through
            // TextUtils.isEmpty.
            return "";
        }
        return JSONFormatUtils.toJson(currentPageMap);
    }

    private static Map<String, String> getCurrentPageMap() {
        return PowerSdk.getInstance().getPageInfoMap();
    }

    private static String getMecoPages() {
        Map<String, Long> meco = PowerSdk.getInstance().getCpuStats();
        Logger.d("PowerIpc.Action", "meco page " + meco);
        // Returning null for missing data makes the proxy's TextUtils.isEmpty check yield null.
        if (meco == null || meco.isEmpty()) {
            return null;
        }
        // More than 20 entries is treated as invalid and logged, and nothing is returned rather
        // than a truncated list.
        if (NullSafeOps.safeMapSize(meco) > 20) {
            Logger.e("PowerIpc.Action", "wrong meco page count " + NullSafeOps.safeMapSize(meco));
            return null;
        }
        List<ProcCounter> pages = new ArrayList<>();
        for (Map.Entry<String, Long> item : meco.entrySet()) {
            // Only positive times become ProcCounter entries; zero or negative values are only
            // logged.
            if (UnboxGuard.unboxLong(item.getValue()) > 0) {
                ProcCounter page = new ProcCounter(item.getKey(),
                        UnboxGuard.unboxLong(item.getValue()));
                pages.add(page);
            } else {
                Logger.i("PowerIpc.Action", "wrong meco page time " + item.getKey()
                        + "=" + item.getValue());
            }
        }

        return pages.toString();
    }

    private static String getProfileInfo(int pid) {
        try {
            // The whole body is inside try, so any failure while reading the profile is logged and
            // falls through to the empty-string return.
            PowerProfile profile = PowerProfile.getInstance(NewBaseApplication.getContext());
            if (profile != null) {
                int clusterCount = profile.getNumCpuClusters();
                // One slot per CPU cluster, each holding that cluster's number of speed steps; for
                // example, 2 clusters with 5 and 8 steps give [5, 8].
                int[] cpuSteps = new int[clusterCount];
                for (int clusterIdx = 0; clusterIdx < clusterCount; ++clusterIdx) {
                    cpuSteps[clusterIdx] = profile.getNumSpeedStepsInCluster(clusterIdx);
                }
                CpuStepSnapshot snapshot = new CpuStepSnapshot(pid, cpuSteps);
                // The proxy decodes this JSON as a list of long arrays.
                return JSONFormatUtils.toJson(snapshot.toClusterSteps());
            }
        } catch (Exception e) {
            Logger.w("PowerIpc.Action", e);
        }
        return "";
    }

    private static int compareByTimes(TaskRecord task1, TaskRecord task2) {
        return Integer.compare(task2.getTimes(), task1.getTimes()); // 从大到小排序times
    }

    private static int compareByCount(TaskRecord task1, TaskRecord task2) {
        return Long.compare(task2.getCount(), task1.getCount()); // 从大到小排序count
    }
}
