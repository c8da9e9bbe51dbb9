/*
 * Defines the numeric error codes used by the component system, along with a tracking interface.
 * Its convenience overloads fill in defaults and all end in the single abstract four-argument
 * track. Missing thread names and messages become empty strings and missing extra tags become
 * null, so an implementation handles only that one method.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import java.util.Map;

public interface ErrorTracker {
    /**
     * 错误码
     */
    class ErrorCode {
        /**
         * 解压 assets 异常
         */
        public static final int EXTRACT_ASSET_ERROR = 4;
        public static final int EXTRACT_ASSET_SUCCESS_WRITE_SP_FAILURE = 5;
        /**
         * 校验签名失败
         */
        public static final int VERIFY_SIGN_FAILURE = 6;
        /**
         * patch 失败
         */
        public static final int PATCH_FAILURE = 7;

        /**
         * index 为空
         */
        public static final int EMPTY_MANIFEST = 8;

        /**
         * manifest 清除失败
         */
        public static final int CLEAR_BY_MANIFEST_FAILURE = 9;

        /**
         * patch url 异常
         */
        public static final int WRONG_PATCH_URL = 10;

        /**
         * download 失败
         */
        public static final int DOWNLOAD_FAILURE = 11;

        public static final int ENQUEUE_DOWNLOAD_FAILURE = 12;

        /**
         * 磁盘空间不足
         */
        public static final int DISK_NOT_ENOUGH = 13;
        /**
         * 找不到文件
         */
        public static final int PATCH_FILE_NOT_FOUND = 14;

        public static final int REGISTER_RECEIVER_ERROR = 15;

        public static final int CHECK_UPDATE_FAIL = 16;

        public static final int FORCE_CHECK_UPDATE = 17;
        public static final int COMPONENT_FILE_NOT_FOUND = 18;

        /**
         * 19 is not assigned here; further down 38 is absent too and 39 is declared after 42, so
         * check every value in this class before choosing a new code.
         */
        public static final int LOCAL_VERSION_HAS_EXPIRED = 20;
        /**
         * 没有从拉取结果下发的 url 中匹配到 comp 第一次合并所需 patch 信息
         */
        public static final int MANIFEST_NOT_FOUND = 21;
        public static final int FIRST_PATCH = 22;
        public static final int DECRYPT_FAILURE = 23;
        public static final int CHECK_UPDATE_URL_PARSE_ERROR = 24;
        public static final int DOWNLOAD_PENDING_FOR_LONG_TIME = 25;
        public static final int MIGRATE_SP_TO_MMKV_FAIL = 26;
        public static final int WRONG_MD5_VALIDATE = 27;
        public static final int ERROR_PARSE_INDEX_MAP = 28;
        public static final int ERROR_VERITY_OFFLINE_INDEX = 29;
        public static final int APPLY_BACKUP_COMP_FAILURE = 30;
        //增量合并前发现md5异常，删除组件
        public static final int DELETE_COMP_FOR_MD5_ERROR = 31;
        //增量合并前发现md5Checker是null，删除组件
        public static final int DELETE_COMP_FOR_NULL_MD5CHECKER = 32;
        /**
         * 传过来的版本是个空字符串或者null
         */
        public static final int COMP_VERSION_INVALID = 33;
        // 这个版本校验没有问题，但是解压失败。
        public static final int DECOMPRESS_INVALID_VER_COMP = 34;
        //存在的是更高的版本
        public static final int LOCAL_COMP_VERSION_LARGER_THAN_REMOTE = 35;
        // 尝试卸载组件时，获取写锁失败
        public static final int LOCK_FAIL_WHEN_UNINSTALL_COMP = 36;
        //数据库操作失败
        public static final int DATABASE_OPERATOR_FAILED = 37;
        //删除已经损坏的数据库
        public static final int DELETE_CORRUPTED_DATABASE = 40;
        //数据库多进程情况，尝试建立数据库连接失败
        public static final int DATABASE_URI_TRY_LOCK_FAILED = 41;
        //URI的签名为空
        public static final int EMPTY_SIGN = 42;
        //URI请求加载的逻辑是禁止的
        public static final int ERROR_URI_LOAD_BLOCKED = 39;
    }

    /**
     * Defaults the message to an empty string, then continues through the (int, String) overload.
     */
    default void track(int errorCode) {
        track(errorCode, "");
    }

    /**
     * Supplies an empty thread name and continues to the three-argument form, which adds null
     * tags.
     */
    default void track(int errorCode, String errorMsg) {
        track("", errorCode, errorMsg);
    }

    /**
     * Keeps the caller's thread name and supplies an empty message.
     */
    default void track(String threadName, int errorCode) {
        track(threadName, errorCode, "");
    }

    /**
     * Supplies an empty thread name and passes the caller's extra tags straight to the abstract
     * method.
     */
    default void track(int errorCode, String errorMsg, Map<String, String> extraTags) {
        track("", errorCode, errorMsg, extraTags);
    }

    /**
     * Passes null rather than an empty map as extraTags, so implementations must accept a null
     * map.
     */
    default void track(String threadName, int errorCode, String errorMsg) {
        track(threadName, errorCode, errorMsg, null);
    }

    /**
     * Every overload above ends here; for example track(16) arrives as ("", 16, "", null).
     */
    void track(String threadName, int errorCode, String errorMsg, Map<String, String> extraTags);
}
