/*
 * Holds reporting constants. Three enums each pair a numeric code with a text label, for
 * update-check, patch-pipeline and move-back events. StatusCodes.mapCode folds an input status
 * into 1, 2 or 3.
 */
package com.valdanor.pinduoduo.arch.vita.report2;

public class PatchReport {
    public enum UpdateCheckEvent {
        START_CHECK_UPDATE(1, "start_check_update"),
        CHECK_UPDATE_RESULT(2, "check_update_result"),
        CALLBACK_COST_TIME(3, "callback_cost_time"),
        CONFIG_CHECK_UPDATE(4, "config_check_update"),
        REAL_MANUAL_REQUEST(5, "real_manual_request"),
        WAIT_DOWNLOAD_COST_TIME(6, "wait_download_cost_time");

        public final int code;
        public final String label;

        UpdateCheckEvent(int code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    public static class StatusCodes {
        /**
         * Example: 4 maps to 2 and 8 maps to 3. Every other value, including 0 and negatives, maps
         * to 1.
         */
        public static int mapCode(int code) {
            switch (code) {
                case 4:
                    return 2;
                case 8:
                    return 3;
                default:
                    return 1;
            }
        }
    }

    /**
     * 下载 解压 解密等相关事件
     */
    public enum PatchEvent {
        /**
         * Codes skip 11, and DECRYPT_FAILURE (8) comes before DECRYPT_SUCCESS (9), so code order
         * does not follow the order of the stages. The PATCH constants carry decompress labels.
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
        PATCH_UPGRADE_SUCCESS(20, "patch_upgrade_succ"),
        IPC_DOWNLOAD_START(21, "ipc_download_start"),
        IPC_DOWNLOAD_SUCCESS(22, "ipc_download_succ"),
        IPC_DOWNLOAD_FAIL(23, "ipc_download_fail");


        /**
         * code is set per constant and is not the ordinal. For example, ZIP_DIFF_START_PATCH has
         * ordinal 10 but code 12.
         */
        public final int code;
        public final String label;

        PatchEvent(int code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    public enum MoveCompBackEvent {
        /**
         * Codes restart at 1 in each enum, so a code identifies an event only together with its
         * enum type.
         */
        MOVE_COMP_BACK_SUCCESS(1, "move_comp_back_succ"),
        MOVE_COMP_BACK_FAILURE(2, "move_comp_back_fail");

        public final int code;
        public final String label;

        MoveCompBackEvent(int code, String label) {
            this.code = code;
            this.label = label;
        }
    }
}
