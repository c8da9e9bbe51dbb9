/*
 * Declares only constants and no behaviour: small int codes, string keys and labels, a path, a
 * host, header names, long numbers and time spans, gathered in one interface so other classes
 * refer to them by name. Every field is implicitly public, static and final, and each primitive or
 * string literal here is a compile-time constant that Java copies into the classes that read it.
 * After changing any value, every class that reads it must be recompiled too, or it keeps the old
 * value. Several names share one value; these are noted where they occur.
 */
package com.valdanor.pinduoduo.arch.config.internal;

/**
 * A class that implements this interface can use the names unqualified; any other class writes
 * CommonConstants.NAME.
 */
public interface CommonConstants {
  /**
   * EXP_UID and DEVICE are both 1. A switch cannot list both as case labels, since duplicate
   * labels do not compile, and an int of 1 alone does not tell which one was meant. UID is 2.
   */
  int EXP_UID = 1;
  int UID = 2;
  int DEVICE = 1;

  int DUMMY = 0;

  String KEY_COUNT = "keyCount";
  String KEY_NAME = "keyName";
  String KEY_OP = "op";
  String KEY_CUR_UID = "cur_uid";
  String KEY_RESPONSE_IS_SUCCESS = "response_is_success";

  /**
   * Differs from COMMON_MMKV only by the "-kv" suffix ("mango-config-kv" against "mango-config"),
   * so the two are easy to confuse when picking one.
   */
  String MMKV_CONFIG_KV = "mango-config-kv";
  String MMKV_KEY_UPDATE_CONFIG_TIME = "updateConfigTime";
  String MMKV_KEY_TYPE_INVALID = "type_invalid";
  String MMKV_KEY_CONFIG_HAS_FULL_UPDATE = "config_has_full_update";
  String MMKV_KEY_AB_HAS_FULL_UPDATE = "ab_has_full_update";
  String COMMON_MMKV = "mango-config";
  String KEY_AB_UPDATE_TIME = "ab_update_time";
  String KEY_DATA_UID = "abworker_data_uid";
  String MMKV_KEY_IS_FIRST_LAUNCH = "is_first_launch";
  String MMKV_KEY_SAVE_CONFIG_FILE_PROCESS_LOCK_FLAG = "save_config_file_process_lock_flag";
  String MMKV_KEY_SAVE_CONFIG_STATUS = "save_config_status";
  String MMKV_KEY_HAS_OPEN_SWITCH = "has_open_switch";
  String KEY_AB_HEADER_VER = "abworker_ab_header_ver";
  String KEY_CHECK_MMKV_SUCCESS = "check_mmkv_success";

  String KEY_COST_TIME = "costTime";
  String VALUE_AB = "ab";
  String KEY_CONTENT_TYPE = "contentType";

  /**
   * KEY_EXP_VALUE_DIGEST_CONFIG, KEY_GROUP_ID_TRACK_NEW, MONICA_LIMIT_TIME_CONFIG_KEY and
   * MONICA_VERSION_CONFIG_KEY share the "ab_center." prefix. KEY_EXP_DATA_UID between them has no
   * dotted prefix. KEY_AB_DELAY_TIME_CONFIG uses "config." and KEY_LOCAL_CONFIG_VERSION uses
   * "mango.".
   */
  String KEY_EXP_VALUE_DIGEST_CONFIG = "ab_center.exp_value_digest_config";
  String KEY_EXP_DATA_UID = "ab_exp_worker_data_uid";
  String KEY_GROUP_ID_TRACK_NEW = "ab_center.new_report_config";

