/*
 * Groups constant values for the component subsystem into nested holder classes: hosts,
 * environment names, backup package types, stored-value keys, report field names and values,
 * experiment keys, config keys, diff load types, and two enums that pair a numeric code with a
 * string name for status reporting. The only logic is DownloadPriority.getTaskPriority, which maps
 * the priority levels to smaller task priorities.
 */
package com.valdanor.pinduoduo.arch.vita.constants;

public class VitaConstants {


    public static class Host {

        /**
         * 各选择测试环境Host
         */
        public static final String ONLINE_HOST = "https://meta.vendor.example";
        public static final String HTJ_HOST = "http://apiv2.staging.example";
        public static final String SCHEME_ASSETS = "file:///android_asset/";
    }

    public static class RunningEnv {

        /**
         * 各选择测试环境
         */
        public static final String UNSELECTED = "unselected";
        /**
         * UNSELECTED plus the four combinations of online or htj host with prod or test.
         */
        public static final String ONLINE_PROD = "online_prod";
        public static final String ONLINE_TEST = "online_test";
        public static final String HTJ_PROD = "htj_prod";
        public static final String HTJ_TEST = "htj_test";
    }

    public static class BackupType {
        /**
         * 备份包类型
         */
        public static final int BACKUP_TYPE_7Z = 0;
        /**
         * Backup package formats are plain distinct ints 0 to 3; no ordering between them is used
         * in this class.
         */
        public static final int BACKUP_TYPE_ZIP = 1;
        public static final int BACKUP_TYPE_FLAT = 2;
        public static final int BACKUP_TYPE_BR = 3;

    }

    public static class InitCode {
        /**
         * Result codes for loading a component from its backup package.
         */
        public static final int BACKUP_COMP_LOAD_SUCCESS = 1;
        public static final int BACKUP_COMP_LOAD_FAILURE = 2;
    }

    public static class DownloadPriority {

        /**
         * The levels are powers of two: 2, 4 and 8.
         */
        public static final int NORMAL_PRIORITY = 2;
        public static final int HIGH_PRIORITY = 4;
        public static final int EXTREME_PRIORITY = 8;

        /**
         * Maps a level to a task priority: 2 gives 1, 4 gives 2 and 8 gives 3. Any other input,
         * such as 0, 3 or 16, falls to the default and gets 1, the same as normal priority, so
         * unknown levels are never raised.
         */
        public static int getTaskPriority(int priority) {
            switch (priority) {
                case NORMAL_PRIORITY:
                    return 1;
                case HIGH_PRIORITY:
                    return 2;
                case EXTREME_PRIORITY:
                    return 3;
                default:
                    return 1;
            }
        }
    }

    public static class MMKV {
        // 组件使用时间上报
        public static final String VITA_SHARED_MMAP_ID = "Vita";
        public static final String COMP_USED_REPORT_TIME = "comp_used_report_time";
        /**
         * The stored key is "store_space_report_time"; only this string, not the constant's name,
         * decides which value is read or written.
         */
        public static final String LAST_EXEC_TIME = "store_space_report_time";
        public static final String KEY_VERSION_COMP_INSERTED = "vita_version_is_comp_insert";
        public static final String DIR_CHANGE_CLEANED_SIZE = "dir_change_cleaned_size";
        public static final String LAST_AUTO_CLEAN_TIMESTAMP = "lastAutoCleanTimestamp";

    }

    public static class ReportEvent {
        /**
         * 组件错误上报信息
         */
        public static final String KEY_FILE_SEP_PATCH = "file_sep_patch";
        /**
         * Field-name keys and field values are mixed in this class. For example, KEY_SUCCESS,
         * KEY_FAIL and KEY_NO_UPDATE hold upper-case result values, not keys.
         */
        public static final String TYPE_REPORT = "type";

        // component fetch report key
        public static final String COMP_URL = "url";
        public static final String COMP_VERSION = "version";
        public static final String COMP_IS_DIFF = "isDiff";
        public static final String COMP_IS_VALID = "isValid";
        public static final String KEY_COMMON_EXP = "common_exp";
        // runtime report key
        public static final String KEY_COMP_INFO = "compInfo";
        public static final String KEY_RESULT = "result";
        public static final String KEY_EVENT_TYPE = "eventType";
        public static final String KEY_PAGE_SN = "pageSn";
        public static final String KEY_QUERY_COMP_ID = "queryCompId";
        public static final String KEY_FIRST_HIT = "firstHit";
        public static final String KEY_RELATIVE_ACCESS_RATE = "relativeAccessRate";
        public static final String KEY_IS_FIRE = "isFire";
        /**
         * These three are the values placed under KEY_RESULT-style fields, written in upper case.
         */
        public static final String KEY_SUCCESS = "SUCCESS";
        public static final String KEY_FAIL = "FAIL";
        public static final String KEY_NO_UPDATE = "NO_UPDATE";
        public static final String KEY_MANUAL_UPDATE = "manual_update";

