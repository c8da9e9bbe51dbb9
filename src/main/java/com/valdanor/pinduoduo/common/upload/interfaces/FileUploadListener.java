package com.valdanor.pinduoduo.common.upload.interfaces;

import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;

/**
 * 文件分片上传回调
 */
public interface FileUploadListener {
    /**
     * 文件分片上传开始
     *
     * @param fileUploadRequest 上传任务
     */
    void onFileStart(UploadTask fileUploadRequest);

    /**
     * 文件分片上传进度
     *
     * @param uploadedBytes     已上传大小
     * @param totalBytes        总大小
     * @param fileUploadRequest 上传任务
     */
    void onFileProgress(long uploadedBytes, long totalBytes, UploadTask fileUploadRequest);

    /**
     * 文件分片上传失败
     *
     * @param errorCode      错误码
     * @param errorMessage   错误信息
     * @param fileUploadRequest 当前上传任务
     * @param response       上传结果
     */
    void onFileFailure(int errorCode, String errorMessage, UploadTask fileUploadRequest, ImageUploadResponse response);
}
