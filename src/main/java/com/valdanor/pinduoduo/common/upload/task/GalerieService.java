package com.valdanor.pinduoduo.common.upload.task;

import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadParams;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;

import okhttp3.Dns;

/**
 * The upload service's entry: holds the app's upload parameters (set once at start) and hands each
 * request to the matching asynchronous flow of UploadFileServiceImpl.
 */
public class GalerieService {

    private static final GalerieService INSTANCE = new GalerieService();

    private volatile UploadParams galerieInnerImpl;

    public static GalerieService getInstance() {
        return INSTANCE;
    }

    public UploadParams getGalerieInnerImpl() {
        return galerieInnerImpl;
    }

    public void setGalerieInnerImpl(UploadParams galerieInnerImpl) {
        this.galerieInnerImpl = galerieInnerImpl;
    }

    /**
     * The resolver the app gave for upload hosts, else the system's.
     */
    public Dns getDns() {
        UploadParams params = galerieInnerImpl;
        Dns dns = params != null ? params.getRequestBody() : null;
        return dns != null ? dns : Dns.SYSTEM;
    }

    /**
     * A file, or a video by its kind: fragmented mp4 goes through the pipeline flow, plain mp4
     * through the merged video flow.
     */
    public void asyncUpload(ImageUploadRequest request) {
        UploadTypes.Mp4UploadType videoType = request.getVideoUploadType();
        if (videoType == UploadTypes.Mp4UploadType.FMP4_UPLOAD) {
            UploadFileServiceImpl.getInstance().uploadVideoFlowAsync(request);
        } else if (videoType == UploadTypes.Mp4UploadType.MP4_UPLOAD) {
            UploadFileServiceImpl.getInstance().uploadVideoAsync(request);
        } else {
            UploadFileServiceImpl.getInstance().uploadFileAsync(request);
        }
    }

    /** An image. */
    public void asyncUpload(UploadTask task) {
        UploadFileServiceImpl.getInstance().uploadImageAsync(task);
    }
}