        // Comp 日常使用上报 key
        public static final String KEY_DAILY_USAGE_REPORT = "dailyUsageReport";
        public static final String KEY_AMOUNT = "amount";
        public static final String KEY_COMP_ID = "compId";
        public static final String KEY_DIRNAME = "dirName";
        public static final String KEY_COMP_USED = "compUsed";
        public static final String KEY_DAYS = "days";
        public static final String KEY_IS_USED = "isUsed";

        // 资产使用上报 key
        public static final String KEY_FILE_PATH = "filePath";
        public static final String RELATIVE_PATH = "relativePath";

        // Comp 自动清理上报 Key
        public static final String KEY_AUTO_CLEAN_REPORT = "autoClean";
        public static final String KEY_COST_TIME = "costTime";
        /**
         * KEY_COST_TIME and COST_TIME both hold "costTime", so either constant names the same
         * field.
         */
        public static final String COST_TIME = "costTime";
        public static final String KEY_DELETE_COMP = "deleteComp";
        public static final String KEY_DELETE_COMP_BY_DIR_CHANGE = "deleteCompByDirChange";
        public static final String KEY_COMPONENT_BACKGROUND_UPDATE = "componentBackgroundUpdate";
        public static final String KEY_TOTAL_COMP_SIZE = "total";
        public static final String KEY_SUB_TOTAL_COMP_SIZE = "subTotal";
        public static final String KEY_VISITED_RESOURCE_COUNT = "useCount";
        public static final String KEY_NO_VISIT_MANUAL_COMP = "noVisitManualComp";
        public static final String KEY_EMPTY_DIR_SIZE = "emptyDirSize";
        public static final String KEY_INC_DIR_SIZE = "incDirSize";
        public static final String KEY_DELETABLE_MANUAL_COMPONENTS = "deletableManualComponents";
        public static final String KEY_DELETE_COMP_BY_OFFLINE = "deleteCompOffline";
        public static final String KEY_DELETE_COMP_BY_SERVER = "deleteCompByServer";
        public static final String KEY_DELETE_COMP_BY_BIZ = "deleteCompByBiz";
        /**
         * Values for a type field that mark the start, finish or cancel of an auto-clean run.
         */
        public static final String KEY_START_TYPE = "start";
        public static final String KEY_FINISH_TYPE = "finish";
        public static final String KEY_CANCEL_TYPE = "cancel";

        // PM 下发上报 key
        public static final String KEY_SIZE = "size";

        // 组件升降级上报 key
        public static final String ERROR = "error_msg";

        public static final String BUILD_IN_TYPE = "buildinType";
        /**
         * FILE_PATH holds "fileUrl" while KEY_FILE_PATH holds "filePath", so the two name
         * different fields despite similar constant names.
         */
        public static final String FILE_PATH = "fileUrl";

        // 组件统计上报
        public static final String VALUE_COMPONENT_DISK_SIZE = "component_disk_size";
        public static final String VALUE_COMPONENT_DISK_SIZE_V2 = "comp_disk_size_v2";
        public static final String VALUE_COMPID_SIZE = "compid_size";
        public static final String VALUE_MCM_GROUP_SIZE = "mcm_group_size";
        public static final String VALUE_COMP_INDEX = "comp_index";
        public static final String VALUE_USE_RATIO = "usedRate";
        public static final String KEY_VALID_RATE = "validRate";
        public static final String KEY_INDEX_SIZE = "indexSize";
        public static final String KEY_INDEX_LOAD_TIME = "indexLoadTime";
        public static final String KEY_INDEX_SIZE_AND_LOAD_TIME = "indexSizeAndLoadTime";

        // 全量组件加载错误
        public static final String VALUE_FILE_DUPLICATE = "fileDuplicate";

        // v3组件自动升降级使用字段
        public static final String COMPONENT_NAME = "componentName";
        /**
         * Type values naming the operation being reported, alongside keys such as BIZ_TYPE and
         * MIN_VERSION below.
         */
        public static final String TYPE_DECOMPRESS_COMP_ON_DEMAND = "decompressCompOnDemand";
        public static final String TYPE_FLAT = "flat";
        public static final String TYPE_GET_COMP_PROPERTY = "getComponentProperty";
        public static final String TYPE_GET_BUILD_IN_FLAT_COMP_FILE = "getBuildinFlatComponentFile";
        public static final String TYPE_GET_BUILD_IN_ZIP_COMP_FILE = "getBuildinZipComponentFile";
        public static final String TYPE_LOAD_BACKUP_FLAT_RESOURCE = "loadResource";
        public static final String TYPE_QUERY_PROPERTY = "queryProperty";
        public static final String BIZ_TYPE = "bizType";
        public static final String MIN_VERSION = "minVersion";
        public static final String LOCAL_VERSION = "localVersion";
        public static final String KEY_INVALID_PATH = "invalidPath";
        public static final String SUB_COMPONENT_UPDATE = "sub_component_update";
        // 组件升降级的白名单
        public static final String COMPONENT_DOWNGRADE_WHITE_LIST = "component_downgrade_white_list";
        public static final String MIN_COMP_VERSION = "min_comp_version";
        /**
         * The string stored is "component_update_status" even though the constant is named
         * PATCH_STATUS.
         */
        public static final String PATCH_STATUS = "component_update_status";
        public static final String UPDATE_VERSION = "updateVersion";
        public static final String KEY_MD5_CHECKER = "md5checker";

