/*
 * Uploads a local video for a web page, then uploads the video's first frame as a cover and
 * replies with both server URLs. videoUpload stores the callback and requests storage permissions
 * if needed. startUpload validates the params and starts an asynchronous GalerieService upload of
 * the file. When the upload listener's onPartFailure receives a non-empty response URL, getCover
 * extracts the first frame and uploads it from memory to the same bucket. onCoverUploadFinished
 * then sends the final reply. Every non-success reply uses code 60000, so only the message tells
 * the failures apart. All replies go through callbackOnMain, which posts to the UI thread and
 * reads the shared callback field when the task runs.
 */
package com.valdanor.station.web.module;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.BitmapUtils;
import com.valdanor.pinduoduo.common.upload.interfaces.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.PartUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.device.StorageFileUtils;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.station.biztools.utils.MediaTypeHelper;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.report.FileUploadReporter;
import com.valdanor.station.report.MediaType;
import com.valdanor.station.report.UploadStatus;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.WebActivity;
import com.valdanor.station.web.annotation.JsInterface;

import java.util.HashMap;
import java.util.Map;

public class JsBridgeVideoUploadModule implements JsApiModule {

    public static final String TAG = "Module_videoUpload";
    private JsApiContext jsApiContext;
    /**
     * Overwritten by each videoUpload call and read by callbackOnMain when its posted task runs.
     */
    public JsApiCallback callback;

    /**
     * Reply payload. server_url is the uploaded video's URL and cover_url is the cover's URL. Each
     * is empty when its step produced no URL.
     */
    public static class Response {
        public String server_url;
        public String cover_url;

        public Response() {
        }

        public Response(String server_url, String cover_url) {
            this.server_url = server_url;
            this.cover_url = cover_url;
        }
    }

    /**
     * Filled from the page's JSON by JsonUtil. startUpload requires a non-empty bucket and
     * video_url.
     */
    public class Params {
        public String video_url;
        public String bucket;
        public String biz_name;
        public boolean need_compress;
        @Override
        public String toString() {
            return "Params{" +
                    "video_url='" + video_url + '\'' +
                    ", bucket='" + bucket + '\'' +
                    ", biz_name='" + biz_name + '\'' +
                    ", need_compress=" + need_compress +
                    '}';
        }
    }

