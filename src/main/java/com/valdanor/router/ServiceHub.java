/*
 * Holds a fixed lookup table from service keys to fully qualified implementation class names. The
 * static initializer fills it once, when the class is first initialized. Router.hasRoute checks
 * this table alongside the page route table, so a key listed here counts as a known route even if
 * it has no page entry. Only exact string matches on the key hit; nothing here normalizes or
 * rewrites keys.
 */
package com.valdanor.router;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

public class ServiceHub {

    /**
     * The capacity of 256 is well above the number of entries added below, so filling the table
     * causes no resize. The field is package-private so that Router can read it directly.
     */
    static final Map<String, String> mRouteServiceTable = new HashMap<>(256);

    static {
        // Runs once during class initialization, so the table is complete before any static member
        // of ServiceHub can be used.
        initRouter();
    }

    private static void initRouter() {
        // Values are plain class-name strings: no class is loaded, checked or instantiated while
        // the table is filled, so a wrong name goes unnoticed at this point.
        NullSafeOps.safeMapPut(mRouteServiceTable, "lego.ILegoPageService", "com.valdanor.pinduoduo.app_lego.v8.ILegoPageServiceImpl");
        NullSafeOps.safeMapPut(mRouteServiceTable, "LegoComponentContainerBuilder", "com.valdanor.pinduoduo.app_lego.v8.LegoComponentContainerBuilder");
        NullSafeOps.safeMapPut(mRouteServiceTable, "LegoFactory", "com.valdanor.pinduoduo.app_lego.v8.LegoFactory");
        NullSafeOps.safeMapPut(mRouteServiceTable, "ms_op_provider", "com.valdanor.pinduoduo.app_lego.v8.OpFactory");
        NullSafeOps.safeMapPut(mRouteServiceTable, "ms_router_preload_pdd_lego_v8_container", "com.valdanor.pinduoduo.app_lego.v8.preload.LegoPreloadListenerV8");
        NullSafeOps.safeMapPut(mRouteServiceTable, "lego.ILegoPreloadService", "com.valdanor.pinduoduo.app_lego.v8.preload.LegoPreloadServiceImpl");
        NullSafeOps.safeMapPut(mRouteServiceTable, "chat_consumer_sync_data_service", "com.valdanor.pinduoduo.datasdk.ConsumerSyncDataService");
        NullSafeOps.safeMapPut(mRouteServiceTable, "IDynamicSoUploadTask", "com.valdanor.pinduoduo.dynamic_so.DynamicSoUploadTask");
        NullSafeOps.safeMapPut(mRouteServiceTable, "LegoSDKEngine", "com.valdanor.pinduoduo.lego.v8.LegoSDKServiceImpl");
        NullSafeOps.safeMapPut(mRouteServiceTable, "local_config_dex", "com.valdanor.pinduoduo.local_config_interface.LocalConfigSdkVersion");
        NullSafeOps.safeMapPut(mRouteServiceTable, "power_monitor_service", "com.valdanor.pinduoduo.power_monitor.service.PowerMonitorService");
        NullSafeOps.safeMapPut(mRouteServiceTable, "ms_log_upload", "com.valdanor.station.appinit.xlog.XlogUtil");
        NullSafeOps.safeMapPut(mRouteServiceTable, "ms_query_popup", "com.valdanor.station.biztools.dialog.HomeDialogUnion");
        NullSafeOps.safeMapPut(mRouteServiceTable, "ms_get_ocr_result", "com.valdanor.station.biztools.ocr.InstanceOfIGetOcrResult");
        NullSafeOps.safeMapPut(mRouteServiceTable, "ms_compact_location", "com.valdanor.station.biztools.pda.CompactLocationImpl");
        NullSafeOps.safeMapPut(mRouteServiceTable, "ms_contact_dialog", "com.valdanor.station.personal.ContactBdDialog");
        NullSafeOps.safeMapPut(mRouteServiceTable, "ms_chat_info_op", "com.valdanor.station.personal.chat.ChatInfoModuleServiceImpl");
        NullSafeOps.safeMapPut(mRouteServiceTable, "chat_sdk_http_call_service", "com.valdanor.station.personal.chat.HttpCallService");
        NullSafeOps.safeMapPut(mRouteServiceTable, "chat_sdk_open_point_service", "com.valdanor.station.personal.chat.SDKOpenPointService");
        NullSafeOps.safeMapPut(mRouteServiceTable, "ms_chat_service", "com.valdanor.station.personal.chat.util.ChatModuleService");
        NullSafeOps.safeMapPut(mRouteServiceTable, "ms_get_condition_list", "com.valdanor.station.rural.delivery_management.ManagementModel");
    }
}