  /**
   * Carries an L suffix, as does CONFIG_CHECK_UPDATE_GROUP_ID. The later longs written without
   * one, such as 10177, are int literals widened to long and hold the same value.
   */
  long KEYS_USING_WHEN_STARTUP_REPORT_GROUP_ID = 20055L;
  String VALUE_AB_UPDATE_PROCESS_NAME = "ab_update_process_name";
  long CONFIG_CHECK_UPDATE_GROUP_ID = 10880L;
  String FILE_NAME_CONFIG_UPDATE_LOCK = "config_update_lock_file";
  String FILE_NAME_SAVE_CONFIG_TO_MMKV = "save_config_to_mmkv";
  String FILE_NAME_SAVE_CONFIG_LOCK = "save_config_lock_file";
  String FILE_NAME_EXP_AB_UPDATE = "exp_ab_update";
  String FILE_NAME_AB_UPDATE_LOCK = "ab_update_lock";
  String FILE_NAME_EXP_NET_UPDATE_LOCK = "exp_net_update_lock_prefix";
  String FILE_NAME_AB_NET_UPDATE_LOCK = "ab_net_update_lock_prefix";
  String FILE_NAME_WRITE_ERROR_INFO = "write_error_info";
  /**
   * Ends in an underscore, like KEY_LOCAL_PROPERTY_PREFIX and PREFIX_KEY_AB_UPGRADED_FOR_APP_VER.
   * Appending a suffix such as "main" directly gives "KEY_INITIALIZER_DONE_FOR_main", with the two
   * parts kept apart.
   */
  String KEY_INITIALIZER_DONE_FOR = "KEY_INITIALIZER_DONE_FOR_";

  String KEY_LOCAL_PROPERTY_PREFIX = "KEY_LOCAL_PROPERTY_PREFIX_";
  String KEY_MONICA_VERSION = "key_monica_version";
  /**
   * Unlike EXP_UID and DEVICE above, these two ints are distinct (3 and 2), so both can appear as
   * case labels in one switch.
   */
  int AB_MALL_ID = 3;
  int EXP_MALL_ID = 2;

  String MONICA_LIMIT_TIME_CONFIG_KEY = "ab_center.rate_limit_time";

  String MONICA_VERSION_CONFIG_KEY = "ab_center.cur_version";

  String KEY_SUB_OP = "sub_op";
  String VALUE_MAIN_TRIGGER_INIT = "main_trigger";
  String VALUE_CONTEXT_TRIGGER_INIT = "context_trigger";
  String VALUE_DEBUG_INIT = "debug_init";
  String VALUE_ONINIT = "onInit-cost";
  String VALUE_CONFIG = "config";
  String AB = "mango_ab";
  String AB_EXP = "mango_ab_exp";
  String VALUE_AB_INIT = "ab-init";
  String VALUE_EXP_AB = "exp";
  String VALUE_KEY = "key";
  String VALUE_AB_INTERFACE = "ab-interface";
  String VALUE_AB_INTERFACE_CONTAIN_BACKUP = "ab-interface-contain-backup";
  String VALUE_AB_BUILD_IN_NEW = "ab-buildin-new";
  String POST_INCREMENT_AB_PATH = "/api/app/v2/abtest";
  String KEY_ADJUST_EXP_FAILED_RETRY_TIME = "adjust_exp_failed_retry_time_switch";
  String VALUE_AB_TITAN_UPDATE = "ab_titan_update";
  String VALUE_CONFIG_TITAN_UPDATE = "config_titan_update";
  String VALUE_EXP_AB_TITAN_UPDATE = "exp_ab_titan_update";

  String VALUE_LM_COST = "lm-cost";
  String VALUE_SUM = "sum";
  String API_HOST = "meta.example";
  /**
   * A single header name, apart from the lower-case CONFIG_HEADER_* names declared further down.
   */
  String HEADER_NAME = "PDD-CONFIG";
  String VALUE_SAVE_AB_REPORT = "save_ab_report";
  String VALUE_CONFIG_SAVE_CMT_REPORT = "save_config_report";
  String REPORT_TAG_WRITE_SIZE = "tag_write_size";
  String REPORT_WRITE_SIZE = "write_size";
  String REPORT_MMKV_CONFIG_SIZE = "mmkv_size";
  String REPORT_AB_RESPONSE_SIZE = "ab_response_size";
  String REPORT_AB_MMKV_SIZE = "ab_mmkv_size";
  String VALUE_AB_NEW_VERSION = "ab_new_version";
  String VALUE_AB_OLD_VERSION = "ab_old_version";
  String VALUE_EXP_AB_NEW_VERSION = "exp_ab_new_version";
  String VALUE_EXP_AB_OLD_VERSION = "exp_ab_old_version";
  String REPORT_ERROR = "report_error";
  String VALUE_CONFIG_SAVE_FAILED_CMT_REPORT = "save_failed_config_report";
  String VALUE_AB_SAVE_FAILED_CMT_REPORT = "save_failed_ab_report";
  String VALUE_CREATE_MMKV_TIME = "create_mmkv";
  String AB_LAST_SET_TIME_MILLIS = "ab_last_set_time_millis";
  String KEY_EXP_TAG = "ab_tag";
  String KEY_EVENT_TYPE = "eventType";

