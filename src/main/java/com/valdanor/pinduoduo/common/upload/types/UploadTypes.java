/*
 * Groups the enums for upload kind, processing kind, avatar kind, environment, MP4 upload mode and
 * file check result. Most constants wrap a string or number in a value field, but only
 * ProcessType, Mp4UploadType and UploadCheckResult offer a getter for it.
 */
package com.valdanor.pinduoduo.common.upload.types;

public class UploadTypes {

    public enum UploadType {
        FILE_UPLOAD("file_upload"),
        IMAGE_UPLOAD("image_upload"),
        VIDEO_UPLOAD("video_upload"),
        VIDEO_PIPELINE_UPLOAD("video_pipeline_upload");

        private String value;

        UploadType(String value) {
            this.value = value;
        }
    }

    public enum ProcessType {
        BASE_TYPE("base_type"),
        MOGR_TYPE("mogr_type");

        private String value;

        ProcessType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum AvaTarType {
        AVA_TAR_IMAGE("ava_tar_image");

        private String value;

        AvaTarType(String value) {
            this.value = value;
        }
    }

    /**
     * Plain constants with no wrapped value; the base request stores its environment as an int
     * instead.
     */
    public enum UploadEnvironment {
        DEFAULT_ENVIRONMENT, BAOGONG_ENVIRONMENT
    }

    /**
     * getValue returns 1 for the FMP4 mode and 2 for the MP4 mode.
     */
    public enum Mp4UploadType {
        FMP4_UPLOAD(1),
        MP4_UPLOAD(2);

        private int value;

        Mp4UploadType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum UploadCheckResult {
        MD5_FAIL("md5_fail"),
        MD5_IN_USE("md5_in_use"),
        NONE_MATCH("none_match"),
        SIZE_CONFLICT("size_conflict"),
        MODIFY_CONFLICT("modify_conflict"),
        SIGN_TIME_OVER("sign_time_over"),
        SUCCESS("success");

        private String value;

        UploadCheckResult(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
