/*
 * Reads the app's storage use as a three-element array of app, data and cache bytes and passes it
 * to a StorageCallback on the calling thread. From Android O, it finds the app's uid through the
 * package manager and sums StorageStatsManager figures over the storage volumes. Below O, or when
 * a system service or the uid is unavailable, the callback receives all zeros. sumStorageStats
 * decides which partial sums survive a volume that fails.
 */
package com.valdanor.netbar.base.storage;

import android.app.PddActivityThread;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeActivityManager;

import java.util.List;
import java.util.UUID;

public class StorageStatsQuery {
    private static final String logTag = "s-to-ra-ge.d-e-l-i-v-e-r-S-t-o-I-n-f-o".replaceAll("-", "");

    public static void query(Context context, StorageCallback callback) {
        if (context == null) {
            // A null context falls back to the application from PddActivityThread.
            context = PddActivityThread.getApplication();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            queryStorageStatsAboveO(context, callback);
        } else {
            queryStorageStatsBelowO(context, callback);
        }
    }

    private static void queryStorageStatsAboveO(Context context, StorageCallback callback) {

        long[] resultArray = new long[3];

        // Each early exit below still calls the callback, passing the zero-filled array.
        StorageStatsManager storageStatsManager = (StorageStatsManager) NullSafeOps.safeGetSystemService(context, Context.STORAGE_STATS_SERVICE);
        if (storageStatsManager == null) {
            callback.onResult(resultArray);
            return;
        }

        StorageManager sm = (StorageManager) NullSafeOps.safeGetSystemService(context, Context.STORAGE_SERVICE);
        if (sm == null) {
            callback.onResult(resultArray);
            return;
        }
        String packageNameStr = NullSafeOps.safeGetPackageName(context);
        int uid = getUidForPackage(context, packageNameStr);
        // -1 marks a package that the package manager does not know.
        if (uid == -1) {
            callback.onResult(resultArray);
            return;
        }

        resultArray = sumStorageStats(storageStatsManager, sm, uid);
        callback.onResult(resultArray);
    }

    /**
     * Adds the uid's app, data and cache bytes across the volumes; a null volume UUID means the
     * primary volume, UUID_DEFAULT. The loop ends at the first volume that throws. If nothing has
     * been summed yet, the default volume is queried instead; otherwise the partial sums are
     * returned. For example, if the first volume gives 50 MB of app bytes and the second throws,
     * the result keeps the 50 MB and later volumes are not read.
     */
    private static long[] sumStorageStats(StorageStatsManager storageStatsManager,
            StorageManager storageManager, int uid) {
        long[] resultArray = new long[3];
        long appSize = 0;
        long dataSize = 0;
        long cacheSize = 0;

        try {
            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            for (StorageVolume storageVolume : storageVolumes) {
                try {
                    String uuidStr = storageVolume.getUuid();
                    UUID storageUuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
                    StorageStats stats = storageStatsManager.queryStatsForUid(storageUuid, uid);
                    appSize += stats.getAppBytes();
                    dataSize += stats.getDataBytes();
                    cacheSize += stats.getCacheBytes();
                } catch (Exception e) {
                    Logger.e(logTag, e);
                    // 查询失败时，若尚无数据则退回默认卷查询，然后直接返回
                    if (appSize == 0 && dataSize == 0 && cacheSize == 0) {
                        try {
                            StorageStats stats = storageStatsManager.queryStatsForUid(StorageManager.UUID_DEFAULT, uid);
                            appSize += stats.getAppBytes();
                            dataSize += stats.getDataBytes();
                            cacheSize += stats.getCacheBytes();
                        } catch (Exception e2) {
                            Logger.e(logTag, e2);
                        }
                    }
                    Logger.i(logTag, "size info AboveO.appSize:%s, dataSize:%s, cacheSize:%s", appSize, dataSize, cacheSize);
                    return new long[]{appSize, dataSize, cacheSize};
                }
            }
        } catch (Exception ignored) {
            // A failure outside the per-volume queries, such as listing the volumes, discards any
            // sums and yields zeros.
            appSize = 0;
            dataSize = 0;
            cacheSize = 0;
        }
        Logger.i(logTag, "size info AboveO.appSize:%s, dataSize:%s, cacheSize:%s", appSize, dataSize, cacheSize);

        resultArray[0] = appSize;
        resultArray[1] = dataSize;
        resultArray[2] = cacheSize;
        return resultArray;
    }

    private static void queryStorageStatsBelowO(Context context, StorageCallback callback) {
        // Always yields zeros, which collectAppSize rejects as an illegal size.
        long[] resultArray = new long[3];
        callback.onResult(resultArray);
    }

    private static int getUidForPackage(Context context, String packageName) {
        // Returns the uid from ApplicationInfo, or -1 when the lookup gives null.
        PackageManager pm = context.getPackageManager();
        // The safe wrapper gives null, not NameNotFoundException, for an unknown package.
        ApplicationInfo application = SafeActivityManager.getApplicationInfo(pm, packageName, PackageManager.GET_META_DATA);
        if (application != null) {
            return application.uid;
        }
        return -1;
    }
}