    /**
     * 上传相册或者录制视频
     *
     * @param jsParams 请求参数
     * @param callback callback 回调
     */
    @JsInterface
    public void videoUpload(String jsParams, JsApiCallback callback) {
        PLog.i(TAG, "params:" + jsParams);
        Params params = JsonUtil.fromJson(jsParams, Params.class);
        this.callback = callback;

        // When the check fails, a storage permission request runs first. Denial replies 60000
        // "permission fail", and success continues into startUpload.
        if (!PermissionUtils.hasStationPermissions(true)) {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    callbackOnMain(false, 60000, "permission fail", new Response("", ""));
                    return;
                }

                @Override
                public void onSuccessCallBack() {
                    startUpload(params);
                }
            }, true, true);
        } else {
            startUpload(params);
        }
    }

    /**
     * 封面
     *
     * @param videoUrl          视频地址
     * @param resUrl            视频上传结果
     * @param coverUploadBucket 上传bucket
     */
    private void getCover(String videoUrl, String resUrl, String coverUploadBucket) {
        // resUrl is the already uploaded video URL. Every reply from here carries it, so a failed
        // cover step still gives the page the video. The retriever is released in finally once
        // asyncUpload has been queued or an exception has been caught.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            StorageFileUtils.setRetrieverSource(mediaMetadataRetriever, videoUrl);
            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
            byte[] compressedImageBytes = BitmapUtils.compressToBytes(bitmap, 204800L);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            // A null or empty compression result ends the cover step here. The reply carries only
            // the video URL, and no cover upload is started.
            if (compressedImageBytes == null || compressedImageBytes.length == 0) {
                // has video no cover
                callbackOnMain(false, 60000, "has video no cover1", new Response(resUrl, ""));
                return;
            }

            // Query parameters for the signature URL built by the provider below.
            Map<String, String> params = new HashMap<>();
            params.put("scene_id", "mdkd");
            // 开始上传
            UploadTask uploadRequest = UploadTask.UploadTaskBuilder.create().setListener(new SignatureProvider() {
                @Override
                public String getSignatureUrl() {
                    return RequestUtil.buildUrl("/general_auth/get_signature", params);
                }

                @Override
                public Map<String, String> getHeaders() {
                    return RequestUtil.defaultHeaders();
                }
            }).setAppId(AppSession.getInstance().getUserInfo().getAccessToken())
                    .setData(compressedImageBytes)
                    .setUploadUrl(coverUploadBucket)
                    .setToken("image/png")
                    .setThreadCount(0)
                    .setSource(new FileUploadListener() {
                        private int progressStep = 0;

                        @Override
                        public void onFileStart(UploadTask request) {
                            Logger.i(TAG, "uploadStartCover video_url=" + videoUrl + ", uploadImageReq=" + request.toString());
                        }

                        @Override
                        public void onFileFailure(int errorCode, String errorMsg, UploadTask request, ImageUploadResponse imageUploadResponse) {
                            // The cover result is handed to the UI thread. Both outcomes arrive
                            // through this method, and onCoverUploadFinished tells them apart by
                            // the response URL.
                            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "JsBridgeVideoUploadModule#onFinish", () -> onCoverUploadFinished(resUrl, imageUploadResponse, errorCode, errorMsg));
                        }

                        @Override
                        public void onFileProgress(long uploadLength, long totalLength, UploadTask request) {
                            // Skips zero totals to avoid dividing by zero.
                            if (totalLength == 0) {
                                return;
                            }

                            // Splits the percentage into 20% buckets. 100L keeps the
                            // multiplication in long, and the cast happens after the division. For
                            // example, 100 of 200 bytes gives 50%, which is bucket 2. A line is
                            // logged only when the bucket equals progressStep, which then moves on
                            // by one.
                            int stepValue = (int) (100L * uploadLength / totalLength) / 20;
                            if (stepValue == this.progressStep) {
                                Logger.i(TAG, "onProgressChangeCover uploadLength=" + uploadLength + ", totalLength=" + totalLength);
                                progressStep++;
                            }
                        }

                        private void onCoverUploadFinished(String resUrl, ImageUploadResponse imageUploadResponse, int errorCode,
                                                           String msg) {
                            Logger.i(TAG, "onFinishCover url=" + resUrl + ", imageUploadResponse=" + (imageUploadResponse == null ? "null" : imageUploadResponse.toString()) +
                                    ", errorCode=" + errorCode + ", errorMsg=" + msg);

                            // Success is judged only by a non-empty cover URL. errorCode does not
                            // affect the reply.
                            if (imageUploadResponse != null && !TextUtils.isEmpty(imageUploadResponse.getUrl())) {
                                // 上传成功
                                callbackOnMain(true, 0, "", new Response(resUrl, imageUploadResponse.getUrl()));
                            } else {
                                // has video no cover
                                callbackOnMain(false, 60000, "has video no cover2", new Response(resUrl, ""));
                            }
                        }
                    })
                    .build();

            // Asynchronous: getCover returns right away, and the final reply comes later from the
            // listener.
            GalerieService.getInstance().asyncUpload(uploadRequest);

        } catch (Exception e) {
            // has video no cover
            callbackOnMain(false, 60000, "has video no cover2", new Response(resUrl, ""));
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * 开始上传
     *
     * @param params 请求参数
     */
    private void startUpload(Params params) {
        // The host is checked before the params. Both failures reply 60000 and differ only in
        // their message.
        if (jsApiContext == null || jsApiContext.activity == null || !(jsApiContext.activity instanceof WebActivity)) {
            // activity is invalid
            callbackOnMain(false, 60000, "activity is invalid", new Response("", ""));
            return;
        }

        if (params == null || TextUtils.isEmpty(params.bucket) || TextUtils.isEmpty(params.video_url)) {
            callbackOnMain(false, 60000, "jsParams is invalid", new Response("", ""));
            return;
        }

        Map<String, String> requestParams = new HashMap<>();

        NullSafeOps.safeMapPut(requestParams, "scene_id", "mdkd");

        // 开始上传
        ImageUploadRequest uploadRequest = ImageUploadRequest.ImageUploadRequestBuilder.create().withImageOperations(new SignatureProvider() {
            @Override
            public String getSignatureUrl() {
                return RequestUtil.buildUrl("/general_auth/get_signature", requestParams);
            }

            @Override
            public Map<String, String> getHeaders() {
                return RequestUtil.defaultHeaders();
            }
        }).withFilePath(params.video_url)
                .withAccessToken(AppSession.getInstance().getUserInfo().getAccessToken())
                .withBucketTag(params.bucket)
                .withMediaType(MediaTypeHelper.getMimeType(params.video_url))
                .withMaxRetryCount(0)
                .withCacheResult(new PartUploadListener() {
                    // State for this one upload. totalBytes holds the last total reported by
                    // progress and is passed to every FileUploadReporter call.
                    private int progressStep = 0;
                    private long totalBytes = 0;

                    @Override
                    public void onPartStart(ImageUploadRequest request) {
                        Logger.i(TAG, "uploadStart video_url=" + params.video_url + ", uploadImageReq=" + request);
                        //上报上传打点,上传开始
                        FileUploadReporter.reportFileUpload(MediaType.VIDEO.value, UploadStatus.START.value,
                                0, null, totalBytes);
                    }

                    @Override
                    public void onPartFailure(int errorCode, String errorMsg, ImageUploadRequest request,
                                              String responseUrl) {
                        // The completion path for this upload, whatever the result. It checks the
                        // activity first, then the response URL. An empty URL replies with an
                        // error and reports FAIL. A non-empty URL moves on to the cover step and
                        // reports SUCCESS, and the page's reply comes later from getCover.
                        Logger.i(TAG, "onFinish param=" + params + ", errorCode=" + errorCode +
                                ", errorMsg=" + errorMsg + ", imageUploadResponse=" + responseUrl);

                        if (jsApiContext == null || !ActivityUtil.isActivityValid(jsApiContext.activity)) {
                            // onFinish activity is invalid
                            callbackOnMain(false, 60000, "onFinish activity is invalid", new Response("", ""));
                            return;
                        }

                        if (request == null || TextUtils.isEmpty(responseUrl)) {
                            // getResUrl is null
                            callbackOnMain(false, 60000, "getResUrl is null", new Response("", ""));
                            //上报上传打点,上传失败
                            FileUploadReporter.reportFileUpload(MediaType.VIDEO.value, UploadStatus.FAIL.value,
                                    errorCode, errorMsg, totalBytes);
                        } else {
                            // getCover runs synchronously on whichever thread calls this listener,
                            // including the frame extraction.
                            getCover(params.video_url, responseUrl, params.bucket);
                            //上报上传打点,上传成功
                            FileUploadReporter.reportFileUpload(MediaType.VIDEO.value, UploadStatus.SUCCESS.value, errorCode, errorMsg, totalBytes);
                        }
                    }

                    @Override
                    public void onPartProgress(long uploadLength, long totalLength, ImageUploadRequest request) {
                        if (totalLength == 0) {
                            return;
                        }
                        // Kept so that the SUCCESS or FAIL report can carry the file size.
                        totalBytes = totalLength;
                        int stepValue = (int) (100L * uploadLength / totalLength) / 20;
                        if (stepValue == this.progressStep) {
                            Logger.i(TAG, "onProgressChange uploadLength=" + uploadLength + ", totalLength=" + totalLength);
                            progressStep++;
                        }
                    }
                })
                .build();

        GalerieService.getInstance().asyncUpload(uploadRequest);
    }

    /**
     * 回调
     * @param success 是否成功
     * @param code 错误码
     * @param message 错误信息
     * @param result 回调参数
     */
    private void callbackOnMain(boolean success, int code, String message, Response result) {
        // The response is built and delivered on the UI thread. If no callback was stored, the
        // delivery is skipped.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "callbackOnMain", new Runnable() {
            @Override
            public void run() {
                JsApiReponse<Response> response = new JsApiReponse<>(success, code, message, result);
                Logger.i(TAG, "response:" + response);
                ConsumerUtil.acceptIfNonNull(callback, jsApiCallback -> jsApiCallback.onResult(response));
            }
        });

    }

    @Override
    public void setContext(JsApiContext context) {
        jsApiContext = context;
    }
}