  String AB_MIGRATE_OLD_MODULE_DATA = "ab_migrate_old_module_data";
  String AB_LAST_DELAY_TIME = "ab_last_delay_time";
  String KEY_AB_DELAY_TIME_CONFIG = "config.gateway_update_ab_delay_max_time";

  long SAVE_MMKV_FAILED = 11096L;
  String REPORT_IS_COLD_START_CHECK = "is_cold_start_check";
  String REPORT_KEY_IS_DOWNGRADE = "isDownGrade";
  String REPORT_KEY_EVENT = "event";
  String REPORT_KEY_IS_DIFF = "isDiff";
  String REPORT_EVENT_VALUE_GATEWAY = "gateway";
  String REPORT_EVENT_VALUE_DYNAMIC_PROPERTY = "dynamicProperty";
  String REPORT_EVENT_VALUE_LOGIN_IN = "onLogin";
  String REPORT_EVENT_VALUE_LOGIN_OUT = "onLogout";
  String REPORT_EVENT_KEY_PERCEIVE_UPDATE_FINISH_TIME = "perceiveUpdateFinishTime";
  String REPORT_EVENT_KEY_START_TIME = "startTime";
  String REPORT_EVENT_KEY_REQUEST_TIME = "requestTime";
  String REPORT_EVENT_KEY_UPDATE_FINISH_TIME = "updateFinishTime";
  String REPORT_EVENT_KEY_SAVE_TIME = "saveTime";
  String REPORT_KEY_RETRY_REASON = "retry_reason";
  String REPORT_KEY_NEW_VERSION = "newVersion";
  String REPORT_KEY_OLD_VERSION = "oldVersion";
  String VALUE_KEY_DATA_SIZE = "key_data_size";
  String REPORT_KEY_IS_RETRY = "is_retry";
  /**
   * Same text as REPORT_KEY_NEW_VERSION, and KEY_OLD_VERSION matches REPORT_KEY_OLD_VERSION. A map
   * keyed by either name reaches the same entry, and because identical literals are interned, ==
   * also holds between each pair.
   */
  String KEY_NEW_VERSION = "newVersion";
  String KEY_OLD_VERSION = "oldVersion";
  /**
   * Shares the text "ab_version_equal" with KEY_CONFIG_VERSION_EQUAL on the next line. Changing
   * one without the other makes them diverge.
   */
  String VALUE_AB_VERSION_EQUAL = "ab_version_equal";
  String KEY_CONFIG_VERSION_EQUAL = "ab_version_equal";
  String KEY_LOCAL_CONFIG_VERSION = "mango.local_config_version";
  String KEY_NEW_CONFIG_VERSION = "remoteCV";
  String KEY_OLD_CONFIG_VERSION = "localCV";
  String KEY_IN_ACTIVITY = "inDowngradeDuration";
  String KEY_TIME_QUERY_CVV = "queryCvvRequest";
  String KEY_THREAD_CPU_COST_TIME = "threadCpuCostTime";
  String KEY_NO_IN_ACTIVITY = "NotInDowngradeDuration";
  String KEY_PROCESS_NAME = "processName";
  String KEY_GET_CVV_FROM_ACTIVITY = "dispatchConfigVersionFromActivity";
  String KEY_AB_GET_GRAY_VALUE = "ab_get_gray_value";
  String REPORT_EVENT_VALUE_PERCEIVE_VERSION = "perceive_version";
  String REPORT_KEY_PERCEIVE_TYPE = "perceiveType";
  /**
   * Begins with a dot, as does KEY_BROADCAST_MMKV_ERROR_UPDATE, so it reads as a suffix: appended
   * to "pkg" it gives "pkg.config_check".
   */
  String KEY_BROADCAST_CONFIG_CHECK = ".config_check";
  String KEY_BROADCAST_MMKV_ERROR_UPDATE = ".mmkv_error_update";
  String KEY_BROADCAST_SEND_PROCESS_NAME = "send_broadcast_process_name";
  String REPORT_UPDATE_CONFIG_SIZE = "update_config_size";
  String VALUE_EVENT_DISPATCHER_COST = "event-dispatcher-cost";
  String REPORT_EXP_ENTITY = "exp_entity";
  String REPORT_EXP_DECRYPT_ERROR = "exp_decrypt_error";
  String VALUE_AB_VERSION_PARSE = "ab-ver-parse";
  String KEY_REPORT_FREQUENCY = "report_frequency";

