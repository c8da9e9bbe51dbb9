/*
 * Error constants, each pairing a numeric code with a message and a fatal flag. Declaration order
 * does not follow code order: 10072 precedes 10071, and 11000 precedes 10102. Use getCode rather
 * than ordinal() when comparing or persisting.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

public enum  ErrorCode {
    // 成功
    SUCCESS(0, "success", false),

    CAMERA_PERMISSION_FAIL(10010, "no camera permission", false),

    CAMERA_OPEN_FAIL(10012, "open camera failed", true),

    CAMERA_DATA_EXCEPTION(10013, "camera data exception", true),

    CREATE_FILE_FAIL(10020, "create save file path failed", true),

    MODEL_INIT_ERROR(10030, "face model error", false),

    FACE_ANTI_SPOOFING_TIME_OUT_LIMIT(10050, "face anti spoofing time out", false),

    FACE_ANTI_SPOOFING_LIMIT(10051, "face anti spoofing time out limit", false),

    // 用户返回
    USER_BACK(10090, "user back", false),

    USER_BACK_PROMPT(10091, "user back prompt", false),

    // 保存失败
    ZIP_FILE_ERROR(10060, "zip saved file failed", true),

    REQUEST_TOO_MANY_TIMES(10061, "detect failed too many times, denied", false),

    // 网络失败
    NETWORK_ERROR(10070, "upload file fail", false),

    CLIENT_ERROR(10072, "client response error", false),

    GET_DIGEST_INFO_ERROR(10071, "get digest info error", true),

    DETECT_FAIL(10100, "face detect failure", false),


    ID_ERROR(10101, "id card error", false),
    // SDK 内的错误
    SYSTEM_ERROR(11000, "system error", true),

    VIDEO_UPLOAD_FAIL(10102, "video not upload", false);

    private final int code;

    private final String message;

    /**
     * True for six constants: camera open failure, camera data exception, file creation failure,
     * zip failure, digest info error and system error.
     */
    private final boolean fatal;

    private ErrorCode(int code, String message, boolean fatal) {
        this.code = code;
        this.message = message;
        this.fatal = fatal;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFatal() {
        return fatal;
    }
}