        // 前缀匹配上报
        public static final String KEY_PREFIX_MATCH_ITEM = "prefixMatchItem";
        public static final String KEY_PREFIX_MATCH_SUM = "prefixMatchSum";

        // 备份包文件直接操作使用字段
        public static final String BACKUP_COMPONENT_DECOMPRESS = "backup_component_decompress";
        public static final String COMP_ERROR = "error";

    }

    public static class ABKey {
        // 是否限制前台组件下载并发数
        public static final String LIMIT_FOREGROUND_DOWNLOAD_SWITCH = "ab_limit_foreground_download_5420";
        // 是否支持差量包合并时拆机字节码流合并方式
        public static final String SUPPORT_ZIP_DIFF_SWITCH = "support_zip_diff_switch";
        // 是否开启通知后台组件清理与更新
        public static final String VITA_DELETE_NOTIFY_5590 = "ab_comp_delete_notify_5590";
        // 是否开启url合法性检测
        public static final String VITA_DOWNLOAD_URL_CHECK_5590 = "ab_comp_download_url_check_5590";
        // 是否根据后台组件的更新与删除
        public static final String VITA_CLEAN_BY_SERVER_5560 = "ab_vita_clean_by_server_5560";
        //  是否优化多次手工组件更新造成的QPS
        public static final String VITA_OPTIMIZE_MANUAL_COMP_5570 = "ab_vita_manual_qps_5570";
        // SO文件优化创建目录和文件方式
        public static final String VITA_SO_OPTIMIZE_5590 = "ab_comp_so_optimize_5590";
        // 总开关控制组件自动更新
        public static final String VITA_COMP_AUTO_UPDATE_SWITCH = "ab_vita_comp_auto_update_swtich_5880";
        // Get  VALUE_COMPONENT_DISK_SIZE 的统计
        public static final String REPORT_COMP_STORE_SPACE_SWITCH = "ab_report_comp_store_space_5880";
        // componet visit 的统计
        public static final String CREATE_COMP_USAGE_SWITCH = "ab_open_comp_usage_report_new_5540";
        /**
         * This key has no preceding comment; its value alone identifies the switch.
         */
        public static final String VITA_COMP_CONVERSION_RATE_REPORT_SWITCH = "ab_vita_comp_conversion_rate_report_5740";
        // componet 自动删除
        public static final String COMP_AUTO_DOWNLOAD_CLEAN = "comp_auto_clean_5630";
        public static final String COMP_VISIT_STATISTICS = "ab_comp_visit_statistics_5550";
        public static final String VITA_PRIORITY_ADJUSTMENT_SWITCH = "priority_adjustment_5610";
        public static final String VITA_DAILY_USAGE_REPORT = "ab_comp_daily_usage_report_5630";

        public static final String VITA_COMP_FIRST_HIT_UPDATE_SWITCH = "ab_comp_first_hit_update_5800";
        public static final String VITA_COMP_MANUAL_UPDATE_SWITCH = "ab_comp_manual_update_5700";
        public static final String VITA_INTERCEPT_LOAD_FILE_SWITCH = "ab_vita_Intercept_load_file_5790";
        public static final String VITA_NO_UPDATE_LOCAL_NULL_SWITCH = "ab_vita_no_update_local_null_5800";

        public static final String VITA_RETRIED_CALLBACK_SWITCH = "retried_callback_switch";
        public static final String VITA_RETRY_DOWNLOAD_SWITCH = "ab_vita_retry_download_5790";
        public static final String OPEN_INDEX_OPTIMIZE = "open_index_optimize";

        public static final String VITA_PREFIX_MATCH_SWITCH = "ab_vita_prefix_match_5740";

    }