  /**
   * These four cold-start names are short, generic strings ("needUpdated", "switch",
   * "expNeedUpdate", "expSwitch"), so they can collide with other keys in the same map.
   */
  String KEY_COLD_START_CONFIG_NEED_UPDATE = "needUpdated";
  String KEY_COLD_START_CONFIG_SWITCH = "switch";
  String KEY_COLD_START_EXP_NEED_UPDATE = "expNeedUpdate";
  String KEY_COLD_START_EXP_SWITCH = "expSwitch";

  String KEY_REPORT_IS_START_BY_USER = "is_process_start_by_user";
  String KEY_REPORT_TYPE = "type";
  String KEY_REPORT_COUNT_TYPE = "count";
  String KEY_REPORT_WRITE = "write";
  String KEY_REPORT_WRITE_SUCCESS_NUM = "write_success_num";
  String KEY_REPORT_WRITE_ERROR_NUM = "write_error_num";
  String KEY_REPORT_WRITE_RETRY_ERROR_NUM = "write_retry_error_num";
  /**
   * Same text as MMKV_KEY_IS_FIRST_LAUNCH ("is_first_launch"). Code cannot tell the two apart by
   * value.
   */
  String KEY_REPORT_IS_FIRST_LAUNCH = "is_first_launch";
  String KEY_REPORT_IS_UPGRADE_FROM_NOT_BOTTOM_SUPPORT = "is_upgrade_from_not_bottom_support";
  String KEY_REPORT_READ = "read";
  String KEY_REPORT_READ_SUCCESS_NUM = "read_success_num";
  String KEY_REPORT_READ_ERROR_NUM = "read_error_num";
  String KEY_REPORT_READ_ERROR_NUM_WHEN_LOAD = "read_error_num_when_load";
  String KEY_REPORT_READ_ERROR_NUM_WHEN_LOAD_FAILED = "read_error_num_loaded_failed";
  String KEY_REPORT_IS_SWITCH_OPEN = "is_switch_open";
  String KEY_REPORT_HAS_FULL_UPDATE = "has_full_update";
  String KEY_REPORT_IS_AB = "is_ab";
  String REPORT_IS_MULTI_PROCESS = "is_multi_process";
  String KEY_REPORT_PROCESS_NAME = "report_process_name";
  String KEY_REPORT_AB_KEY = "ab_key";
  String KEY_REPORT_EXP_AB_CHANGE_KEY = "exp_ab_change_key";
  String KEY_REPORT_AB_CHANGE_KEY = "ab_change_key";
  String KEY_REPORT_AB_CHANGE_KEY_SIZE = "ab_change_key_size";
  String KEY_REPORT_GET_DEVICE_INFO_COST_TIME = "get_device_info_cost_time";
  String KEY_REPORT_LOAD_LOCAL_DATA_STATUS = "load_local_data_status";
  /**
   * 60 * 60 is evaluated as the int 3600 first, then times 1000L promotes the product to long:
   * 3,600,000. ONE_MINUTE works out to 60,000. The int step is far below Integer.MAX_VALUE, so
   * nothing overflows before promotion.
   */
  long ONE_HOUR = 60 * 60 * 1000L;
  long ONE_MINUTE = 60 * 1000L;
  String NEWAB_PROTOCOL_VERSION = "newab_protocol_version";
  String REPORT_EVENT_VALUE_REQUEST_ERROR_TYPE = "request_error";
  String REPORT_EVENT_KEY_FAIL_REASON_TYPE = "failReasonType";
  String REPORT_EVENT_KEY_FAIL_REASON_MSG = "failReasonMsg";
  /**
   * The download, diff, verify, decompress, decrypt and md5 stages below each get start, success
   * and fail values, a fail-message key and a finish-time key. Download also has a start-time key
   * and a size key.
   */
  String REPORT_EVENT_VALUE_DOWNLOAD_FAIL = "download_fail";
  String REPORT_KEY_DOWNLOAD_URL = "downloadUrl";
  String REPORT_EVENT_KEY_DOWNLOAD_START_TIME = "start_download_time";
  String REPORT_EVENT_VALUE_DOWNLOAD_SUCC = "download_succ";
  String REPORT_EVENT_VALUE_DOWNLOAD_START = "download_start";
  String REPORT_EVENT_KEY_DOWNLOAD_FAIL_REASON_MSG = "download_fail_reason_msg";
  String REPORT_EVENT_KEY_DOWNLOAD_FINISH_TIME = "downloadTime";
  String REPORT_EVENT_KEY_DOWNLOAD_SIZE = "download_size";
  String REPORT_EVENT_VALUE_DIFF_FAIL = "diff_fail";
  String REPORT_EVENT_VALUE_DIFF_START = "diff_start";
  String REPORT_EVENT_KEY_DIFF_FAIL_REASON_MSG = "diff_fail_reason_msg";
  String REPORT_EVENT_VALUE_DIFF_SUCC = "diff_succ";
  String REPORT_EVENT_KEY_DIFF_FINISH_TIME = "diffTime";
  String REPORT_EVENT_VALUE_VERIFY_FAIL = "verify_fail";
  String REPORT_EVENT_KEY_VERIFY_FAIL_REASON_MSG = "verify_fail_reason_msg";
  String REPORT_EVENT_VALUE_VERIFY_START = "verify_start";
  String REPORT_EVENT_VALUE_VERIFY_SUCC = "verify_succ";
  String REPORT_EVENT_KEY_VERIFY_FINISH_TIME = "verifyTime";
  /**
   * Decompress and decrypt follow the same five-name pattern as the stages above: "_start",
   * "_succ", "_fail", a "_fail_reason_msg" key, and a "…Time" finish key.
   */
  String REPORT_EVENT_VALUE_DECOMPRESS_FAIL = "decompress_fail";
  String REPORT_EVENT_KEY_DECOMPRESS_FAIL_REASON_MSG = "decompress_fail_reason_msg";
  String REPORT_EVENT_VALUE_DECOMPRESS_START = "decompress_start";
  String REPORT_EVENT_VALUE_DECOMPRESS_SUCC = "decompress_succ";
  String REPORT_EVENT_KEY_DECOMPRESS_FINISH_TIME = "decompressTime";
  String REPORT_EVENT_VALUE_DECRYPT_FAIL = "decrypt_fail";
  String REPORT_EVENT_KEY_DECRYPT_FAIL_REASON_MSG = "decrypt_fail_reason_msg";
  String REPORT_EVENT_VALUE_DECRYPT_START = "decrypt_start";
  String REPORT_EVENT_VALUE_DECRYPT_SUCC = "decrypt_succ";
  String REPORT_EVENT_KEY_DECRYPT_FINISH_TIME = "decryptTime";
  String REPORT_EVENT_VALUE_MD5_CHECK_FAIL = "md5_check_fail";
  String REPORT_EVENT_KEY_MD5_FAIL_REASON_MSG = "md5_fail_reason_msg";
  String REPORT_EVENT_VALUE_MD5_CHECK_START = "md5_check_start";
  String REPORT_EVENT_VALUE_MD5_CHECK_SUCC = "md5_check_succ";
  String REPORT_EVENT_KEY_MD5_FINISH_TIME = "md5Time";
  /**
   * The save stage has start, success and fail values and a fail-message key here, but no
   * finish-time key in this group. The "saveTime" key is REPORT_EVENT_KEY_SAVE_TIME, declared
   * earlier.
   */
  String REPORT_EVENT_VALUE_SAVE_FAIL = "save_fail";
  String REPORT_EVENT_KEY_SAVE_FAIL_REASON_MSG = "save_fail_reason_msg";
  String REPORT_EVENT_VALUE_SAVE_START = "save_start";
  String REPORT_EVENT_VALUE_SAVE_SUCC = "save_succ";
  String REPORT_EVENT_VALUE_SAVE_ERROR_TYPE = "save_error";
  /**
   * The request stage has only start and success values. Its failure label is
   * REPORT_EVENT_VALUE_REQUEST_ERROR_TYPE ("request_error"), which ends in "_error" like
   * "save_error" rather than the "_fail" used by the stages.
   */
  String REPORT_EVENT_VALUE_REQUEST_START = "request_start";
  String REPORT_EVENT_VALUE_REQUEST_SUCC = "request_succ";
  String MMKV_KEY_AB_DIGEST = "ab_digest";
  String MMKV_KEY_EXP_AB_DIGEST = "exp_ab_digest";
  String MMKV_EXP_COMMON_DATA = "exp_common_data";
  String PREFIX_KEY_AB_UPGRADED_FOR_APP_VER = "KEY_AB_UPGRADED_FOR_APP_VER_";
  String MMKV_EXP_TAG_REPORT_TIME = "exp_tag_report_time";
  String MMKV_EXP_TAG_REPORT_UID = "exp_tag_report_uid";
  String MMKV_EXP_TAG_REPORT_DAY = "exp_tag_report_day";
  String MMKV_KEY_EXP_HAS_FULL_UPDATE = "exp_has_full_update";
  String KEY_OLD_EXP_AB_VERSION = "oldExpAbVer";
  String KEY_NEW_EXP_AB_VERSION = "newExpAbVer";
  /**
   * Same text as REPORT_KEY_IS_RETRY ("is_retry"). Either name yields the same string.
   */
  String REPORT_IS_RETRY = "is_retry";
  String KEY_REPORT_SAVE_FILE_FAILED = "save_file_failed";
  String REPORT_EVENT_VALUE_COLD_START = "coldLaunch";

