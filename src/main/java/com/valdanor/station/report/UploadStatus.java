package com.valdanor.station.report;

/**
 * 图片、视频上传上报
 */
public enum UploadStatus {
    START("upload_start"),      // 上传开始
    SUCCESS("upload_success"),  // 上传成功
    FAIL("upload_failed");      // 上传失败

    public final String value;

    UploadStatus(String value) {
        this.value = value;
    }
}
