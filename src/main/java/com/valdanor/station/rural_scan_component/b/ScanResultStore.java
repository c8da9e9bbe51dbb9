/*
 * Keeps the list of entered scan results per scan type as one JSON array string in that type's
 * per-user store. It mirrors ScanEntityStore but uses its own key. A null list removes the entry.
 * Reads return null, not an empty list, for absent, empty or unmapped types.
 */
package com.valdanor.station.rural_scan_component.b;

import android.text.TextUtils;

import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;

import java.util.List;

/**
 * 已录入列表快照状态空间封装
 */
public class ScanResultStore {

    public static List<ScanResultItemEntity> getScanResults(ScanCacheManager.ScanType type) {
        KvStore kv = resolveCache(type);
        if (kv == null) {
            return null;
        }
        String json = kv.getString("scan_result_list_str", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        return JSONFormatUtils.fromJson2List(json, ScanResultItemEntity.class);
    }

    /**
     * The parameter holds the list itself, and it is turned into JSON here.
     */
    public static void saveScanResults(ScanCacheManager.ScanType type, List<ScanResultItemEntity> jsonStr) {
        KvStore kv = resolveCache(type);
        if (kv == null) {
            return;
        }
        if (jsonStr != null) {
            kv.putString("scan_result_list_str", JSONFormatUtils.toJson(jsonStr));
        } else {
            kv.remove("scan_result_list_str");
        }
    }

    /**
     * SCANIN has no case here, so it reaches default and yields null. Reads for it return null and
     * saves do nothing.
     */
    private static KvStore resolveCache(ScanCacheManager.ScanType type) {
        switch (type){
            case POP:
                return ScanCacheManager.getPopCache();
            case DELIVERY:
                return ScanCacheManager.getDeliveryCache();
            case MOVE:
                return ScanCacheManager.getMoveCache();
            case REJECTION:
                return ScanCacheManager.getRejectionCache();
            case INVENTORY:
                return ScanCacheManager.getInventoryCache();
            case DISTRIBUTION_IN:
                return ScanCacheManager.getDistributionInCache();
            case DISTRIBUTION_OUT:
                return ScanCacheManager.getDistributionOutCache();
            default:
                break;
        }
        return null;
    }
}