  /**
   * EIGHT_HOUR is a plain count of 8, not milliseconds like ONE_HOUR. Multiplying by
   * MINUTES_IN_ONE_HOUR gives 480 minutes; dividing by HOURS_IN_ONE_DAY needs floating point,
   * since 8 / 24 in long arithmetic is 0.
   */
  long EIGHT_HOUR = 8;
  long MINUTES_IN_ONE_HOUR = 60;
  long HOURS_IN_ONE_DAY = 24;
  String KEY_AB_EXP_UPDATE_TIME = "ab_exp_update_time";
  /**
   * Int literals widened to long, so 10177 here equals 10177L. The five values are all different.
   */
  long CONFIG_UPDATE_REPORT_GROUP_ID = 10177;
  long CONFIG_UPDATE_REPORT_GROUP_ID_V2 = 10845;
  long EXP_UPDATE_REPORT_GROUP_ID = 10867;
  long AB_UPDATE_REPORT_GROUP_ID = 10864;
  long COST_TIME_GROUP_ID = 10465;
  String CONFIG_PUBLIC_KEY_64 =
      "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB";
  String REPORT_EVENT_VALUE_UPDATE_BY_PUSH = "byPush";
  String REPORT_EVENT_VALUE_UPDATE_BY_CHECK_TIMER_QUERY = "checkTimerQuery";
  String REPORT_EVENT_VALUE_UPDATE_BY_CONFIG = "byConfig";
  String REPORT_EVENT_VALUE_UPDATE_BY_OTHER = "other";
  String VALUE_CONFIG_UPDATE_ACCELERATE_EFFECT = "config_update_accelerate_effect";
  String VALUE_EXP_UPDATE_ACCELERATE_EFFECT = "exp_update_accelerate_effect";
  String REPORT_EVENT_VALUE_UPDATE_FAIL = "update_fail";
  long AB_AND_EXP_CHANGE_GROUP_ID = 10675;
  String KEY_PAGE_SN = "page_sn";
  String KEY_PAGE_EL_SN = "page_el_sn";

