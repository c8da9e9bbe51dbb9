/*
 * Built-in AB defaults: a set of uid key names, a map from key name to a preset boolean, matching
 * test-side getters and two version numbers. Every getter builds a new collection or returns a
 * constant on each call, so a caller may change what it receives without affecting later callers.
 * The private static fields are set to empty collections and zeros when the class loads, and the
 * getters do not read them.
 */
package com.valdanor.pinduoduo.apt.ab;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PresetAbMap {
  /**
   * Fields come in online and test pairs (uid keys, mall-id keys and the key-to-boolean map),
   * followed by the two version numbers.
   */
  private static final Set<String> uidAbKeys;
  private static final Set<String> mallIdAbKeys;
  private static final Map<String, Boolean> abMap;
  private static final Set<String> testUidAbKeys;
  private static final Set<String> testMallIdAbKeys;
  private static final Map<String, Boolean> testAbMap;
  private static long testVersion;
  private static long onlineVersion;

  static {
    // Runs once at class initialization; final fields must be assigned here or at their
    // declaration, and each collection field gets an empty mutable collection.
    uidAbKeys = new HashSet<>();
    mallIdAbKeys = new HashSet<>();
    abMap = new HashMap<>();
    testUidAbKeys = new HashSet<>();
    testMallIdAbKeys = new HashSet<>();
    testAbMap = new HashMap<>();
    // Unlike the collections, the two version fields are not final; both start at 0.
    testVersion = 0L;
    onlineVersion = 0L;
  }

  public static Set<String> getUidAbKeys() {
    // Returns four key names, each of which is also a key of getAbMap mapped to true; HashSet
    // ignores a repeated add, so listing a name twice changes nothing.
    HashSet<String> v = new HashSet<>();
    v.add("ab_station_audio_opt_14000");
    v.add("ab_station_diff_code_layer_13900");
    v.add("app_station_cookie_refresh_1391");
    v.add("ocr_detect_phone_pda");
    return v;
  }

  public static Set<String> getMallIdAbKeys() {
    // A new empty set on each call, so callers get no mall-id keys from here.
    return new HashSet<>();
  }

  public static Map<String, Boolean> getAbMap() {
    // Each of the 147 lines below adds one key through SafeCalls.put; the iteration order of the
    // HashMap does not follow the order of these calls.
    HashMap<String, Boolean> abm = new HashMap<>();
    // Lookups need the exact spelling, numeric suffix included: ab_station_web_perf_12600 and
    // ab_station_web_perf_12800 are two separate entries, and removing one leaves the other.
    SafeCalls.put(abm, "ab_base_ui_enable_ban_click_events_4790", true);
    SafeCalls.put(abm, "ab_compress_upload_ocrsave_12300", true);
    SafeCalls.put(abm, "ab_keyboard_switch_1460", true);
    SafeCalls.put(abm, "ab_meco_core_enable_render_process_5550", true);
    SafeCalls.put(abm, "ab_meco_enable_render_process_5550", true);
    SafeCalls.put(abm, "ab_quickcall_cert_lock_10900", true);
    SafeCalls.put(abm, "ab_station_audio_opt_14000", true);
    SafeCalls.put(abm, "ab_station_chinese_keyboard_13200", true);
    SafeCalls.put(abm, "ab_station_compress_no_path_12700", true);
    SafeCalls.put(abm, "ab_station_diff_code_layer_13900", true);
    SafeCalls.put(abm, "ab_station_enable_meco_1230", true);
    SafeCalls.put(abm, "ab_station_is_manual_13400", true);
    SafeCalls.put(abm, "ab_station_new_focus_14800", true);
    SafeCalls.put(abm, "ab_station_ocr_save_split_13000", true);
    SafeCalls.put(abm, "ab_station_permission_opt_20500", true);
    SafeCalls.put(abm, "ab_station_phone_ocr_13800", true);
    SafeCalls.put(abm, "ab_station_pic_no_path_13400", true);
    SafeCalls.put(abm, "ab_station_printer_remind_dialog_13400", true);
    SafeCalls.put(abm, "ab_station_request_report_12700", true);
    SafeCalls.put(abm, "ab_station_switch_account_13500", true);
    SafeCalls.put(abm, "ab_station_upload_image_io_task_12200", true);
    SafeCalls.put(abm, "ab_station_web_perf_12600", true);
    SafeCalls.put(abm, "ab_station_web_perf_12800", true);
    SafeCalls.put(abm, "ab_titan_openfg_timeout_57100", true);
    SafeCalls.put(abm, "ab_titan_reconnect_foreground_2020_6_27", true);
    SafeCalls.put(abm, "ab_upgrade_tinker_install_pre_clean_5210", true);
    SafeCalls.put(abm, "additional_desensitised_phone", true);
    SafeCalls.put(abm, "additional_desensitised_phone_v2", true);
    SafeCalls.put(abm, "app_opt_image_light_1290", true);
    SafeCalls.put(abm, "app_station_change_delete_image_time_1160", true);
    SafeCalls.put(abm, "app_station_change_mobile_1200", true);
    SafeCalls.put(abm, "app_station_check_url_1240", true);
    SafeCalls.put(abm, "app_station_cookie_refresh_1391", true);
    SafeCalls.put(abm, "app_station_launch_app_12000", true);
    SafeCalls.put(abm, "app_station_launch_ubx_app_12400", true);
    SafeCalls.put(abm, "app_station_message_center_1210", true);
    SafeCalls.put(abm, "app_station_ocr_opt_1240", true);
    SafeCalls.put(abm, "app_station_prepare_position_list_1190", true);
    SafeCalls.put(abm, "code_multi_frame_vote", true);
    SafeCalls.put(abm, "del_desensitied_rule", true);
    SafeCalls.put(abm, "detection_model_upgrade", true);
    SafeCalls.put(abm, "extend_time_limit", true);
    SafeCalls.put(abm, "fold_barcode_rec", true);
    SafeCalls.put(abm, "increase_phone_threshold", true);
    // This is the only entry set to false; every other key in this map is set to true.
    SafeCalls.put(abm, "is_fix_printer_1230", false);
    SafeCalls.put(abm, "model_merge", true);
    SafeCalls.put(abm, "name_rec", true);
    SafeCalls.put(abm, "ocr_async_code_pda", true);
    SafeCalls.put(abm, "ocr_async_code_phone", true);
    SafeCalls.put(abm, "ocr_barcode_length_limit_pda", true);
    SafeCalls.put(abm, "ocr_barcode_position_opt_1140", true);
    SafeCalls.put(abm, "ocr_check_vip_order_pda", true);
    SafeCalls.put(abm, "ocr_code_det_pda_1440", true);
    SafeCalls.put(abm, "ocr_code_rec_pda_1440", true);
    SafeCalls.put(abm, "ocr_code_v1_phone_1440", true);
    SafeCalls.put(abm, "ocr_code_v2_phone_1440", true);
    SafeCalls.put(abm, "ocr_code_v3_phone_1460", true);
    SafeCalls.put(abm, "ocr_code_v4_phone_1470", true);
    SafeCalls.put(abm, "ocr_code_v4_phone_2030", true);
    SafeCalls.put(abm, "ocr_code_v5_phone_1480", true);
    SafeCalls.put(abm, "ocr_detect_phone_pda", true);
    SafeCalls.put(abm, "ocr_empty_virtual_num_pda", true);
    SafeCalls.put(abm, "ocr_img_tag_rotate_phone", true);
    SafeCalls.put(abm, "ocr_large_time_limit_phone", true);
    SafeCalls.put(abm, "ocr_more_start_phone_pda", true);
    SafeCalls.put(abm, "ocr_multi_area_det", true);
    SafeCalls.put(abm, "ocr_multi_frame_log_phone_1440", true);
    SafeCalls.put(abm, "ocr_multi_frame_phone", true);
    SafeCalls.put(abm, "ocr_multi_frame_v3_phone_1450", true);
    SafeCalls.put(abm, "ocr_multi_frame_v5_phone_1490", true);
    SafeCalls.put(abm, "ocr_multi_frame_v6_phone_2000", true);
    SafeCalls.put(abm, "ocr_name_det_v1_pda_1430", true);
    SafeCalls.put(abm, "ocr_name_det_v1_phone", true);
    SafeCalls.put(abm, "ocr_name_rec_pda", true);
    SafeCalls.put(abm, "ocr_name_v1_phone_1440", true);
    SafeCalls.put(abm, "ocr_name_v1_phone_2000", true);
    SafeCalls.put(abm, "ocr_name_v2_pda_1440", true);
    SafeCalls.put(abm, "ocr_name_v4_pda_1460", true);
    SafeCalls.put(abm, "ocr_name_v4_phone_1460", true);
    SafeCalls.put(abm, "ocr_name_v5_pda_1480", true);
    SafeCalls.put(abm, "ocr_name_v5_phone_1470", true);
    SafeCalls.put(abm, "ocr_name_v5_phone_1480", true);
    SafeCalls.put(abm, "ocr_name_v6_pda_2000", true);
    SafeCalls.put(abm, "ocr_new_phone_det_pda", true);
    SafeCalls.put(abm, "ocr_new_preprocess_phone", true);
    SafeCalls.put(abm, "ocr_new_regex_pda_1430", true);
    SafeCalls.put(abm, "ocr_new_regex_phone", true);
    SafeCalls.put(abm, "ocr_phone_detect_judge_pda", true);
    SafeCalls.put(abm, "ocr_phone_det_v1_pda_1440", true);
    SafeCalls.put(abm, "ocr_phone_det_v1_phone_1440", true);
    SafeCalls.put(abm, "ocr_phone_det_v2_pda_1480", true);
    SafeCalls.put(abm, "ocr_phone_det_v2_phone_1490", true);
    SafeCalls.put(abm, "ocr_phone_rec7_phone_1440", true);
    SafeCalls.put(abm, "ocr_phone_rec_blur_pda", true);
    SafeCalls.put(abm, "ocr_phone_rec_v1_phone_2000", true);
    SafeCalls.put(abm, "ocr_phone_v1_phone_1480", true);
    SafeCalls.put(abm, "ocr_phone_v2_pda_1440", true);
    SafeCalls.put(abm, "ocr_phone_v2_pda_1460", true);
    SafeCalls.put(abm, "ocr_phone_v2_phone_1440", true);
    SafeCalls.put(abm, "ocr_phone_v2_phone_1460", true);
    SafeCalls.put(abm, "ocr_phone_v2_phone_1490", true);
    SafeCalls.put(abm, "ocr_phone_v3_phone_2030", true);
    SafeCalls.put(abm, "ocr_phone_v4_pda_1490", true);
    SafeCalls.put(abm, "ocr_phone_v5_pda_2000", true);
    SafeCalls.put(abm, "ocr_phone_v6_pda_2030", true);
    SafeCalls.put(abm, "ocr_pipeline_v1_phone_1450", true);
    SafeCalls.put(abm, "ocr_reg_v1_pda_1460", true);
    SafeCalls.put(abm, "ocr_reg_v1_phone_1460", true);
    SafeCalls.put(abm, "ocr_reg_v2_pda_1470", true);
    SafeCalls.put(abm, "ocr_reg_v2_phone_1470", true);
    SafeCalls.put(abm, "ocr_trans_pda_2010", true);
    SafeCalls.put(abm, "ocr_trans_phone_2010", true);
    SafeCalls.put(abm, "ocr_upload_image_pda", true);
    SafeCalls.put(abm, "ocr_upload_pic_pda_2030", true);
    SafeCalls.put(abm, "ocr_upload_pic_phone_2030", true);
    SafeCalls.put(abm, "ocr_use_mobile_confidence", true);
    SafeCalls.put(abm, "ocr_use_mobile_confidence_pda", true);
    SafeCalls.put(abm, "ocr_use_new_preprocess_pda", true);
    SafeCalls.put(abm, "ocr_use_pre_query_phone_1470", true);
    SafeCalls.put(abm, "ocr_virtual_det_pda_2010", true);
    SafeCalls.put(abm, "ocr_virtual_det_phone_2010", true);
    SafeCalls.put(abm, "ocr_virtual_rec_pda_2010", true);
    SafeCalls.put(abm, "ocr_virtual_rec_phone_2010", true);
    SafeCalls.put(abm, "ocr_waybill_v2_phone_1480", true);
    SafeCalls.put(abm, "pdd_station_ocr_monitor", true);
    SafeCalls.put(abm, "pdd_station_white_list", true);
    SafeCalls.put(abm, "phone_detection_v3", true);
    SafeCalls.put(abm, "phone_detection_v5", true);
    SafeCalls.put(abm, "phone_detect_expand", true);
    SafeCalls.put(abm, "phone_det_opt_1460", true);
    SafeCalls.put(abm, "phone_det_rec_upgrade_v3", true);
    SafeCalls.put(abm, "phone_filter_v2", true);
    SafeCalls.put(abm, "phone_multiple_check", true);
    SafeCalls.put(abm, "phone_recheck_1450", true);
    SafeCalls.put(abm, "pre_query_multi_frame", true);
    SafeCalls.put(abm, "raw_image_resize", true);
    SafeCalls.put(abm, "rec_thread_1450", true);
    SafeCalls.put(abm, "rec_upgrade_v7", true);
    SafeCalls.put(abm, "rec_upgrade_v9_1440", true);
    SafeCalls.put(abm, "scene_pipeline_merge_1440", true);
    SafeCalls.put(abm, "sender_phone_filter", true);
    SafeCalls.put(abm, "sf_desensitised_phone", true);
    SafeCalls.put(abm, "shelf_code_multi_frame_vote", true);
    SafeCalls.put(abm, "shouji_logo_threshold", true);
    SafeCalls.put(abm, "use_super_scan_1260", true);
    SafeCalls.put(abm, "vir_phone_det", true);
    SafeCalls.put(abm, "vir_phone_det_v2", true);
    // The caller owns the returned map, and a second call builds another one from the same 147
    // puts.
    return abm;
  }

  /**
   * The test-side getters below return new empty collections and a version of 0, so test data adds
   * no keys and no entries.
   */
  public static Set<String> getTestUidAbKeys() {
    return new HashSet<>();
  }

  public static Set<String> getTestMallIdAbKeys() {
    return new HashSet<>();
  }

  public static Map<String, Boolean> getTestAbMap() {
    return new HashMap<>();
  }

  public static long getTestVersion() {
    // Returns the literal 0, not testVersion.
    return 0L;
  }

  public static long getOnlineVersion() {
    // Returns the fixed literal 1049 rather than onlineVersion.
    return 1049L;
  }
}
