/*
 * Uploads a face file through GalerieService and reports the outcome to an UploadResultListener as
 * a url string or an error. uploadForFace moves the work onto an IO task. uploadFaceUnlogin fixes
 * the bucket tag and turns the JSON result into listener calls. uploadFaceImage builds the upload
 * request with a progress and completion listener, plus the UploadParams that configure the shared
 * service. On completion, the raw response is packed into a small JSON object by getResult on a UI
 * task, and the outcome goes to FileUploadReporter.
 */
package com.valdanor.station.biztools.face;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.http.dns.HttpDnsResolver;
import com.valdanor.pinduoduo.common.upload.interfaces.HostProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.PartUploadListener;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadParams;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadStatListener;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.types.UploadTypes;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.image.UploadResultListener;
import com.valdanor.station.biztools.upload.ConfigProvider;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.report.FileUploadReporter;
import com.valdanor.station.report.MediaType;
import com.valdanor.station.report.UploadStatus;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Dns;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceImageUploader {
    private static final String TAG = "UploadFaceAnti";

    /**
     * Builds {success, result} on success or {success, error_code, error_msg} on failure, e.g.
     * getResult(false, "", 7, "") gives success false, error_code 7 and an empty error_msg; a
     * JSONException is only logged, and the partly filled object is still returned.
     */
    private JSONObject getResult(boolean success, String result, int error_code, String error_msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (success) {
                jsonObject.put("success", true);
                jsonObject.put("result", result);
            } else {
                jsonObject.put("success", false);
                jsonObject.put("error_code", error_code);
                jsonObject.put("error_msg", error_msg);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getResult error:" + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Each result leads to exactly one listener call, checked in this order: a result string of
     * "noFile", a null result, a false success flag, and finally success, with the result string
     * passed as the url.
     */
    private void uploadFaceUnlogin(String filePath, String mediaType, UploadResultListener listener) {
        uploadFaceImage(filePath, "los-face-unlogin-input-tag", mediaType, new ResultCallback() {
            @Override
            public void accept(Object result) {
                // Casting null is allowed, so the cast comes before any null check; the first test
                // guards result1 itself.
                JSONObject result1 = (JSONObject) result;
                if (result1 != null && NullSafeOps.safeStringEquals("noFile", result1.optString("result"))) {
                    listener.onError(-1, "图片上传失败，请重新上传");
                    return;
                }
                // Tests the original reference, which is null exactly when result1 is.
                if (result == null) {
                    listener.onError(-1, "");
                } else {
                    if (!result1.optBoolean("success")) {
                        int error_code = result1.optInt("error_code");
                        String error_msg = result1.optString("error_msg");
                        listener.onError(error_code, error_msg);
                    } else {
                        String success = result1.optString("result");
                        listener.onSuccess(success);
                    }
                }
            }

        });
    }

    /**
     * Builds the request first, then installs uploadParams on the GalerieService singleton, then
     * starts the async upload; the last two calls stay in this order so the service holds these
     * params when the upload begins.
     */
    private void uploadFaceImage(String filePath, String bucketTag, String mediaType, ResultCallback<JSONObject> callback) {
        Map<String, String> reportParams = new HashMap<>();
        NullSafeOps.safeMapPut(reportParams, "scene_id", "mdkd");

        // 创建 ImageUploadRequest ：
        ImageUploadRequest uploadFileReq = ImageUploadRequest.ImageUploadRequestBuilder.create()
                .withFilePath(filePath)
                .withBucketTag(bucketTag)
                .withMediaType(mediaType)
                .withMaxRetryCount(5)
                // 添加上传过程 监听器 PartUploadListener：
                .withCacheResult(new PartUploadListener() {
                    // Per-upload state of this listener: the last nonzero total seen by
                    // onPartProgress, which the start and finish reports use (0 before any
                    // progress), and the next 20% step to log.
                    private long totalLength = 0;
                    private int progressStep = 0;

                    @Override
                    public void onPartStart(ImageUploadRequest request) {
                        Logger.i(TAG, "uploadStart filePath=" + filePath + ", uploadFileReq=" + request);
                        FileUploadReporter.reportFileUpload(MediaType.FACE.value, UploadStatus.START.value,
                                0, null, totalLength);
                    }

                    @Override
                    public void onPartProgress(long uploadLength, long totalLength, ImageUploadRequest request) {
                        // Skipping a zero total avoids dividing by zero below.
                        if (totalLength == 0) {
                            return;
                        }
                        this.totalLength = totalLength;
                        //上传进度百分比
                        int progress = (int) ((uploadLength * 100) / totalLength);
                        //每 20% 打印一次
                        if (progress / 20 == progressStep) {
                            Logger.i(TAG, "onProgressChange uploadLength=" + uploadLength + ", totalLength=" + totalLength);
                            progressStep++;
                        }
                    }

                    @Override
                    public void onPartFailure(int errorCode, String errorMsg, ImageUploadRequest request, String fileUploadResponse) {
                        Logger.i(TAG, "onFinish filePath=" + filePath + ", errorCode=" + errorCode + ", errorMsg=" + errorMsg +", fileUploadResponse=" + fileUploadResponse);
                        // Moves result handling to a UI task, so the ResultCallback and the
                        // listener chain after it run there.
                        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "uploadFaceImage#onFinish", () -> handleResult(fileUploadResponse, callback, errorCode, errorMsg));
                    }

                    private void handleResult(String fileUploadResponse, ResultCallback callback, int errorCode, String errorMsg) {
                        // For an empty response, errorMsg is left out of the JSON, so the listener
                        // sees an empty message while the reporter still receives it; a non-empty
                        // response is passed on as the result with code 0.
                        if (TextUtils.isEmpty(fileUploadResponse)) {
                            callback.accept(getResult(false, "", errorCode, ""));
                            FileUploadReporter.reportFileUpload(MediaType.FACE.value, UploadStatus.FAIL.value,
                                    errorCode, errorMsg, totalLength);
                        } else {
                            callback.accept(getResult(true, fileUploadResponse, 0, ""));
                            FileUploadReporter.reportFileUpload(MediaType.FACE.value, UploadStatus.SUCCESS.value,
                                    errorCode, errorMsg, totalLength);
                        }
                    }

                })
                .build();

        // Settings handed to the shared upload service: parallel upload only when
        // ServiceEnv.getEnv() is 2, no signature, null host, last-modified and sign time, the app
        // version as sign id, an HttpDnsResolver for DNS, and a new ConfigProvider for hosts.
        UploadParams uploadParams = new UploadParams() {
            @Override
            public String getFilePath() {
                return "10";
            }

            @Override
            public boolean isParallel() {
                return ServiceEnv.getEnv() == 2;
            }

            @Override
            public int getRetryCount() {
                return 0;
            }

            @Override
            public String getSignId() {
                return AppInfo.versionName;
            }

            @Override
            public Dns getRequestBody() {
                HttpDnsResolver httpDnsResolver = new HttpDnsResolver();
                return httpDnsResolver;
            }

            @Override
            public String getUploadHost() {
                return null;
            }

            @Override
            public String getLastModified() {
                return null;
            }

            @Override
            public String getSignTime() {
                return null;
            }

            @Override
            public UploadStatListener getListener() {
                // A new stat listener is built on each call; success stats go to PmmReportUtil
                // under a fixed id, and failures go to an error report.
                return new UploadStatListener() {
                    @Override
                    public void onUploadSuccess(Map<String, String> metaInfo, Map<String, String> businessInfo,
                                                Map<String, Long> timeCost, Map<String, Float> stat) {
                        PmmReportUtil.reportPmmAll(90639, metaInfo, businessInfo, timeCost, stat);
                    }

                    @Override
                    public void onUploadFailure(int error, String message,
                                                Map<String, String> metaInfo, Map<String, Long> timeCost, Map<String, Float> stat) {
                        // An error code of 0 is not reported as a failure.
                        if (error == 0) {
                            return;
                        }
                        // Replaces a null metaInfo with an empty map before reporting; the
                        // business-info slot gets a new empty map on each call.
                        if (metaInfo == null) {
                            metaInfo = new HashMap<>();
                        }
                        PmmReportUtil.reportErrorWithExtras("gelerie_upload_fail",
                                message, error, new HashMap<String, String>(), metaInfo, timeCost, stat);
                    }
                };
            }

            @Override
            public HostProvider getHostProvider() {
                return new ConfigProvider();
            }

            @Override
            public UploadTypes.UploadEnvironment getEnvironment() {
                return UploadTypes.UploadEnvironment.DEFAULT_ENVIRONMENT;
            }

            @Override
            public boolean isUsingSignature() {
                return false;
            }
        };
        GalerieService.getInstance().setGalerieInnerImpl(uploadParams);
        GalerieService.getInstance().asyncUpload(uploadFileReq);
    }

    /**
     * Returns silently for a null or empty path, so the listener is never called in that case;
     * otherwise the upload starts from an IO-pool task and this method returns at once.
     */
    public void uploadForFace(String filePath, String mediaType, UploadResultListener<String> listener) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        FaceImageUploader uploadFace = this;
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "UploadImage#uploadForFace",
                () -> uploadFace.uploadFaceUnlogin(filePath, mediaType, listener));
    }
}
