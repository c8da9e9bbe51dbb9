/*
 * Uploads a batch of local image files and reports one result to an ImageUploader.UploadCallback.
 * The public entry asks the server for a bucket tag for the file type. It then moves to an IO pool
 * thread, where each path is read (or re-encoded as JPEG) and queued as its own UploadTask, with
 * the bucket tag as upload URL. Each task listener's onFileFailure hook posts the response to the
 * UI thread. There, images with a returned URL are added both to this batch's list and to the
 * instance-wide uploadedImages list. The callback gets false on a bucket or upload failure, or
 * true with the batch list once the batch's stored count matches its path count.
 */
package com.valdanor.station.send.signUploader;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.common.upload.interfaces.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.biztools.image.ImageItem;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImageSignUploader {
    /**
     * Shared by every batch this instance uploads: successful images are appended here and nothing
     * in this class removes them. The copy-on-write list lets other threads read it while
     * UI-thread results add to it.
     */
    public CopyOnWriteArrayList<ImageItem> uploadedImages = new CopyOnWriteArrayList<>();

    private void fetchBucketAndUpload(final ArrayList<String> unUploadedNativeUrls,
                                      String fileType,
                                      final ImageUploader.UploadCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // The file type is the only parameter of the bucket request; uploadGoodsPhotos always
        // passes inspectGoodsPhoto.
        NullSafeOps.safeHashMapPut(params, "fileType", fileType);
        RequestUtil.postWithParams("/api/logistics_roubaix/common/upload/file/getBucketTag", null, params, new JsonCallback<UploadBucketResponse>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                // A failed bucket request reports false with no images, so no upload is attempted.
                callback.end(false, null);
                Logger.e("SignAndUploadMultiImage", "get bucket fail code:" + code + ", errorMsg:" + errorMsg);
            }

            @Override
            public void onSuccess(int code, UploadBucketResponse response) {
                handleBucketResponse(code, (UploadBucketResponse) response);
            }

            public void handleBucketResponse(int code, UploadBucketResponse response) {
                // A reply is usable only if it is marked successful and has a data block and a
                // non-empty bucket tag; anything else ends the batch with false.
                if (!response.success || response.data == null || TextUtils.isEmpty(response.data.bucketTag)) {
                    Logger.i("SignAndUploadMultiImage", "get bucket tag failed");
                    callback.end(false, null);
                    return;
                }
                // The bucket tag becomes the upload URL of every task in this batch.
                compressAndUploadAsync(response.data.bucketTag,
                        unUploadedNativeUrls,
                        callback);
            }
        });
    }


    private void compressAndUploadAsync(final String bucketTag,
                                        final List<String> images,
                                        final ImageUploader.UploadCallback callback) {
        // File reads and bitmap decoding in compressAndUpload run on an IO pool thread instead of
        // the thread that delivered the bucket reply.
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "SignAndUploadMultiImage#compressAndUploadImages", () -> compressAndUpload(images, bucketTag, callback));
    }

    private void compressAndUpload(final List images,
                                   final String bucketTag,
                                   final ImageUploader.UploadCallback callback) {
        // Holds only this call's successful images, so its size can be compared with this batch's
        // path count even when uploadedImages already holds earlier batches.
        final CopyOnWriteArrayList<ImageItem> batchImages = new CopyOnWriteArrayList<>();
        // A one-element array because the anonymous listener can only capture effectively final
        // locals but still has to flip this flag; one flag is shared by every task in the batch.
        final boolean[] batchEnded = {false};
        Iterator iterator = NullSafeOps.safeListIterator(images);
        while (iterator.hasNext()) {
            final String path = (String) iterator.next();
            byte[] bytes = FileUtils.readBytes(path);
            // Falls back to decoding the file and encoding it as JPEG when the raw read gives
            // nothing, or for every file while the experiment flag is on.
            if (bytes == null || bytes.length == 0 || AbTest.isTrue("ab_upload_compress_without_loss_13000", false)) {
                bytes = ImageUtils.toJpegBytes(BitmapFactory.decodeFile(path));
            }
            PLog.i("SignAndUploadMultiImage", "upload v2 path after compress:" + path + ", length:" + (bytes == null ? 0 : bytes.length));
            // Built per path and captured by that task's signature provider, which turns it into
            // the query of the signature URL.
            final Map params = new HashMap();
            NullSafeOps.safeMapPut(params, "scene_id", "mdkd");
            UploadTask.UploadTaskBuilder taskBuilder = UploadTask.UploadTaskBuilder.create()
                    .setListener(new SignatureProvider() {
                        @Override
                        public String getSignatureUrl() {
                            String signatureUrl = RequestUtil.buildUrl("/general_auth/get_signature", params);
                            return signatureUrl;
                        }

                        @Override
                        public Map<String, String> getHeaders() {
                            return RequestUtil.defaultHeaders();
                        }
                    })
                    .setAppId(AppSession.getInstance().getConfig().getAccessToken())
                    .setUploadUrl(bucketTag)
                    .setThreadCount(0)
                    .setSource(new FileUploadListener() {
                        // Runs on the UI thread for every finished upload; the first missing URL
                        // ends the callback with false, and later failures do not end it again.
                        private void handleUploadResult(String path,
                                                        ImageUploadResponse imageUploadResponse,
                                                        ImageUploader.UploadCallback callback,
                                                        List images) {
                            PLog.i("SignAndUploadMultiImage", "onProgressChange url=%s,imageUploadResponse=%s", path, imageUploadResponse == null ? "null" : imageUploadResponse.toString());
                            // The result item is keyed by the local path captured for this task,
                            // not by anything in the response.
                            ImageItem image = new ImageItem(path);
                            if (imageUploadResponse != null && !TextUtils.isEmpty(imageUploadResponse.getUrl())) {
                                image.setUrl(imageUploadResponse.getUrl());
                                uploadedImages.add(image);
                                batchImages.add(image);
                            } else if (!batchEnded[0]) {
                                batchEnded[0] = true;
                                callback.end(false, null);
                            }

                            // Success is reported only when this batch's stored count equals the
                            // batch size.
                            if (NullSafeOps.safeCopyOnWriteListSize(batchImages) == NullSafeOps.safeListSize(images)) {
                                // Example: with three paths, the third stored URL makes both sizes
                                // 3 and the batch list is reported. If one of the three returns no
                                // URL, the count stops at 2, so the callback only sees the earlier
                                // false.
                                callback.end(true, batchImages);
                            }
                        }

                        @Override
                        public void onFileStart(UploadTask uploadImageReq) {
                            PLog.i("SignAndUploadMultiImage", "uploadStart url=%s,uploadImageReq=%s", path, uploadImageReq.toString());
                        }

                        @Override
                        public void onFileProgress(long current, long total, UploadTask uploadTask) {
                        }

                        @Override
                        public void onFileFailure(final int error, final String errorMsg, UploadTask uploadTask, final ImageUploadResponse imageUploadResponse) {
                            // 切到主线程处理上传结果
                            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "IUploadImageCallback#onFinish", () -> handleUploadResult(path, imageUploadResponse, callback, images));
                        }
                    });
            PLog.i("SignAndUploadMultiImage", "path:" + path + ", byte len:" + (bytes == null ? 0 : bytes.length) + ", by bytes:" + (bytes != null && bytes.length != 0));
            // Sends the bytes when there are any; if both the raw read and the JPEG fallback give
            // null or empty data, the task is built with the path as file name instead.
            UploadTask task = bytes == null || bytes.length == 0 ? taskBuilder.setFileName(path).build() : taskBuilder.setData(bytes).build();
            // Results of this call reach the batch only through the listener set above.
            GalerieService.getInstance().asyncUpload(task);
        }
    }

    /**
     * Uploads the given local image paths with file type inspectGoodsPhoto; results arrive only
     * through the callback.
     */
    public void uploadGoodsPhotos(ArrayList<String> images, ImageUploader.UploadCallback callback) {
        fetchBucketAndUpload(images, "inspectGoodsPhoto", callback);
    }

}
