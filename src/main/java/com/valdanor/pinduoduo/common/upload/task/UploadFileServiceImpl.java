/*
 * Entry point that starts file, image, video and video-pipeline uploads through task singletons.
 * Each path reads the host provider from the inner implementation held by GalerieService. It
 * stores the provider's backup host as the upload host and its main host as the signature host on
 * the request. It sets the resumable flag when signing is in use, then hands the request to the
 * matching task singleton. Async variants wrap that work in a Runnable kept on request.callback
 * and run it on the GalerieThreadManager executor; a missing host provider finishes the request
 * with code 29, and cancellation finishes it with code 18.
 */
package com.valdanor.pinduoduo.common.upload.task;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.common.upload.interfaces.HostProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadParams;
import com.valdanor.pinduoduo.common.upload.entity.ApplicationHostEntity;
import com.valdanor.pinduoduo.common.upload.entity.BaseUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieThreadManager;
import com.valdanor.pinduoduo.common.upload.galerie.GalerieUploadConfig;
import com.valdanor.pinduoduo.common.upload.media.AbnormalUploadReporter;

public class UploadFileServiceImpl {


    private static final String TAG = "Galerie.Upload.UploadFileServiceImpl";

    private UploadFileServiceImpl() {
        // Touching the config singleton here ensures it is initialised before any upload runs;
        // the upload executors are made here too, before the first task is handed to them.
        GalerieUploadConfig.getInstance();
        GalerieThreadManager.getInstance().init();
    }

    /**
     * The holder class loads on the first getInstance call, so the constructor's set-up runs once,
     * on first use, under the JVM's class-initialisation locking.
     */
    private static class SingletonHolder {
        private static final UploadFileServiceImpl INSTANCE = new UploadFileServiceImpl();
    }

    public static UploadFileServiceImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs the whole file upload on the calling thread and returns FileUploadTask's result string,
     * or null when no host provider is available. The host entity and the resumable flag are both
     * set on the request before syncUpload is called.
     */
    public String uploadFileSync(final ImageUploadRequest request) {
        UploadParams galerieInnerImpl = GalerieService.getInstance().getGalerieInnerImpl();
        HostProvider hostProvider = galerieInnerImpl.getHostProvider();
        if (hostProvider != null) {
            ApplicationHostEntity applicationHostEntity = ApplicationHostEntity.ApplicationHostBuilder.create()
                    .setUploadHost(hostProvider.getBackupHost())
                    .setSignatureHost(hostProvider.getHost())
                    .build();
            Logger.i(TAG, "get applicationHostEntity:%s", applicationHostEntity.toString());
            request.setResultHandler(applicationHostEntity);
            // The resumable flag set here is what UploadUtils.rewriteIpv6Host checks before
            // swapping in a mapped IPv6 host.
            if (GalerieService.getInstance().getGalerieInnerImpl().isUsingSignature()) {
                Logger.i(TAG, "forceIvp6Domain");
                request.setResumable(true);
            }
            return FileUploadTask.getInstance().syncUpload(request);
        } else {
            // Code 29: the error is reported, then the request is finished through
            // FileUploadTask.notifyFinish with no result, before null is returned.
            UploadErrorEntity uploadErrorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(29)
                    .setErrorMsg("Host Strategy Empty")
                    .build();
            AbnormalUploadReporter.reportUploadError(request, uploadErrorEntity);
            FileUploadTask.getInstance().notifyFinish(uploadErrorEntity, request, null);
            return null;
        }
    }


