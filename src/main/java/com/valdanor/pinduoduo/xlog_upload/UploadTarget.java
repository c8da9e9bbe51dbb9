/*
 * Supplies two host names: getFilePath feeds the report URL and getFileName feeds the file-upload
 * host.
 */
package com.valdanor.pinduoduo.xlog_upload;

public interface UploadTarget {
    /**
     * 上报上传结果所用的域名
     */
    String getFilePath();

    /**
     * 日志文件上传所用的域名
     */
    String getFileName();
}