  long MMKV_READ_WRITE_REPORT_GROUP_ID = 20013;

  String KEY_REPORT_LOAD_LOCAL_DATA_FAIL_MSG = "load_local_data_fail_msg";
  String KEY_REPORT_LOAD_LOCAL_IS_READ_ERROR = "load_local_is_read_error";
  String KEY_REPORT_LOAD_LOCAL_IS_FILE_EMPTY = "load_local_is_file_empty";
  String SALT_AB_OPEN_REPORT_LOCAL_DATA_EMPTY = "open_report_local_data_empty";

  String REPORT_EVENT_KEY_DOWNGRADE_TYPE = "downgrade_type";
  String REPORT_EVENT_KEY_DOWNGRADE_PRE_TIME = "downgrade_pre_time";

  String DIR_NAME = "mango";

  /**
   * These four names are lower case. HTTP header names are case-insensitive, so a server may send
   * them in another letter case.
   */
  String CONFIG_HEADER_SIGN = "x-cos-meta-config-ms";
  String CONFIG_HEADER_FULL_MD5 = "x-cos-meta-config-m";
  String CONFIG_HEADER_SECRET_KEY = "x-cos-meta-config-s";
  String CONFIG_HEADER_CVV = "x-cos-meta-config-cvv";
  /**
   * A String "1", not an int. It compares equal only to the text "1" through equals, never to the
   * number 1.
   */
  String CONFIG_SECRET_KEY_VERSION = "1";