    public void uploadFileAsync(final ImageUploadRequest request) {
        // The cancel check runs when the executor starts this Runnable, not at submission. A
        // request cancelled while queued is therefore skipped, with no notifyFinish call from
        // here.
        request.callback = new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "file thread:%s start", Thread.currentThread().getName());
                if (request.isCancelled()) {
                    Logger.i(TAG, "already canceled, req:%s", request.toString());
                    return;
                }
                uploadFileSync(request);
                Logger.i(TAG, "file thread:%s end", Thread.currentThread().getName());
            }
        };
        GalerieThreadManager.getInstance().executeUploadTask("UploadFileServiceImpl#asyncUpload", request.callback);
    }

    /**
     * Finishes the request with error code 18 through the task singleton that matches its type,
     * then marks it cancelled. An ImageUploadRequest, the type also used for video uploads here,
     * goes to FileUploadTask, and an UploadTask goes to UploadImageTask. Any other type is only
     * marked cancelled. Returns false only for a null request.
     */
    public boolean cancelTask(BaseUploadRequest request) {
        if (request == null) {
            return false;
        }

        UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                .setErrorCode(18)
                .setErrorMsg("Task Is Canceled")
                .build();
        if (request instanceof ImageUploadRequest) {
            FileUploadTask.getInstance().notifyFinish(errorEntity, request, null);
        } else if (request instanceof UploadTask) {
            UploadImageTask.getInstance().notifyFinish(errorEntity, request, null);
        }

        Logger.i(TAG, "cancel task, req:"+request.toString());
        request.cancel();
        return true;
    }

    /**
     * Same as cancelTask, except that the log line comes after request.cancel() instead of before
     * it.
     */
    public boolean cancelTaskThenLog(BaseUploadRequest request) {
        if (request == null) {
            return false;
        }
        UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                .setErrorCode(18)
                .setErrorMsg("Task Is Canceled")
                .build();
        if (request instanceof ImageUploadRequest) {
            FileUploadTask.getInstance().notifyFinish(errorEntity, request, null);
        } else if (request instanceof UploadTask) {
            UploadImageTask.getInstance().notifyFinish(errorEntity, request,null);
        }

        request.cancel();
        Logger.i(TAG, "cancel task, req:"+request.toString());
        return true;
    }

    /**
     * Image counterpart of uploadFileSync, returning UploadImageTask's response, or null after a
     * code-29 finish when no host provider is available.
     */
    public ImageUploadResponse uploadImageSync(final UploadTask request) {
        UploadParams galerieInnerImpl = GalerieService.getInstance().getGalerieInnerImpl();
        HostProvider hostProvider = galerieInnerImpl.getHostProvider();
        if (hostProvider != null) {
            ApplicationHostEntity applicationHostEntity = ApplicationHostEntity.ApplicationHostBuilder.create()
                    .setUploadHost(hostProvider.getBackupHost())
                    .setSignatureHost(hostProvider.getHost())
                    .build();
            Logger.i(TAG, "get applicationHostEntity:%s", applicationHostEntity.toString());
            request.setResultHandler(applicationHostEntity);
            if (GalerieService.getInstance().getGalerieInnerImpl().isUsingSignature()) {
                Logger.i(TAG, "forceIvp6Domain");
                request.setResumable(true);
            }
            return UploadImageTask.getInstance().syncImageUpload(request);
        } else {
            UploadErrorEntity uploadErrorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(29)
                    .setErrorMsg("Host Strategy Empty")
                    .build();
            AbnormalUploadReporter.reportUploadError(request, uploadErrorEntity);
            UploadImageTask.getInstance().notifyFinish(uploadErrorEntity, request, null);
            return null;
        }
    }

    /**
     * Same scheduling and cancel check as uploadFileAsync, ending in uploadImageSync.
     */
    public void uploadImageAsync(final UploadTask request) {
        request.callback = new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "image thread:%s start", Thread.currentThread().getName());
                if (request.isCancelled()) {
                    Logger.i(TAG, "already canceled, req:%s", request.toString());
                    return;
                }
                uploadImageSync(request);
                Logger.i(TAG, "image thread:%s end", Thread.currentThread().getName());
            }
        };
        GalerieThreadManager.getInstance().executeUploadTask("UploadFileServiceImpl#asyncImageUpload", request.callback);

    }

    /**
     * Does the host lookup and the video upload inside the Runnable, so both run on the executor
     * thread. The request is marked merged before the host check, so it stays merged even when it
     * ends with code 29.
     */
    public void uploadVideoAsync(final ImageUploadRequest request) {
        request.callback = new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "video thread:%s start", Thread.currentThread().getName());
                if (request.isCancelled()) {
                    Logger.i(TAG, "already canceled, req:%s", request.toString());
                    return;
                }
                request.setMerged(true);


                HostProvider hostProvider = GalerieService.getInstance().getGalerieInnerImpl().getHostProvider();
                if (hostProvider != null) {
                    ApplicationHostEntity applicationHostEntity = ApplicationHostEntity.ApplicationHostBuilder.create()
                            .setUploadHost(hostProvider.getBackupHost())
                            .setSignatureHost(hostProvider.getHost())
                            .build();
                    Logger.i(TAG, "get applicationHostEntity:%s", applicationHostEntity.toString());
                    request.setResultHandler(applicationHostEntity);
                    if (GalerieService.getInstance().getGalerieInnerImpl().isUsingSignature()) {
                        Logger.i(TAG, "forceIvp6Domain");
                        request.setResumable(true);
                    }
                    VideoUploadTask.getInstance().syncVideoUpload(request);
                    Logger.i(TAG, "video thread:%s end", Thread.currentThread().getName());
                } else {
                    UploadErrorEntity uploadErrorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(29)
                            .setErrorMsg("Host Strategy Empty")
                            .build();
                    AbnormalUploadReporter.reportUploadError(request, uploadErrorEntity);
                    VideoUploadTask.getInstance().notifyFinish(uploadErrorEntity, request, null);
                }
            }
        };
        GalerieThreadManager.getInstance().executeUploadTask("UploadFileServiceImpl#asyncVideoUpload", request.callback);
    }

    /**
     * Pipeline variant of uploadVideoAsync that leaves the merged flag untouched and hands the
     * request to VideoPipelineUploadTask.
     */
    public void uploadVideoFlowAsync(final ImageUploadRequest request) {
        request.callback = new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "flow thread:%s start", Thread.currentThread().getName());
                if (request.isCancelled()) {
                    Logger.i(TAG, "already canceled, req:%s", request.toString());
                    return;
                }

                HostProvider hostProvider = GalerieService.getInstance().getGalerieInnerImpl().getHostProvider();
                if (hostProvider != null) {
                    ApplicationHostEntity applicationHostEntity = ApplicationHostEntity.ApplicationHostBuilder.create()
                            .setUploadHost(hostProvider.getBackupHost())
                            .setSignatureHost(hostProvider.getHost())
                            .build();
                    Logger.i(TAG, "get applicationHostEntity:%s", applicationHostEntity.toString());
                    request.setResultHandler(applicationHostEntity);
                    if (GalerieService.getInstance().getGalerieInnerImpl().isUsingSignature()) {
                        Logger.i(TAG, "forceIvp6Domain");
                        request.setResumable(true);
                    }
                    VideoPipelineUploadTask.getInstance().syncVideoPipelineUpload(request);
                    Logger.i(TAG, "flow thread:%s end", Thread.currentThread().getName());
                } else {
                    UploadErrorEntity uploadErrorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create().setErrorCode(29)
                            .setErrorMsg("Host Strategy Empty")
                            .build();
                    AbnormalUploadReporter.reportUploadError(request, uploadErrorEntity);
                    VideoPipelineUploadTask.getInstance().notifyFinish(uploadErrorEntity, request, null);

                }
            }
        };
        GalerieThreadManager.getInstance().executeUploadTask("UploadFileServiceImpl#asyncVideoFlowUpload", request.callback);

    }
}
