/*
 * Reports error events for this component through the ITracker error builder. Callers pick an int
 * code from ErrorCode and call one of three track overloads. The two shorter overloads fill in
 * nulls or an empty map and delegate to the four-argument form, which alone builds and sends the
 * report. No state is kept between calls. Each report is bound to the application that
 * PddActivityThread.currentApplication() returns at the moment of the call.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;

import com.valdanor.core.track.ITracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state; every member is static, so callers use it without creating an instance.
 */
public class VitaTracker {

    /** Kibana 上报 Vita 数据的标识ID：30077 */
    private static final int KIBANA_TRACKER_MODULE_ID = 30077;

    /**
     * The codes are plain ints declared out of numeric order, and together they use each value
     * from 1 to 29 exactly once, so a new code needs a value outside that range to stay distinct.
     */
    public static class ErrorCode {
        /**
         * CHECK_UPDATE_FAIL：检查更新失败
         */
        public static final int CHECK_UPDATE_FAIL = 16;

        /**
         * CHECK_UPDATE_URL_PARSE_ERROR：解析下载链接异常
         */
        public static final int CHECK_UPDATE_URL_PARSE_ERROR = 24;

        /**
         * APPLY_BOOT_FAILURE：启动阶段应用失败
         */
        public static final int APPLY_BOOT_FAILURE = 1;

        /**
         * APPLY_HOME_FAILURE：首页阶段应用失败
         */
        public static final int APPLY_HOME_FAILURE = 2;

        /**
         * APPLY_LATER_FAILURE：延后应用失败
         */
        public static final int APPLY_LATER_FAILURE = 3;

        /**
         * EXTRACT_ASSET_SUCCESS_WRITE_SP_FAILURE：复制Asset成功但写入SP失败
         */
        public static final int EXTRACT_ASSET_SUCCESS_WRITE_SP_FAILURE = 5;

        /**
         * RECOVER_BOOT_COMPONENT：恢复可启动组件
         */
        public static final int RECOVER_BOOT_COMPONENT = 19;

        /**
         * LOCAL_VERSION_HAS_EXPIRED：本地版本已过期
         */
        public static final int LOCAL_VERSION_HAS_EXPIRED = 20;

        /**
         * MANIFEST_NOT_FOUND：找不到manifest
         */
        public static final int MANIFEST_NOT_FOUND = 21;

        /**
         * FIRST_PATCH：首次patch
         */
        public static final int FIRST_PATCH = 22;

        /**
         * DECRYPT_FAILURE：解密失败
         */
        public static final int DECRYPT_FAILURE = 23;

        /**
         * REGISTER_RECEIVER_ERROR：注册receiver失败
         */
        public static final int REGISTER_RECEIVER_ERROR = 15;

        /**
         * EMPTY_MANIFEST：manifest为空
         */
        public static final int EMPTY_MANIFEST = 8;

        /**
         * CLEAR_BY_MANIFEST_FAILURE：根据manifest清理文件失败
         */
        public static final int CLEAR_BY_MANIFEST_FAILURE = 9;

        /**
         * PATCH_FILE_NOT_FOUND：patch文件不存在
         */
        public static final int PATCH_FILE_NOT_FOUND = 14;

        /**
         * DISK_NOT_ENOUGH：磁盘空间不足
         */
        public static final int DISK_NOT_ENOUGH = 13;

        /**
         * DOWNLOAD_FAILURE：下载失败
         */
        public static final int DOWNLOAD_FAILURE = 11;

        /**
         * WRONG_PATCH_URL：url非法
         */
        public static final int WRONG_PATCH_URL = 10;

        /**
         * COMPONENT_FILE_NOT_FOUND：找不到组件文件
         */
        public static final int COMPONENT_FILE_NOT_FOUND = 18;

        /**
         * DOWNLOAD_PENDING_FOR_LONG_TIME：下载长时间处于等待状态
         */
        public static final int DOWNLOAD_PENDING_FOR_LONG_TIME = 25;

        /**
         * EXTRACT_ASSET_ERROR：复制asset时报错
         */
        public static final int EXTRACT_ASSET_ERROR = 4;

        /**
         * WRONG_MD5_VALIDATE：Md5校验不通过
         */
        public static final int WRONG_MD5_VALIDATE = 27;

        /**
         * VERIFY_SIGN_FAILURE：校验失败
         */
        public static final int VERIFY_SIGN_FAILURE = 6;

        /**
         * MIGRATE_SP_TO_MMKV_FAIL：sp迁移mmkv失败
         */
        public static final int MIGRATE_SP_TO_MMKV_FAIL = 26;

        /**
         * PATCH_FAILURE：打包失败
         */
        public static final int PATCH_FAILURE = 7;

        /**
         * ENQUEUE_DOWNLOAD_FAILURE：下载入队失败
         */
        public static final int ENQUEUE_DOWNLOAD_FAILURE = 12;

        /** ERROR_PARSE_INDEX_MAP：解析index.map文件异常 */
        public static final int ERROR_PARSE_INDEX_MAP = 28;

        /** ERROR_VERITY_OFFLINE_INDEX：校验离线包 index 文件异常 */
        public static final int ERROR_VERITY_OFFLINE_INDEX = 29;

        /** FORCE_CHECK_UPDATE：强制检查更新 */
        public static final int FORCE_CHECK_UPDATE=17;
    }

    /**
     * Sends only a code: the message and operation are null and the payload is a freshly created
     * empty map.
     */
    public static void track(int failureCode) {
        track(failureCode, null, null, new HashMap<>(0));
    }

    /**
     * Passes null for extParams; the four-argument overload replaces that null with an empty map,
     * so the payload handed to the tracker is never null.
     */
    public static void track(int failureCode, String failMsg) {
        track(failureCode, failMsg, null, null);
    }

    /**
     * A null extParams becomes a new empty HashMap before the chain starts, while a non-null map
     * is handed to payload as it is; failMsg and operation go through unchanged, null included.
     * For example, track(ErrorCode.DOWNLOAD_FAILURE, "timeout") reports code 11 with message
     * "timeout", a null tag and an empty payload.
     */
    public static void track(int failureCode, String failMsg, String operation, Map<String, String> extParams) {
        Map<String, String> extParamsMap = extParams == null ? new HashMap<>(0) : extParams;

        // The module ID, code, message, operation and parameters are chained in that order on the
        // current application. The trailing track() call ends the chain.
        ITracker.error().context(PddActivityThread.currentApplication())
                .module(KIBANA_TRACKER_MODULE_ID)
                .errorCode(failureCode)
                .msg(failMsg)
                .setTag(operation)
                .payload(extParamsMap)
                .track();
    }
}