  /**
   * Two short environment labels, "test" and "prod"; any other text matches neither.
   */
  String ENV_TESTING = "test";
  String ENV_PROD = "prod";

  /**
   * Seven values, each built as "downgrade_type_" + a stage + "_fail". They cover download, diff,
   * save, md5 check, decrypt, sign verify and decompress, matching the stage failures reported
   * above.
   */
  String DOWNGRADE_TYPE_DOWNLOAD_FAIL = "downgrade_type_download_fail";
  String DOWNGRADE_TYPE_DIFF_FAIL = "downgrade_type_diff_fail";
  String DOWNGRADE_TYPE_SAVE_FAIL = "downgrade_type_save_fail";
  String DOWNGRADE_TYPE_MD5_CHECK_FAIL = "downgrade_type_md5_check_fail";
  String DOWNGRADE_TYPE_DECRYPT_FAIL = "downgrade_type_decrypt_fail";
  String DOWNGRADE_TYPE_VERIFY_SIGN_FAIL = "downgrade_type_verify_sign_fail";
  String DOWNGRADE_TYPE_DECOMPRESS_FAIL = "downgrade_type_decompress_fail";

  String KEY_AB_CDN_UPDATE_CONFIG_5420 = "ab_cdn_update_config_5420";

  /**
   * Generic report field names ("module_id", "error_code") that sit apart from the stage keys
   * above.
   */
  String KEY_REPORT_MODULE_ID = "module_id";

  String KEY_REPORT_ERROR_CODE = "error_code";

  String MONICA_MONITOR_UPGRADE_TEST_MONICA_KEY = "monica_monitor_upgrade_test_monica_key";
  String AB_MONICA_MONITOR_UPGRADE = "ab_monica_monitor_upgrade_5060";
}
