/*
 * Sends batch-sign metrics through PmmReportUtil under one fixed event id. reportSignScene builds
 * fresh tags for the scene, offline mode and auto-sign setting, while reportSignEvent adds the
 * scene and offline tags into the caller's own map. reportLackPicRate and reportBatchUploadCost
 * compute counts and ratios into long and float maps and pass them to reportSignScene.
 */
package com.valdanor.station.send_home.batch_sign;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.List;

public class BatchSignReporter {
    public static void reportSignScene(String scene, HashMap<String, Long> longMap, HashMap<String, Float> floatMap) {
        HashMap<String, String> eventMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(eventMap, "sign_scene", scene);
        NullSafeOps.safeHashMapPut(eventMap, "offline_scan", BatchSignStore.getInstance().getSafeOfflineMode() ? "1": "0");
        NullSafeOps.safeHashMapPut(eventMap, "auto_sign", !BatchSignStore.getInstance().getSafeBatchSignEnabled() ? "0": "1");
        PmmReportUtil.reportPmmAll(92172, eventMap, new HashMap<>(), longMap, floatMap);
    }

    /**
     * Unlike reportSignScene, this writes into the caller's eventMap and sends no auto_sign tag.
     */
    public static void reportSignEvent(String scene, HashMap<String, String> eventMap, HashMap<String, Long> longMap, HashMap<String, Float> floatMap) {
        NullSafeOps.safeHashMapPut(eventMap, "sign_scene", scene);
        NullSafeOps.safeHashMapPut(eventMap, "offline_scan", BatchSignStore.getInstance().getSafeOfflineMode() ? "1": "0");
        PmmReportUtil.reportPmmAll(92172, eventMap, new HashMap<>(), longMap, floatMap);
    }

    /**
     * Returns without reporting when either map is null, when groups is null, or when
     * totalHousehold is zero, which would otherwise be divided by below.
     */
    public static void reportLackPicRate(List<List<SendHomeData.PackageItem>> groups, HashMap<String, Long> longMap, HashMap<String, Float> floatMap, long totalHousehold, String scene) {
        if (longMap == null || floatMap == null) {
            return;
        }
        if (totalHousehold == 0) {
            return;
        }
        if (groups == null) {
            return;
        }
        try {
            long waybillLackPicCnt = 0;
            long envToWaybillLackPicCnt = 0;
            long lackPicTotal = 0;
            // Example: a group whose one environment photo is missing and whose 3 waybills have 1
            // missing adds 1 to waybillLackPicCnt and 3 to each of the other two totals. A group
            // with 1 of 2 environment photos missing and no waybill missing adds nothing. A group
            // with no environment items counts as all missing, since 0 equals 0.
            for (List<SendHomeData.PackageItem> group: groups) {
                long envCnt = 0;
                long lackPicEnvCnt = 0;
                long waybillCnt = 0;
                long lackPicWaybillCnt = 0;
                // A photo counts as missing when its uploadUrl is empty or equals "fail", for
                // environment and waybill items alike.
                for (SendHomeData.PackageItem packageItem: group) {
                    if (packageItem == null) {
                        continue;
                    }
                    if (packageItem.env) {
                        envCnt++;
                        if (TextUtils.isEmpty(packageItem.uploadUrl) || TextUtils.equals("fail", packageItem.uploadUrl)) {
                            //该环境单缺照片
                            lackPicEnvCnt++;
                        }
                    } else {
                        waybillCnt++;
                        if (TextUtils.isEmpty(packageItem.uploadUrl) || TextUtils.equals("fail", packageItem.uploadUrl)) {
                            //该面单缺照片
                            lackPicWaybillCnt++;
                        }
                    }
                }
                //该门牌下，面单缺照片
                waybillLackPicCnt += lackPicWaybillCnt;
                //环境单全部缺照片时，计入该门牌全部面单
                if (envCnt == lackPicEnvCnt) {
                    envToWaybillLackPicCnt += waybillCnt;
                }
                //环境单全部缺照片时取全部面单数，否则取缺照片的面单数
                lackPicTotal += (envCnt == lackPicEnvCnt ? waybillCnt: lackPicWaybillCnt);
            }

            longMap.put("waybill_lack_pic_cnt", waybillLackPicCnt);
            // Each total is divided by totalHousehold, not by the number of groups; with the
            // example above and totalHousehold 2, the rates are 0.5, 1.5 and 1.5.
            floatMap.put("waybill_lack_pic_sf_rate", waybillLackPicCnt * 1.0F /totalHousehold);
            longMap.put("env_to_waybill_lack_pic_cnt", envToWaybillLackPicCnt);
            floatMap.put("env_to_waybill_lack_pic_sf_rate", envToWaybillLackPicCnt * 1.0F /totalHousehold);
            longMap.put("lack_pic_sf_cnt", lackPicTotal);
            floatMap.put("lack_pic_sf_rate", lackPicTotal * 1.0F /totalHousehold);
            reportSignScene(scene, longMap, floatMap);
        } catch (Exception e) {
            // Any exception, such as one from a null group in the list, is logged, and nothing is
            // reported.
            PLog.e("BatchSignReporter", Log.getStackTraceString(e));
        }
    }

    public static void reportBatchUploadCost(long totalCost, long count) {
        // A non-positive count returns early, which keeps the average below from dividing by zero.
        if (count <= 0) {
            return;
        }
        boolean reportSwitch = AbTest.isTrue("ab_pro_batch_upload_cost_report_50500", false);
        // Reporting goes ahead only while this flag reads false, which is its default.
        if (reportSwitch) {
            return;
        }
        HashMap<String, Long> longMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(longMap, "batch_upload_cnt", count);
        NullSafeOps.safeHashMapPut(longMap, "batch_upload_cost", totalCost);
        HashMap<String, Float> floatMap = new HashMap<>();
        // Average cost per upload; a totalCost of 3000 over 4 uploads gives 750.0.
        NullSafeOps.safeHashMapPut(floatMap, "batch_ava_upload_cost", totalCost * 1.0F/ count);
        reportSignScene("batch_upload_finish", longMap, floatMap);
    }
}
