/*
 * Measures the disk use of locally installed components and sends it as stats through the
 * context's StatsReporter. scheduleReport reads the stored last-report time, and when more than a
 * day has passed it queues reportAll on a background pool. reportAll runs the directory report,
 * then the per-group report, and only then stores the new time. The directory report covers
 * configured name prefixes, an overall total with incremental and empty directory sizes, each
 * directory, and a subtotal. The group report sums sizes per group name. Sizes are divided by 1024
 * before sending, except per-directory values, which go out as the file manager returns them.
 */
package com.valdanor.pinduoduo.arch.vita.storage;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiskSpaceMonitor {
    /**
     * Rounds half up to two places after widening the float to its exact binary value, e.g.
     * 2.5678f becomes 2.57, then narrows the result back to float.
     */
    public static float roundToTwoDecimals(float value) {
        // 使用 BigDecimal 对象来进行精确的四舍五入
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    private static final String TAG = "Vita.DiskSpaceMonitor";

    /**
     * Filled in place by the file manager's calculateTakeUpSpace, then read by reportTotalSize;
     * every field starts at zero.
     */
    public static class DirSizeStats {
        public long totalSize = 0;
        public long incDirSize = 0;
        public long emptyDirSize = 0;
    }

    /**
     * Each map value pair holds (total size, component count). For example, two components of
     * group "g" sized 2048 and 1024 end as (3072, 2) and are sent as diskSize 3.0 with compCount
     * 2. A null component list sends nothing.
     */
    private void reportMcmGroupSize() {
        Logger.i(TAG, "reportMcmGroupSize");
        VitaManager.StatsReporter reporter = VitaContext.getReporter();
        List<LocalComponentInfo> localComps = VitaContext.getVitaManager().getLocalComps();

        if (localComps == null) {
            return;
        }

        Map<String, Pair<Long, Long>> mcmGroups = new HashMap<>();

        Iterator iterator = NullSafeOps.safeIterator(localComps);
        while (iterator.hasNext()) {
            LocalComponentInfo localComponentInfo = (LocalComponentInfo) iterator.next();
            // Looks up the size of the component's current version; negative results are clamped
            // to 0 so they cannot lower a group total.
            long compSize = Math.max(0, VitaContext.getFileManager()
                    .getComponentSize(localComponentInfo.uniqueName,
                            VitaContext.getFileManager().getComponentVersion(localComponentInfo.uniqueName)));
            // For an existing group, the pair is replaced by one holding the old total plus this
            // size and the old count plus one.
            if (mcmGroups.containsKey(localComponentInfo.mcmGroupEnName)) {
                NullSafeOps.safeMapPut(mcmGroups, localComponentInfo.mcmGroupEnName,
                        new Pair<>(UnboxGuard.unboxLong(((Pair<Long, Long>) NullSafeOps.safeMapGet(mcmGroups, localComponentInfo.mcmGroupEnName)).first) + compSize,
                                1L + UnboxGuard.unboxLong(((Pair<Long, Long>) NullSafeOps.safeMapGet(mcmGroups, localComponentInfo.mcmGroupEnName)).second)));
            } else {
                NullSafeOps.safeMapPut(mcmGroups, localComponentInfo.mcmGroupEnName, new Pair<>(compSize, 1L));
            }
            reportCompSize(reporter, localComponentInfo.uniqueName, localComponentInfo.mcmGroupEnName, compSize);
        }

        reportMcmGroups(reporter, mcmGroups);
    }

    /**
     * Type "prefixMatchSum" carries the distinct-name count in amounts and no version, while any
     * other type carries the version instead; componentName is the id from CompIdUtils, not the
     * raw name.
     */
    private void reportSubComponent(VitaManager.StatsReporter reporter, String name, String version,
                                    String type, long size, long amount,
                                    boolean isUsedFileSeparatePatch) {
        HashMap<String, String> dims = new HashMap<>();
        HashMap<String, String> values = new HashMap<>();
        HashMap<String, Float> counts = new HashMap<>();
        HashMap<String, Long> amounts = new HashMap<>();
        NullSafeOps.safeHashMapPut(dims, "type", type);
        NullSafeOps.safeHashMapPut(dims, "componentName", CompIdUtils.getCompId(name));
        NullSafeOps.safeHashMapPut(dims, "isUsedFileSeparatePatch", String.valueOf(isUsedFileSeparatePatch));
        if (TextUtils.equals(type, "prefixMatchSum")) {
            NullSafeOps.safeHashMapPut(amounts, "amount", amount);
        } else {
            NullSafeOps.safeHashMapPut(values, "version", version);
        }
        NullSafeOps.safeHashMapPut(counts, "size", size / 1024.0F);
        Logger.i(TAG, "sub component info: count=%d size=%d", amount, size);
        reporter.onStats("component_disk_size", dims, values, counts, amounts);
    }

    /**
     * Sends the totals under dirName "total", each divided by 1024 and rounded, e.g. 1536 becomes
     * 1.5; amount is the caller's component count.
     */
    private void reportTotalSize(VitaManager.StatsReporter reporter, DirSizeStats stats, long tagCount) {
        HashMap<String, String> dims = new HashMap<>();
        HashMap<String, Float> counts = new HashMap<>();
        HashMap<String, Long> amounts = new HashMap<>();
        NullSafeOps.safeHashMapPut(dims, "type", "comp_disk_size_v2");
        NullSafeOps.safeHashMapPut(dims, "dirName", "total");
        NullSafeOps.safeHashMapPut(counts, "incDirSize", roundToTwoDecimals(stats.incDirSize / 1024.0F));
        NullSafeOps.safeHashMapPut(counts, "emptyDirSize", roundToTwoDecimals(stats.emptyDirSize / 1024.0F));
        NullSafeOps.safeHashMapPut(counts, "size", roundToTwoDecimals(stats.totalSize / 1024.0F));
        NullSafeOps.safeHashMapPut(amounts, "amount", tagCount);
        reporter.onStats("component_disk_size", dims, null, counts, amounts);
        Logger.i(TAG, "all component info: count=%d, size=%d, incDirSize=%d, emptyDieSize=%d", tagCount, stats.totalSize, stats.incDirSize, stats.emptyDirSize);
    }

    /**
     * One compid_size stat per component, keyed by component id and group, with the size divided
     * by 1024.
     */
    private void reportCompSize(VitaManager.StatsReporter reporter, String compName, String groupName, long totalSize) {
        HashMap<String, String> dims = new HashMap<>();
        HashMap<String, Float> counts = new HashMap<>();
        NullSafeOps.safeHashMapPut(dims, "compId", CompIdUtils.getCompId(compName));
        NullSafeOps.safeHashMapPut(dims, "mcmGroup", groupName);
        NullSafeOps.safeHashMapPut(counts, "diskSize", totalSize / 1024.0F);
        reporter.onStats("compid_size", dims, null, counts, null);
    }

    /**
     * A null or empty group name is sent as "unknown". A null key and an empty key are separate
     * map entries, so if both exist they produce two stats with the same label.
     */
    private void reportMcmGroups(VitaManager.StatsReporter reporter, Map<String, Pair<Long, Long>> mcmGroups) {
        if (mcmGroups.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Pair<Long, Long>> mcmGroup : mcmGroups.entrySet()) {
            HashMap<String, String> dims = new HashMap<>();
            HashMap<String, Float> counts = new HashMap<>();
            HashMap<String, Long> amounts = new HashMap<>();
            NullSafeOps.safeHashMapPut(dims, "mcmGroup", TextUtils.isEmpty(mcmGroup.getKey()) ? "unknown" : mcmGroup.getKey());
            NullSafeOps.safeHashMapPut(counts, "diskSize", UnboxGuard.unboxLong(mcmGroup.getValue().first) / 1024.0F);
            NullSafeOps.safeHashMapPut(amounts, "compCount", mcmGroup.getValue().second);
            reporter.onStats("mcm_group_size", dims, null, counts, amounts);
        }
    }

    /**
     * The time is written only after both reports return, so an exception from either leaves the
     * old time in place, and the next scheduleReport queues the work again.
     */
    private void reportAll() {
        reportCompDirSpace();
        reportMcmGroupSize();
        VitaContext.getFileManager().getKvStore()
                .putLong("disk_space_monitor_last_report_time", System.currentTimeMillis())
                .commit();
    }

    /**
     * Runs only in the main process. With no stored time, the default of 0 makes the gap exceed
     * 86,400,000 ms, so the first call always queues the work; the task starts after 10,000 ms.
     */
    public void scheduleReport() {
        if (ProcessUtil.isMainProcess()) {
            long lastTs = VitaContext.getFileManager().getKvStore()
                    .getLong("disk_space_monitor_last_report_time", 0L);
            if (System.currentTimeMillis() - lastTs > 86400 * 1000L) {
                ThreadPool.getInstance().delayTask(
                        ThreadBiz.BS,
                        "DiskSpaceMonitor#reportDiskSpace",
                        this::reportAll, 10000);
            }
        }
    }

    /**
     * The prefix step runs even when the component list is null; every step after it needs the
     * list.
     */
    public void reportCompDirSpace() {
        Logger.i(TAG, "reportCompDirSpaceData");
        VitaManager.StatsReporter reporter = VitaContext.getReporter();
        List<LocalComponentInfo> localComps = VitaContext.getVitaManager().getLocalComps();

        // The value is expected to be a JSON object whose "prefixComps" array holds name prefixes;
        // an empty value skips the prefix step.
        String compPrefixMatches = VitaContext.getConfigCenter().getString("component.prefix_match", "");
        if (!TextUtils.isEmpty(compPrefixMatches)) {
            try {
                // Any parse or type error, such as a non-object root or an item that cannot be
                // read as a string, stops the remaining prefixes and is only logged.
                JsonObject jsonMap = new JsonParser().parse(compPrefixMatches).getAsJsonObject();
                if (!jsonMap.isJsonNull() && jsonMap.get("prefixComps") != null && jsonMap.get("prefixComps").isJsonArray()) {
                    for (JsonElement compPrefix : jsonMap.get("prefixComps").getAsJsonArray()) {
                        String prefixComp = compPrefix.getAsString();
                        Set<String> distinctComps = new HashSet<>();
                        long subSize = 0L;
                        boolean isUsedFileSeparatePatch = false;
                        if (localComps != null) {
                            // Each component whose unique name starts with the prefix is reported
                            // and summed on its own; the sum's patch flag is true if any match has
                            // it set.
                            for (LocalComponentInfo localComponentInfo : localComps) {
                                if (localComponentInfo.uniqueName.startsWith(prefixComp)) {
                                    isUsedFileSeparatePatch |= localComponentInfo.isUsedFileSeparatePatch;
                                    long compSize =
                                            Math.max(0, VitaContext.getFileManager().getComponentSize(localComponentInfo.uniqueName,
                                                    VitaContext.getFileManager().getComponentVersion(localComponentInfo.uniqueName)));
                                    reportSubComponent(reporter, localComponentInfo.uniqueName, localComponentInfo.version, "prefixMatchItem", compSize, 1, localComponentInfo.isUsedFileSeparatePatch);
                                    distinctComps.add(localComponentInfo.uniqueName);
                                    subSize += compSize;
                                }
                            }
                        }
                        // When no component is named exactly the prefix, a zero-size placeholder
                        // is reported and counted. Example: prefix "a" with "a.x" (100) and "a.y"
                        // (200) yields items 100, 200 and 0, then a sum of 300 with amount 3.
                        if (!distinctComps.contains(prefixComp)) {
                            reportSubComponent(reporter, prefixComp, "0.0.0", "prefixMatchItem", 0L, 1, isUsedFileSeparatePatch);
                            distinctComps.add(prefixComp);
                        }
                        reportSubComponent(reporter, prefixComp, "0.0.0", "prefixMatchSum", subSize, distinctComps.size(), isUsedFileSeparatePatch);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "json parse error", e);
            }
        }

        // A null list ends the report here, after the prefix step.
        if (localComps == null) {
            Logger.i(TAG, "local components is empty");
            return;
        }

        DirSizeStats stats = new DirSizeStats();
        HashMap<String, Float> dirSizes = VitaContext.getFileManager().calculateTakeUpSpace(stats);
        // If the total divided by 1024 exceeds 10,485,760, the reading is treated as wrong and no
        // total, directory or subtotal stat is sent.
        if (stats.totalSize / 1024.0F > 1024 * 1024 * 10) {
            Logger.w(TAG, "disk storage size may be error, don't report");
            return;
        }

        reportTotalSize(reporter, stats, NullSafeOps.safeListSize(localComps));

        for (Map.Entry<String, Float> dirStat : dirSizes.entrySet()) {
            String dirName = dirStat.getKey();
            Float dirSize = dirStat.getValue();
            // Skips entries whose directory name is null or empty; the remaining sizes are sent
            // undivided, with an empty amounts map.
            if (TextUtils.isEmpty(dirName)) {
                Logger.w(TAG, "dir is empty");
                continue;
            }

            HashMap<String, String> dims = new HashMap<>();
            HashMap<String, Float> counts = new HashMap<>();
            HashMap<String, Long> amounts = new HashMap<>();

            NullSafeOps.safeHashMapPut(dims, "type", "comp_disk_size_v2");
            NullSafeOps.safeHashMapPut(dims, "dirName", dirName);
            NullSafeOps.safeHashMapPut(counts, "size", dirSize);
            reporter.onStats("component_disk_size", dims, null, counts, amounts);
        }
        Logger.i(TAG, "report sub component info");
        long subCompSize = 0;
        long uiniCompCount = 0;
        Iterator iterator = NullSafeOps.safeIterator(localComps);
        while (iterator.hasNext()) {
            LocalComponentInfo localComponentInfo = (LocalComponentInfo) iterator.next();
            // Only non-null entries with upgradeType 0 and a size above zero count toward the
            // subtotal; non-positive sizes are skipped, not clamped.
            if (localComponentInfo != null && localComponentInfo.upgradeType == 0) {
                long compSize = VitaContext.getFileManager().getComponentSize(localComponentInfo.uniqueName, VitaContext.getFileManager().getComponentVersion(localComponentInfo.uniqueName));
                if (compSize > 0) {
                    uiniCompCount += 1;
                    subCompSize += compSize;
                }
            }
        }
        // With no qualifying component, no subtotal stat is sent.
        if (uiniCompCount == 0) {
            Logger.i(TAG, "manual comp(by property) size is 0");
            return;
        }
        HashMap<String, String> dims = new HashMap<>();
        HashMap<String, Float> counts = new HashMap<>();
        HashMap<String, Long> amounts = new HashMap<>();

        NullSafeOps.safeHashMapPut(dims, "type", "comp_disk_size_v2");
        NullSafeOps.safeHashMapPut(dims, "dirName", "subTotal");
        NullSafeOps.safeHashMapPut(amounts, "amount", uiniCompCount);
        NullSafeOps.safeHashMapPut(counts, "size", subCompSize / 1024.0F);
        Logger.i(TAG, "sub component info: count=%d size=%d", uiniCompCount, subCompSize);
        reporter.onStats("component_disk_size", dims, null, counts, amounts);
    }

}
