/*
 * Lists the outcomes of the face anti-spoofing flow, each pairing a numeric code, an English
 * message and a flag. SUCCESS is 0 and every other code lies between 10010 and 11000, with no code
 * used twice. Declaration order does not follow the codes: 10072 comes before 10071, and 11000
 * before 10102.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

public enum Result {
    SUCCESS(0, "success", false),

    CAMERA_PERMISSION_FAIL(10010, "no camera permission", false),
    CAMERA_OPEN_FAIL(10012, "open camera failed", true),
    CAMERA_DATA_EXCEPTION(10013, "camera data exception", true),

    CREATE_FILE_FAIL(10020, "create save file path failed", true),

    MODEL_INIT_ERROR(10030, "face model error", false),

    FACE_ANTI_SPOOFING_TIME_OUT_LIMIT(10050, "face anti spoofing time out", false),
    FACE_ANTI_SPOOFING_LIMIT(10051, "face anti spoofing time out limit", false),

    USER_BACK(10090, "user back", false),
    USER_BACK_PROMPT(10091, "user back prompt", false),


    ZIP_FILE_ERROR(10060, "zip saved file failed", true),
    REQUEST_TOO_MANY_TIMES(10061, "detect failed too many times, denied", false),
    NETWORK_ERROR(10070, "upload file fail", false),
    CLIENT_ERROR(10072, "client response error", false),
    GET_DIGEST_INFO_ERROR(10071, "get digest info error", true),

    DETECT_FAIL(10100, "face detect failure", false),

    ID_ERROR(10101, "id card error", false),
    
    SYSTEM_ERROR(11000, "system error", true),

    VIDEO_UPLOAD_FAIL(10102, "video not upload", false),
    ;


    /**
     * Each of these values is fixed by its constant and has only a getter.
     */
    private final int code;
    private final String msg;
    /**
     * True only for the camera open and data failures, file creation, zipping, digest info and
     * SYSTEM_ERROR.
     */
    private final boolean exception;

    Result(final int code, final String msg, final boolean exception) {
        this.code = code;
        this.msg = msg;
        this.exception = exception;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isException() {
        return exception;
    }
}
