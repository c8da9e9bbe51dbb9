/*
 * Supplies a hard-coded table of boolean switches keyed by string, along with companion key sets
 * and two version numbers, all through static methods. Each getter builds a new collection on
 * every call, so a caller may change what it receives without affecting what the next caller sees.
 * The main table comes from getAbMap, and getUidAbKeys names four of its keys. The mall-id getter
 * and every test-side getter return empty collections, the test version is 0 and the online
 * version is 1233.
 */
package com.valdanor.pinduoduo.apt.ab;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * All behaviour lives in static methods that keep their results in local variables, so the getters
 * may be called in any order and any number of times, and concurrent calls share no collection.
 */
public class BackupAbMap {
    private static final Set<String> uidAbKeys = new HashSet();
    private static final Set<String> mallIdAbKeys = new HashSet();
    private static final Map<String, Boolean> abMap = new HashMap();
    private static final Set<String> testUidAbKeys = new HashSet();
    private static final Set<String> testMallIdAbKeys = new HashSet();
    private static final Map<String, Boolean> testAbMap = new HashMap();
    private static long testVersion = 0;
    private static long onlineVersion = 0;

    /**
     * Builds the default switch table as a fresh HashMap, filled by 188 NullSafeOps.safeMapPut
     * calls, one per line below. Three keys map to false (is_fix_printer_1230,
     * ocr_upload_pic_pda_2030 and ocr_upload_pic_phone_2030), and every other key maps to true.
     * For example, get("ocr_detect_phone_pda") gives true and get("is_fix_printer_1230") gives
     * false. Any unlisted key gives null, so a caller that needs a boolean must handle a missing
     * key separately from false.
     */
    public static Map<String, Boolean> getAbMap() {
        // A raw HashMap is created on each call and returned as Map<String, Boolean>. Because it
        // is new each time, one caller's edits never reach another caller. Its iteration order
        // does not follow the alphabetical order of the puts below.
        HashMap hashMap = new HashMap();
        // Every key and value passed below is a non-null string literal or boolean constant, so no
        // entry depends on how the helper treats null.
        NullSafeOps.safeMapPut(hashMap, "ab_base_ui_enable_ban_click_events_4790", true);
        NullSafeOps.safeMapPut(hashMap, "ab_compress_upload_ocrsave_12300", true);
        NullSafeOps.safeMapPut(hashMap, "ab_login_report_device_2160", true);
        NullSafeOps.safeMapPut(hashMap, "ab_meco_core_enable_render_process_5550", true);
        NullSafeOps.safeMapPut(hashMap, "ab_meco_enable_render_process_5550", true);
        NullSafeOps.safeMapPut(hashMap, "ab_quickcall_cert_lock_10900", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_audio_opt_14000", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_byte_hook_21200", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_chinese_keyboard_13200", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_compress_no_path_12700", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_diff_code_layer_13900", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_enable_meco_1230", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_is_manual_13400", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_new_focus_14800", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_ocr_save_split_13000", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_permission_opt_20500", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_permission_opt_21700", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_phone_ocr_13800", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_pic_no_path_13400", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_printer_remind_dialog_13400", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_request_report_12700", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_switch_account_13500", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_upload_image_io_task_12200", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_web_perf_12600", true);
        NullSafeOps.safeMapPut(hashMap, "ab_station_web_perf_12800", true);
        NullSafeOps.safeMapPut(hashMap, "ab_titan_openfg_timeout_57100", true);
        // Boolean.TRUE and the primitive literal true are interchangeable here. Autoboxing turns
        // true into Boolean.valueOf(true), which returns Boolean.TRUE, so the mixed styles in this
        // list store the same object.
        NullSafeOps.safeMapPut(hashMap, "ab_titan_reconnect_foreground_2020_6_27", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ab_upgrade_tinker_install_pre_clean_5210", true);
        NullSafeOps.safeMapPut(hashMap, "ab_vita_read_test", true);
        NullSafeOps.safeMapPut(hashMap, "additional_desensitised_phone", true);
        NullSafeOps.safeMapPut(hashMap, "additional_desensitised_phone_v2", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "algo_multi_thread_phone_1001", true);
        NullSafeOps.safeMapPut(hashMap, "app_opt_image_light_1290", true);
        NullSafeOps.safeMapPut(hashMap, "app_station_change_delete_image_time_1160", true);
        NullSafeOps.safeMapPut(hashMap, "app_station_change_mobile_1200", true);
        NullSafeOps.safeMapPut(hashMap, "app_station_check_url_1240", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "app_station_cookie_refresh_1391", true);
        NullSafeOps.safeMapPut(hashMap, "app_station_launch_app_12000", true);
        NullSafeOps.safeMapPut(hashMap, "app_station_launch_ubx_app_12400", true);
        NullSafeOps.safeMapPut(hashMap, "app_station_message_center_1210", true);
        NullSafeOps.safeMapPut(hashMap, "app_station_ocr_opt_1240", true);
        NullSafeOps.safeMapPut(hashMap, "app_station_prepare_position_list_1190", true);
        // Keys without a numeric suffix, like this one, are stored the same way as suffixed keys.
        // A suffix is just part of the string and is never parsed anywhere in this class.
        NullSafeOps.safeMapPut(hashMap, "code_multi_frame_vote", true);
        NullSafeOps.safeMapPut(hashMap, "del_desensitied_rule", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "detection_model_upgrade", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "extend_time_limit", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "fold_barcode_rec", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "increase_phone_threshold", Boolean.TRUE);
        // This is the first of the three entries stored as false. Reading it returns
        // Boolean.FALSE, which a caller must not confuse with the null returned for an unlisted
        // key.
        NullSafeOps.safeMapPut(hashMap, "is_fix_printer_1230", false);
        NullSafeOps.safeMapPut(hashMap, "model_merge", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "name_rec", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_async_code_pda", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_async_code_phone", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_barcode_length_limit_pda", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_barcode_position_opt_1140", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_catch_ex_phone_2040", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_check_vip_order_pda", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_code_det_pda_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_code_rec_pda_1440", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_code_v1_phone_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_code_v2_phone_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_code_v3_phone_1460", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_code_v4_phone_1470", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_code_v4_phone_2030", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_code_v5_phone_1480", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_code_v6_phone_2060", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_code_v8_phone_2080", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_detect_phone_pda", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_det_cls_pda_2180", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_det_cls_phone_2180", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_direction_revise_pda_2060", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_direction_revise_phone_2060", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_empty_virtual_num_pda", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_fix_dump_phone_2080", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_img_tag_rotate_phone", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_large_time_limit_phone", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_more_start_phone_pda", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_area_det", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_code_pda_2180", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_frame_log_phone_1440", true);
        // ocr_multi_frame_phone and ocr_multi_frame_phone_2180 on the next line are separate keys.
        // HashMap matches whole strings with equals, so a lookup must use the exact key and never
        // matches by prefix.
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_frame_phone", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_frame_phone_2180", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_frame_v10_phone_2090", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_frame_v11_phone_2090", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_frame_v3_phone_1450", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_frame_v5_phone_1490", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_frame_v6_phone_2000", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_frame_v7_phone_2080", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_frame_v8_phone_2080", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_frame_v9_phone_2080", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_multi_thread_phone_2210", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_det_pda_2060", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_det_phone_2060", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_det_v1_pda_1430", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_det_v1_phone", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_rec_pda", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_v1_phone_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_v1_phone_2000", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_v2_pda_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_v2_pda_2060", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_v2_phone_2060", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_v4_pda_1460", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_v4_phone_1460", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_v5_pda_1480", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_v5_phone_1470", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_v5_phone_1480", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_name_v6_pda_2000", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_new_phone_det_pda", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_new_preprocess_phone", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_new_regex_pda_1430", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_new_regex_phone", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_check_pda_2180", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_check_phone_2180", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_detect_judge_pda", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_det_pda_2150", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_det_pda_2210", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_det_phone_2210", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_det_v1_pda_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_det_v1_phone_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_det_v2_pda_1480", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_det_v2_phone_1490", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_rec7_phone_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_rec_blur_pda", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_rec_v1_phone_2000", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v10_pda_2130", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v1_phone_1480", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v2_pda_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v2_pda_1460", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v2_phone_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v2_phone_1460", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v2_phone_1490", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v3_phone_2030", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v4_pda_1490", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v4_phone_2080", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v5_pda_2000", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v5_phone_2110", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v6_pda_2030", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v6_phone_2130", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v8_pda_2080", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_phone_v9_pda_2110", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_pipeline_v1_phone_1450", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_reg_v1_pda_1460", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_reg_v1_phone_1460", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_reg_v2_pda_1470", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_reg_v2_phone_1470", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_sphone_check_pda_2140", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_sphone_check_phone_2140", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_sphone_rec_pda_2150", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_string_cvt_pda_2060", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_string_cvt_phone_2060", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_trans_pda_2010", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_trans_phone_2010", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_upload_image_pda", true);
        // This pair is stored as false: Boolean.FALSE here and an autoboxed false on the next
        // line, which resolve to the same object.
        NullSafeOps.safeMapPut(hashMap, "ocr_upload_pic_pda_2030", Boolean.FALSE);
        NullSafeOps.safeMapPut(hashMap, "ocr_upload_pic_phone_2030", false);
        NullSafeOps.safeMapPut(hashMap, "ocr_use_mobile_confidence", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_use_mobile_confidence_pda", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_use_new_preprocess_pda", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_use_pre_query_phone_1470", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_virtual_det_pda_2010", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_virtual_det_phone_2010", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_virtual_rec_pda_2010", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_virtual_rec_phone_2010", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "ocr_waybill_v2_phone_1480", true);
        NullSafeOps.safeMapPut(hashMap, "ocr_waybill_verify_phone_2110", true);
        NullSafeOps.safeMapPut(hashMap, "pdd_station_ocr_monitor", true);
        NullSafeOps.safeMapPut(hashMap, "pdd_station_white_list", true);
        NullSafeOps.safeMapPut(hashMap, "phone_detection_v3", true);
        NullSafeOps.safeMapPut(hashMap, "phone_detection_v5", true);
        NullSafeOps.safeMapPut(hashMap, "phone_detect_expand", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "phone_det_opt_1460", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "phone_det_rec_upgrade_v3", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "phone_filter_v2", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "phone_multiple_check", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "phone_recheck_1450", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "pre_query_multi_frame", true);
        NullSafeOps.safeMapPut(hashMap, "raw_image_resize", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "rec_thread_1450", true);
        NullSafeOps.safeMapPut(hashMap, "rec_upgrade_v7", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "rec_upgrade_v9_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "scene_pipeline_merge_1440", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "sender_phone_filter", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "sf_desensitised_phone", true);
        NullSafeOps.safeMapPut(hashMap, "shelf_code_multi_frame_vote", true);
        NullSafeOps.safeMapPut(hashMap, "shouji_logo_threshold", Boolean.TRUE);
        NullSafeOps.safeMapPut(hashMap, "use_super_scan_1260", true);
        NullSafeOps.safeMapPut(hashMap, "vir_phone_det", true);
        NullSafeOps.safeMapPut(hashMap, "vir_phone_det_v2", true);
        // The caller receives the map itself rather than a read-only view, so it may add or remove
        // entries. The next call still starts again from the full list above.
        return hashMap;
    }

    /**
     * Returns a new set of four keys, each of which also appears in getAbMap with the value true:
     * ab_station_audio_opt_14000, ab_station_diff_code_layer_13900,
     * app_station_cookie_refresh_1391 and ocr_detect_phone_pda. Every other key is absent,
     * including every false entry of that map, so contains("is_fix_printer_1230") returns false.
     */
    public static Set<String> getUidAbKeys() {
        // The set is built fresh on each call, so adding to the returned set does not change what
        // a later call returns. HashSet iteration order is unrelated to the order of the adds
        // below.
        Set<String> set = new HashSet<>();
        set.add("ab_station_audio_opt_14000");
        set.add("ab_station_diff_code_layer_13900");
        set.add("app_station_cookie_refresh_1391");
        set.add("ocr_detect_phone_pda");
        return set;
    }

    /**
     * Returns a new, empty, mutable set on every call, so contains is false for any key and
     * isEmpty is true.
     */
    public static Set<String> getMallIdAbKeys() {
        return new HashSet<>();
    }

    /**
     * Returns a new empty map on each call, so get on any key yields null and size is 0. Unlike
     * getAbMap, it holds no false entries either, so nothing read from it can be told apart from a
     * missing key.
     */
    public static Map<String, Boolean> getTestAbMap() {
        return new HashMap<>();
    }

    /**
     * Returns a new empty set, so no key is reported as present; adding to it affects only the
     * caller's own copy.
     */
    public static Set<String> getTestUidAbKeys() {
        return new HashSet<>();
    }

    /**
     * Same shape as getMallIdAbKeys: a fresh empty set on every call, unaffected by anything a
     * previous caller did to its copy.
     */
    public static Set<String> getTestMallIdAbKeys() {
        return new HashSet<>();
    }

    /**
     * Returns the literal 0L without reading any field, so no assignment anywhere can change the
     * result.
     */
    public static long getTestVersion() {
        return 0L;
    }

    /**
     * Returns the literal 1233L, also without reading a field. With the test version fixed at 0, a
     * comparison such as getOnlineVersion() > getTestVersion() is always true.
     */
    public static long getOnlineVersion() {
        return 1233L;
    }
}
