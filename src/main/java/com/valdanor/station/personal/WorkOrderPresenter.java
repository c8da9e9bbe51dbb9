/*
 * Uploads feedback attachment images by two routes. Each route reports its result by writing a
 * string into the attachment's text and passing the attachment to a ResultCallback. processImage
 * hands the attachment's key to a shared ImageUploader2 and delivers the returned string through a
 * UI task. uploadImage builds an ImageUploadRequest for GalerieService with a signature endpoint,
 * the session access token and a bucket tag. Its listener both calls back and reports upload
 * status. Neither route calls back when the key is empty.
 */
package com.valdanor.station.personal;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.common.upload.interfaces.PartUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.image.ImageUploader2;
import com.valdanor.station.biztools.utils.MediaTypeHelper;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.b.ResultCallback;
import com.valdanor.station.personal.feedback.bean.FeedbackAttachment;
import com.valdanor.station.report.FileUploadReporter;
import com.valdanor.station.report.MediaType;
import com.valdanor.station.report.UploadStatus;

import java.util.HashMap;
import java.util.Map;

public class WorkOrderPresenter {
    private final String tag = "WorkOrderManagementPresenter";
    /**
     * Shared by every processImage call; setScene changes it for whichever upload starts next.
     */
    private ImageUploader2 imageHelper;

    public WorkOrderPresenter() {
        imageHelper = new ImageUploader2(true);
    }

    /**
     * 在UI线程把上传结果回调出去
     * @param callback 回调
     */
    private static void postUploadCallback(final ResultCallback<FeedbackAttachment> callback, final FeedbackAttachment info, final String pathText) {
        // Queues deliverCallback as a UI task tagged ThreadBiz.Tool, so setting the text and
        // calling back happen there rather than on the uploader's thread.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "WorkOrderPresenter#upload", () -> deliverCallback(callback, info, pathText));
    }

    private static void deliverCallback(ResultCallback<FeedbackAttachment> callback, FeedbackAttachment info, String pathText) {
        // A null callback skips the call and also leaves info's text untouched.
        if (callback != null) {
            info.setText(pathText);
            callback.onCallback(info);
        }
    }

    /**
     * 上传图片
     *
     * @param info     图片信息
     * @param callback 回调
     * @param scene    上传图片场景
     */
    public void processImage(FeedbackAttachment info, final ResultCallback<FeedbackAttachment> callback, int scene) {
        // An empty key skips the upload entirely, so the callback is never invoked for this
        // attachment.
        if (!TextUtils.isEmpty(info.getKey())) {
            imageHelper.setScene(scene);
            // The string the uploader hands back becomes the attachment's text once delivered.
            imageHelper.uploadPathAsync(info.getKey(), s -> postUploadCallback(callback, info, s));
        }
    }

    /**
     * 通过GalerieService按bucketTag上传图片，结果写回info后回调
     */
    public void uploadImage(String bucketTag, final FeedbackAttachment info, final ResultCallback<FeedbackAttachment> callback) {
        // Returns before building any request, so the callback is not called when there is nothing
        // to upload.
        if (info == null || TextUtils.isEmpty(info.getKey())) {
            Logger.i(tag, "info == null ||  TextUtils.isEmpty(info.getLocalPath())");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Passed with the signature path to RequestUtil.buildUrl when the upload asks for its
        // signature URL.
        NullSafeOps.safeMapPut(params, "scene_id", "mdkd");
        ImageUploadRequest imageUploadRequest = ImageUploadRequest.ImageUploadRequestBuilder.create().withImageOperations(new SignatureProvider() {
            @Override
            public String getSignatureUrl() {
                return RequestUtil.buildUrl("/general_auth/get_signature", params);
            }


            @Override
            public Map<String, String> getHeaders() {
                return RequestUtil.defaultHeaders();
            }
        }).withFilePath(info.getKey()).withAccessToken(AppSession.getInstance().getLoginInfo().getAccessToken()).withBucketTag(bucketTag).withMediaType(MediaTypeHelper.getMimeType(info.getKey())).withMaxRetryCount(0).withCacheResult(new PartUploadListener() {
            // Index of the next 20-percent progress band to log; onPartProgress compares it with
            // the current band.
            private int progressStep = 0;
            // Latest total size seen by onPartProgress and passed to every report; 0 until a
            // progress update with a non-zero size arrives.
            private long totalLength = 0l;

            @Override
            public void onPartFailure(int errorCode, String errorMsg, ImageUploadRequest imageUploadRequest, String imageUploadResponse) {
                Logger.i(tag, "errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", imageUploadResponse=" + imageUploadResponse);
                // This listener method handles both outcomes. With a request and a non-empty
                // response, the response becomes the text and SUCCESS is reported with the given
                // code and message. Otherwise the text is cleared and FAIL is reported. The
                // callback is called directly here, not through postUploadCallback.
                if (imageUploadRequest != null && !TextUtils.isEmpty(imageUploadResponse)) {
                    info.setText(imageUploadResponse);
                    callback.onCallback(info);
                    FileUploadReporter.reportFileUpload(MediaType.TICKET.value, UploadStatus.SUCCESS.value, errorCode, errorMsg, totalLength);
                } else {
                    info.setText("");
                    callback.onCallback(info);
                    FileUploadReporter.reportFileUpload(MediaType.TICKET.value, UploadStatus.FAIL.value, errorCode, errorMsg, totalLength);
                }
            }

            @Override
            public void onPartProgress(long uploadLength, long dataLength, ImageUploadRequest imageUploadRequest) {
                //上传进度变化回调
                if (dataLength == 0L) {
                    // Skipping a zero total avoids dividing by zero below.
                    return;
                }
                totalLength = dataLength;
                // Percent done as an int, e.g. 300 of 1000 bytes gives 30.
                int curProgress = (int) (uploadLength * 100L / totalLength);
                // Logs only when the percent falls in band progressStep (0-19 is band 0, 20-39
                // band 1, and so on), then moves to the next band. E.g. 5% logs and sets step 1,
                // 25% logs and sets step 2, and a later 30% does not log.
                if (curProgress / 20 == progressStep) {
                    Logger.i(tag, "onProgressChange uploadLength=" + uploadLength + ", totalLength=" + totalLength);
                    progressStep++;
                }
            }

            @Override
            public void onPartStart(ImageUploadRequest imageUploadRequest) {
                //开始上传回调
                Logger.i(tag, "ImageReq=" + imageUploadRequest);
                // Reports START with code 0, no message, and totalLength, which is still 0 unless
                // a progress update came first.
                FileUploadReporter.reportFileUpload(MediaType.TICKET.value, UploadStatus.START.value, 0, null, totalLength);
            }
        }).build();
        // The upload runs asynchronously; every outcome arrives through the listener above.
        GalerieService.getInstance().asyncUpload(imageUploadRequest);
    }
}
