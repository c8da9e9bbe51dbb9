package com.valdanor.pinduoduo.apm.common.upload;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.interfaces.PartUploadListener;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uploads one of the apm's files (heap dump zips, memory maps) through the galerie file service and
 * waits for the result, so it must not run on the main thread.
 */
public class FileUploader {

    private static final String TAG = "Papm.FileUploader";
    /** The galerie bucket the apm's files go to. */
    private static final String BUCKET_TAG = "papm";
    /** Longest wait for one upload: a heap dump zip may be up to 100 MB. */
    private static final long UPLOAD_TIMEOUT_MINUTES = 10;

    public interface Callback {
        void onStart(String filePath);

        void onProgressChange(long progress, long max, String filePath);

        /**
         * code 0 is success, and result is then the stored file's address.
         */
        void onFinish(int code, String message, String filePath, String result);
    }

    /**
     * @param multipart whether the file goes up in parts (large files)
     * @return the stored file's address, or null when the upload failed or timed out
     */
    public static String upload(final String filePath, final Callback callback, boolean multipart, String mediaType) {
        final CountDownLatch finished = new CountDownLatch(1);
        final String[] address = new String[1];
        ImageUploadRequest request = ImageUploadRequest.ImageUploadRequestBuilder.create()
                .withBucketTag(BUCKET_TAG)
                .withFilePath(filePath)
                .withMediaType(mediaType)
                .withImageOperations(PapmContext.getInstance().getConfig().getSignatureProvider())
                .withCacheResult(new PartUploadListener() {
                    @Override
                    public void onPartStart(ImageUploadRequest request) {
                        callback.onStart(filePath);
                    }

                    @Override
                    public void onPartProgress(long uploadedBytes, long totalBytes, ImageUploadRequest request) {
                        callback.onProgressChange(uploadedBytes, totalBytes, filePath);
                    }

                    @Override
                    public void onPartFailure(int errorCode, String errorMessage, ImageUploadRequest request, String result) {
                        if (errorCode == 0) {
                            address[0] = result;
                        }
                        try {
                            callback.onFinish(errorCode, errorMessage, filePath, result);
                        } finally {
                            finished.countDown();
                        }
                    }
                })
                .build();
        request.setMultipart(multipart);
        GalerieService.getInstance().asyncUpload(request);
        try {
            if (!finished.await(UPLOAD_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                Log2.warn(TAG, "upload timed out: " + filePath);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return address[0];
    }
}
