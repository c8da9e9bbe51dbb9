/*
 * Keeps one ScanEntity per scan type as a JSON string under a fixed key in that type's per-user
 * store from ScanCacheManager. Reads return null when nothing is saved or the type has no store.
 * Saving null deletes the entry instead of writing anything.
 */
package com.valdanor.station.rural_scan_component.b;

import android.text.TextUtils;

import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.kv.KvStore;

/**
 * 扫描实体的 kv 存取封装
 */
public class ScanEntityStore {

    public static ScanEntity getScanEntity(ScanCacheManager.ScanType type) {
        KvStore kv = resolveCache(type);
        if (kv == null) {
            return null;
        }
        // A missing key gives the null default, and the next check treats an empty string the same
        // as an absent one.
        String json = kv.getString("scan_entity_str", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        return JSONFormatUtils.fromJson(json, ScanEntity.class);
    }

    public static void saveScanEntity(ScanCacheManager.ScanType type, ScanEntity scanEntity) {
        KvStore kv = resolveCache(type);
        if (kv == null) {
            return;
        }
        // Null clears the snapshot rather than storing JSON null, so the next read returns null.
        if (scanEntity != null) {
            kv.putString("scan_entity_str", JSONFormatUtils.toJson(scanEntity));
        } else {
            kv.remove("scan_entity_str");
        }
    }

    /**
     * Maps every ScanType to its getter. type must not be null, because a switch on a null enum
     * throws NullPointerException.
     */
    private static KvStore resolveCache(ScanCacheManager.ScanType type) {
        switch (type){
            case SCANIN:
                return ScanCacheManager.getScanInCache();
            case POP:
                return ScanCacheManager.getPopCache();
            case DELIVERY:
                return ScanCacheManager.getDeliveryCache();
            case MOVE:
                return ScanCacheManager.getMoveCache();
            case DISTRIBUTION_IN:
                return ScanCacheManager.getDistributionInCache();
            case REJECTION:
                return ScanCacheManager.getRejectionCache();
            case INVENTORY:
                return ScanCacheManager.getInventoryCache();
            case DISTRIBUTION_OUT:
                return ScanCacheManager.getDistributionOutCache();
            default:
                break;
        }
        return null;
    }
}
