package com.valdanor.pinduoduo.common.upload.interfaces;

import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;

/**
 * 分片上传回调
 */
public interface PartUploadListener {
    /**
     * 分片上传开始
     *
     * @param request 当前上传任务
     */
    void onPartStart(ImageUploadRequest request);

    /**
     * 分片上传进度
     *
     * @param uploadedBytes 已上传大小
     * @param totalBytes    总大小
     * @param request       上传任务
     */
    void onPartProgress(long uploadedBytes, long totalBytes, ImageUploadRequest request);

    /**
     * 分片上传失败
     *
     * @param errorCode     错误码
     * @param errorMessage  错误信息
     * @param request       当前上传任务
     * @param configMessage 附加信息
     */
    void onPartFailure(int errorCode, String errorMessage, ImageUploadRequest request, String configMessage);
}
