/*
 * Moves batch-sign package data from a legacy store into the current one, once, guarded by a
 * migrated flag in BatchSignStore. Two passes run in order, one over the per-household map and one
 * over the current list. Both pair each current item with the legacy record at the same position
 * under the same key. Each pair falls into one of three cases: the current item is repaired and
 * its image re-uploaded, the legacy fields are copied over, or the item is left as it is. Each
 * pass sends its counts as one report event.
 */
package com.valdanor.station.send_home.batch_sign;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.station.send_home.batch_sign.model.BatchSignItemRecord;
import com.valdanor.station.util.storage.AppDataDir;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchSignKvUpgradeUtil {

    /**
     * Counters for one migration pass; migrateDataScene tells the two passes apart in the report.
     */
    public static class MigrateReport {
        public int houseHoldCnt = 0;
        public int dataCnt = 0;
        public int waybillCnt = 0;
        public int dirtyDataFromOldCnt = 0;
        public int cleanDataFromOldCnt = 0;
        public int cleanDataFromNewCnt = 0;
        public String migrateDataScene = "";
    }

    public static void migrateData() {
        PLog.i("BatchSign.BatchSignKvUpgradeUtil", "doMigrateData start");
        BatchSignStore batchSignStore = BatchSignStore.getInstance();
        // The flag is set only after both passes return, so if either pass throws, the whole
        // migration runs again on the next call. A pass that finds nothing to migrate still lets
        // the flag be set.
        if (!batchSignStore.hasMigratedSignData()) {
            migrateAllPkgInfo();
            migrateHomeInfo();
            batchSignStore.setMigratedSignData(true);
        }
        PLog.i("BatchSign.BatchSignKvUpgradeUtil", "doMigrateData end");
    }

    public static void reportMigrateData(MigrateReport migrateReport) {
        HashMap<String, String> eventMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(eventMap, "migrateDataScene", migrateReport.migrateDataScene);
        HashMap<String, Long> logDataMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(logDataMap, "houseHoldCnt", (long) migrateReport.houseHoldCnt);
        NullSafeOps.safeHashMapPut(logDataMap, "dataCnt", (long) migrateReport.dataCnt);
        NullSafeOps.safeHashMapPut(logDataMap, "waybillCnt", (long) migrateReport.waybillCnt);
        NullSafeOps.safeHashMapPut(logDataMap, "dirtyDataFromOldCnt", (long) migrateReport.dirtyDataFromOldCnt);
        NullSafeOps.safeHashMapPut(logDataMap, "cleanDataFromOldCnt", (long) migrateReport.cleanDataFromOldCnt);
        NullSafeOps.safeHashMapPut(logDataMap, "cleanDataFromNewCnt", (long) migrateReport.cleanDataFromNewCnt);
        BatchSignReporter.reportSignEvent("migrate_data", eventMap, logDataMap, null);
    }

    private static void migrateAllPkgInfo() {
        BatchSignStore batchSignStore = BatchSignStore.getInstance();
        Map<String, List<BatchSignItemRecord>> fromMapKv = batchSignStore.loadLegacyPackageMap();
        Map<String, List<SendHomeData.PackageItem>> toMapKv = batchSignStore.loadPackageMap();
        if (NullSafeOps.safeMapSize(toMapKv) == 0) {
            PLog.i("BatchSign.BatchSignKvUpgradeUtil", "doMigrateAllPkgInfo kv1 empty data, return");
            return;
        }

        MigrateReport migrateReport = new MigrateReport();
        migrateReport.migrateDataScene = "all_pkg";
        // The loop walks the current map, so keys found only in the legacy map are ignored. Every
        // key counts as a household, even when its lists later fail the size check.
        for (Map.Entry<String, List<SendHomeData.PackageItem>> entry : toMapKv.entrySet()) {
            String key = entry.getKey();
            List<SendHomeData.PackageItem> toDataList = entry.getValue();
            List<BatchSignItemRecord> fromDataList = NullSafeOps.safeMapGet(fromMapKv, key);
            migrateReport.houseHoldCnt++;
            fixPkgInfoList(fromDataList, toDataList, migrateReport);
        }
        // The lists were repaired in place inside toMapKv, so saving the whole map writes back
        // every change.
        batchSignStore.saveAllPackageMap(toMapKv);
        reportMigrateData(migrateReport);
    }

    private static void migrateHomeInfo() {
        BatchSignStore batchSignStore = BatchSignStore.getInstance();
        List<BatchSignItemRecord> fromDataList = batchSignStore.loadLegacyCurrentInfo();
        List<SendHomeData.PackageItem> toDataList = batchSignStore.loadCurrentPackages();
        if (NullSafeOps.safeListSize(toDataList) == 0) {
            PLog.i("BatchSign.BatchSignKvUpgradeUtil", "doMigrateHomeInfo kv1 empty data, return");
            return;
        }

        MigrateReport migrateReport = new MigrateReport();
        migrateReport.migrateDataScene = "current_info";
        fixPkgInfoList(fromDataList, toDataList, migrateReport);
        batchSignStore.saveCurrentList(toDataList);
        reportMigrateData(migrateReport);
    }

    private static void fixPkgInfoList(List<BatchSignItemRecord> fromDataList, List<SendHomeData.PackageItem> toDataList, MigrateReport migrateReport) {
        String dataDir3 = AppDataDir.getDataDir3();
        // Records are matched by index, so both lists must be present and the same length;
        // otherwise the pass logs an error and changes nothing in this list.
        if (fromDataList == null || toDataList == null ||
                NullSafeOps.safeListSize(fromDataList) != NullSafeOps.safeListSize(toDataList)) {
            PLog.e("BatchSign.BatchSignKvUpgradeUtil", "fixPkgInfoList list error");
            return ;
        }

        for (int i = 0; i < NullSafeOps.safeListSize(toDataList); i++) {
            SendHomeData.PackageItem toData = NullSafeOps.safeListGet(toDataList, i);
            BatchSignItemRecord fromData = NullSafeOps.safeListGet(fromDataList, i);
            if (toData == null || fromData == null) {
                PLog.e("BatchSign.BatchSignKvUpgradeUtil", "fixPkgInfoList list item error, i: "+ i);
                continue;
            }

            // 10: 旧数据为脏数据，需要修复
            // 20: 旧数据正常，拷贝到新数据
            // 30: 新数据正常
            int dataType = 30;
            // Example: a legacy savePath under the data directory with uploadUrl "/a/b.jpg" is
            // case 10. The same path with an uploadUrl that is empty, equals "fail" or starts with
            // http is case 20. A savePath elsewhere, or the flag being off, keeps case 30.
            if (!TextUtils.isEmpty(fromData.savePath) && fromData.savePath.startsWith(dataDir3)
                    && AbTest.isTrue("ab_migrate_data_50500", true)) {
                if (!TextUtils.isEmpty(fromData.uploadUrl) && !TextUtils.equals(fromData.uploadUrl, "fail")
                        && !fromData.uploadUrl.startsWith("http")) {
                    dataType = 10;
                } else {
                    dataType = 20;
                }
            }
            if (dataType == 10) {
                migrateReport.dirtyDataFromOldCnt++;
                fixDirtySignData(toData);
            } else if (dataType == 20) {
                migrateReport.cleanDataFromOldCnt++;
                copyBatchSignInfo(fromData, toData);
            } else {
                migrateReport.cleanDataFromNewCnt++;
            }
            PLog.i("BatchSign.BatchSignKvUpgradeUtil", "dataType: " + dataType + ", waybill: "+ toData.waybillSn + ", isEnv: "+ toData.isEnv + ", savePath: "+ toData.savePath);
            // dataCnt counts only pairs that passed the null check, and waybillCnt also needs a
            // non-empty waybillSn on the current item.
            migrateReport.dataCnt++;
            if (!TextUtils.isEmpty(toData.waybillSn)) {
                migrateReport.waybillCnt++;
            }
        }
    }

    /**
     * The current item's own uploadUrl moves into savePath and uploadUrl is cleared, so the item
     * reads as not yet uploaded. isEnv and isOrderMissing are recomputed from whether waybillSn
     * and orderSn are empty. The sign channel, offline flag and receiver relation are reset to
     * fixed values.
     */
    private static void fixDirtySignData(SendHomeData.PackageItem packageItem) {
        packageItem.signChannel = "";
        packageItem.isOffline = false;
        packageItem.receiverRelation = "本人/家人";
        packageItem.isEnv = TextUtils.isEmpty(packageItem.waybillSn);
        packageItem.savePath = packageItem.uploadUrl;
        packageItem.uploadUrl = "";
        packageItem.isOrderMissing = TextUtils.isEmpty(packageItem.orderSn);
        boolean needReupload = AbTest.isTrue("ab_reupload_sign_item_50500", true);
        // The re-upload runs only under this flag, which defaults to true; with the flag off, only
        // the fields above change.
        if (needReupload) {
            SignImageUploader signImageUploader = new SignImageUploader();
            signImageUploader.uploadImage(packageItem, null, false, "tryFixDirtySignData");
        }
    }

    /**
     * Overwrites nine fields of the current item with the legacy record's values and leaves its
     * other fields, such as waybillSn and orderSn, as they were.
     */
    private static void copyBatchSignInfo(BatchSignItemRecord fromData, SendHomeData.PackageItem toData) {
        toData.retryCount = fromData.retryCount;
        toData.signChannel = fromData.signChannel;
        toData.damageDesc = fromData.damageDesc;
        toData.isOffline = fromData.isOffline;
        toData.receiverRelation = fromData.receiverRelation;
        toData.isEnv = fromData.isEnv;
        toData.uploadUrl = fromData.uploadUrl;
        toData.savePath = fromData.savePath;
        toData.isOrderMissing = fromData.isOrderMissing;
    }

}
