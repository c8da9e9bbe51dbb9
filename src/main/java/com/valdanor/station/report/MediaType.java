package com.valdanor.station.report;

/**
 * 上传文件类型
 */
public enum MediaType {
    VIDEO("video"),     // 视频
    TICKET("ticket"),
    CHAT("chat"),
    FACE("face"),       // 人脸
    ;
    public final String value;

    MediaType(String value) {
        this.value = value;
    }
}
