/*
 * Static helpers for the rural scan screen, plus one per-instance flag that throttles scanning.
 * The static helpers copy customer-info lists into mobile strings or OcrParseEntity objects, store
 * per-scan-type flags and notes through ScanEntityStore, add a pre-query flag to a JSON string,
 * detect a repeated tracking number, and post mobile-update records through
 * RuralUploadImageManager. startScanLimit sets the flag and schedules its reset on the UI thread,
 * and isScanLimited reads it.
 */
package com.valdanor.station.rural_scan_component.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.push_repo.entity.OcrParseEntity;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager;
import com.valdanor.station.rural_scan_component.b.ScanEntity;
import com.valdanor.station.rural_scan_component.b.ScanEntityStore;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.rural_scan_component.entity.RuralOcrMonitorEntity;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScanUtils {

    /**
     * Instance state, so each ScanUtils object throttles on its own. It stays true from
     * startScanLimit until the delayed reset runs.
     */
    private boolean scanLimited;


    /**
     * Returns the web base URL from ServiceEnv.
     */
    public static String getStationCode() {
        return ServiceEnv.getWebBaseUrl();
    }

    /**
     * Empties the target list first, so a null source leaves it empty. Null entries and empty
     * mobiles are skipped, while duplicate mobiles are kept.
     */
    public static void collectMobiles(List<RuralCustomerInfo> ruralCustomerInfos, List<String> list) {
        list.clear();
        if (ruralCustomerInfos != null) {
            Iterator iterator = NullSafeOps.safeListIterator(ruralCustomerInfos);
            while (iterator.hasNext()) {
                RuralCustomerInfo customerInfo = (RuralCustomerInfo) iterator.next();
                if (customerInfo == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(customerInfo.customerMobile)) {
                    list.add(customerInfo.customerMobile);
                }
            }
        }
    }

    /**
     * No stored entity for the scan type reads as false.
     */
    public static boolean isFlagged(ScanCacheManager.ScanType scanType) {
        ScanEntity entity = ScanEntityStore.getScanEntity(scanType);
        return entity != null ? entity.checked : false;
    }

    /**
     * Saves a new entity with only checked set, not a change to the stored one; the same holds for
     * setNote with its two fields.
     */
    public static void setFlag(ScanCacheManager.ScanType scanType,boolean checked){
        ScanEntity scanEntity = new ScanEntity();
        scanEntity.checked = checked;
        ScanEntityStore.saveScanEntity(scanType,scanEntity);
    }

    public static ScanEntity getFlagState(ScanCacheManager.ScanType scanType) {
        return ScanEntityStore.getScanEntity(scanType);
    }

    public static void setNote(ScanCacheManager.ScanType scanType,String trackingNo,String barcode){
        ScanEntity scanEntity = new ScanEntity();
        scanEntity.trackingNo = trackingNo;
        scanEntity.barcode = barcode;
        ScanEntityStore.saveScanEntity(scanType,scanEntity);
    }

    /**
     * Returns null for empty input, unparsable JSON, or JSON that parses to null. Example:
     * {"k":"v"} with true gives a JSON object holding k and "use_pre_query": true.
     */
    public static String addPreQueryFlag(String param, boolean enablePreQuery) {
        if (!TextUtils.isEmpty(param)) {
            try {
                Map<String, Object> paramMap = JSONFormatUtils.fromJson(param, new TypeToken<Map<String, Object>>() {
                });
                if (paramMap == null) {
                    return null;
                }
                paramMap.put("use_pre_query", enablePreQuery);
                return JSONFormatUtils.toJson(paramMap);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * context must be an Activity, because the toast call casts it. Matching uses
     * TextUtils.equals, so two null tracking numbers count as a repeat. The scan stops at the
     * first match, after replacing any shown toast.
     */
    public static boolean checkDuplicateScan(List<ScanResultItemEntity> resultEntities, ScanResultItemEntity resultEntity, Context context) {
        boolean result = false;
        if (resultEntities != null && resultEntity != null) {
            Iterator iterator = NullSafeOps.safeListIterator(resultEntities);
            while (iterator.hasNext()) {
                ScanResultItemEntity entity = (ScanResultItemEntity) iterator.next();
                if (entity == null) {
                    continue;
                }
                if (TextUtils.equals(entity.trackingNumber, resultEntity.trackingNumber)) {
                    ToastUtil.removeToastView(context);
                    ToastUtil.showInActivity((Activity) context, "已扫描，请勿重复操作");
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static Map<String, String> buildFocusParams() {
        HashMap<String, String> params = new HashMap<>();
        // Example value: "interface_ab:true-action_ab:false", with each flag false by default.
        NullSafeOps.safeMapPut(params, "focus_ab", "interface_ab:" + AbTest.isTrue("ab_focus_interface_opt_3040", false) + "-action_ab:" + AbTest.isTrue("ab_focus_action_opt_3040", false));
        return params;
    }

    /**
     * Posts an update-type record with null params, so uploadInfo skips the params report and only
     * saves the record.
     */
    public static void updateMobile(String waybill, String mobile, int type, String oldMobile) {
        RuralOcrMonitorEntity ocrMonitorEntity = new RuralOcrMonitorEntity();
        ocrMonitorEntity.setCommit_waybill_code(waybill);
        ocrMonitorEntity.setCommit_mobile(mobile);
        ocrMonitorEntity.setType(type);
        ocrMonitorEntity.operate_type = "update";
        ocrMonitorEntity.old_mobile = oldMobile;
        RuralUploadImageManager.getInstance().uploadInfo(JsonUtil.toJson(ocrMonitorEntity), null);
    }

    /**
     * A null list gives null rather than an empty list, and null entries are skipped.
     */
    public static List<OcrParseEntity> toOcrParseEntities(List<RuralCustomerInfo> customerInfoList, String action) {
        if (customerInfoList == null) {
            return null;
        }
        List<OcrParseEntity> entityList = new ArrayList<>();
        Iterator iterator = NullSafeOps.safeListIterator(customerInfoList);
        while (iterator.hasNext()) {
            RuralCustomerInfo customerInfo = (RuralCustomerInfo) iterator.next();
            if (customerInfo == null) {
                continue;
            }
            OcrParseEntity ocrParseEntity = new OcrParseEntity();
            ocrParseEntity.mobile = customerInfo.customerMobile;
            ocrParseEntity.customerName = customerInfo.customerName;
            ocrParseEntity.customerAddress = customerInfo.customerAddress;
            ocrParseEntity.allowDel = customerInfo.allowDel;
            ocrParseEntity.confidenceType = customerInfo.confidenceType;
            ocrParseEntity.newCustomer = customerInfo.newCustomer;
            ocrParseEntity.customerExtendInfo = customerInfo.customerExtendInfo;
            ocrParseEntity.desensitization = customerInfo.desensitization;
            ocrParseEntity.mobileDesc = customerInfo.mobileDesc;
            ocrParseEntity.mobileLastFour = customerInfo.mobileLastFour;
            // mobileType is turned into a string by concatenation, so a value of 1 becomes "1".
            ocrParseEntity.mobileType = "" + customerInfo.mobileType;
            ocrParseEntity.mobileLastFour = customerInfo.mobileLastFour;
            ocrParseEntity.markPositions = customerInfo.markPositions;
            ocrParseEntity.floatingLayerTip = customerInfo.floatingLayerTip;
            ocrParseEntity.customerSiteCode = customerInfo.customerSiteCode;
            ocrParseEntity.action = action;
            entityList.add(ocrParseEntity);
        }
        return entityList;
    }

    private void resetScanLimit() {
        this.scanLimited = false;
    }

    /**
     * Applies only on non-PDA devices while the AB flag is on, which it is by default. The reset
     * delay comes from configuration, with "1000" as the default and 1000 as the fallback when the
     * value does not parse. Calling again before the reset runs schedules a further reset.
     */
    public void startScanLimit() {
        if (!AppInfo.isPda() && AbTest.isTrue("ab_rural_scan_opt_2310", true)) {
            this.scanLimited = true;
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "ScanUtils#limitRequestCode", this::resetScanLimit,
                    NumberUtils2.parseIntOrDefault(Configuration.getInstance().getConfiguration("station_ocr.scan_time_limit", "1000"), 1000));
        }
    }

    public boolean isScanLimited() {
        return this.scanLimited;
    }

}