    public static class ConfigKey {
        /**
         * Most config keys share the "component." prefix; AB_KEY_ENABLE_COLD_START_BY_FETCHER_465
         * is an experiment key kept in this group without that prefix.
         */
        public static final String KEY_COMPONENT_AUTO_CLEAN_UPDATE_SIZE = "component.auto_clean_update_size";
        public static final String KEY_COMPONENT_CHECKER_IGNORE_FILES = "component.component_checker_ignore_files";
        public static final String KEY_COMPONENT_CHECKER_IGNORE_COMPID = "component.component_checker_ignore_compid";
        public static final String AB_KEY_ENABLE_COLD_START_BY_FETCHER_465 = "ab_key_enable_cold_start_by_fetcher_465";
        public static final String KEY_COMPONENT_RECOVERY_MAX_COUNT = "component.component_recovery_max_count";
        public static final String KEY_COMPONENT_PREFIX_MATCH_INFO = "component.prefix_match";
        public static final String KEY_MANUAL_COMP_VERSION = "component.manual_component_latest_version";
        public static final String KEY_COMPONENT_AUTO_UPDATE_COMPAB = "component.auto_update_comp_ab";


    }

    /**
     * 加载文件类型
     */
    public static class AcceptDiffTypes {
        /**
         * 字节码差分后不合包加载
         */
        public static final int BS_DIFF = 0;

        /**
         * 合包之后解包加载
         */
        public static final int ZIP_DIFF = 1;
    }

    /**
     * 组件下载结果状态码
     */
    public enum ReportPatchCode {
        /**
         * Each constant carries a numeric code and a string name. The codes run 1 to 10 and then
         * 12 to 20, skipping 11. As a result, ordinal()+1 equals value only up to DIR_MODIFY; for
         * example, ZIP_DIFF_START_PATCH has ordinal 10 but value 12, so lookups must compare
         * value.
         */
        START_DOWNLOAD(1, "download_start"),
        DOWNLOAD_SUCCESS(2, "download_succ"),
        DOWNLOAD_FAILURE(3, "download_fail"),
        START_PATCH(4, "decompress_start"),
        PATCH_SUCCESS(5, "decompress_succ"),
        PATCH_FAILURE(6, "decompress_fail"),
        START_DECRYPT(7, "decrypt_start"),
        DECRYPT_FAILURE(8, "decrypt_fail"),
        DECRYPT_SUCCESS(9, "decrypt_succ"),
        DIR_MODIFY(10, "dir_modify"),
        ZIP_DIFF_START_PATCH(12, "zip_diff_start_patch"),
        FILE_SEPA_PREPARE_SUCCESS(13, "file_sepa_prepare_succ"),
        FILE_SEPA_PREPARE_FAILURE(14, "file_sepa_prepare_fail"),
        FILE_SEPA_CALLBACK_START(15, "file_sepa_callback_start"),
        FILE_SEPA_CALLBACK_SUCCESS(16, "file_sepa_callback_succ"),
        FILE_SEPA_CALLBACK_FAILURE(17, "file_sepa_callback_fail"),
        PATCH_TO_EXTRA_DIR_START(18, "patch_to_extra_dir_start"),
        PATCH_TO_EXTRA_DIR_SUCCESS(19, "patch_to_extra_dir_succ"),
        PATCH_UPGRADE_SUCCESS(20, "patch_upgrade_succ");

        /**
         * This field is separate from Enum.name(). For START_DOWNLOAD, name() returns
         * "START_DOWNLOAD" while the field holds "download_start".
         */
        public int value;
        public String name;

        /**
         * The constructor only stores its two arguments; nothing checks that codes or names are
         * unique.
         */
        ReportPatchCode(int value, String name) {
            this.value = value;
            this.name = name;
        }
    }

    public enum SubComponentUpdateStatus {

        /**
         * Codes here run 1 to 6 without gaps, so each value equals ordinal()+1.
         */
        START_CHECK_UPDATE(1, "start_check_update"),
        CHECK_UPDATE_RESULT(2, "check_update_result"),
        CALLBACK_COST_TIME(3, "callback_cost_time"),
        CONFIG_CHECK_UPDATE(4, "config_check_update"),
        REAL_MANUAL_REQUEST(5, "real_manual_request"),
        WAIT_DOWNLOAD_COST_TIME(6,"wait_download_cost_time"),
        ;

        /**
         * As in ReportPatchCode, this field differs from Enum.name(). For WAIT_DOWNLOAD_COST_TIME,
         * the field is "wait_download_cost_time".
         */
        public int value;
        public String name;

        SubComponentUpdateStatus(int value, String name) {
            this.value = value;
            this.name = name;
        }
    }

    public static class PublicConstants {
        /**
         * The biz type name used when none is given.
         */
        public static final String BIZ_TYPE_DEFAULT = "default";
        public static final String WEB_COMP_ID = "com.valdanor.pinduoduo.web";
        public static final String ASSETS_COMPONENT = "component";
        /**
         * A single asterisk; how it is matched is decided by the code that reads it.
         */
        public static final String ALL_MATCH = "*";
    }
}
