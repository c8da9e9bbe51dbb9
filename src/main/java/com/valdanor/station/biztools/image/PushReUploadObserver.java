/*
 * Re-uploads images left over from an earlier push and reports the outcome. excute takes a
 * ReUploadItem and, on an IO thread, checks that its type is 2 and its uid matches the logged-in
 * user, then parses its JSON into PushReUploadData. The OCR image and the capture image are each
 * uploaded on their own when their file exists. When an upload completes, its local file is queued
 * for deletion and, depending on the manual, captureMode and noStoragePermission flags, the
 * returned URL is saved through reportImageUrl or a failure code goes to UploadReporter. The OCR
 * branch also sends the OCR monitor entity and scan metrics through reportOcrInfo.
 */
package com.valdanor.station.biztools.image;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.biztools.OcrMonitorEntity;
import com.valdanor.station.biztools.reupload.ReUploadExecutor;
import com.valdanor.station.biztools.reupload.ReUploadItem;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.util.PmmReportUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重传的观察者
 */
public class PushReUploadObserver implements ReUploadExecutor {

    private static final String TAG = "PushReUploadObserver";

    public static final String PARAM_OCR_PATH = "ocr_path";

    public static final String PARAM_CAPTURE_PATH = "capture_path";

    public static final String PARAM_IMAGE_NAME = "name";

    /**
     * Payload of a re-upload task, filled from ReUploadItem.json in excute. ocrPath and
     * capturePath are local files, name is the image name saved with the URL, and code is passed
     * to every UploadReporter call; ocrMonitorEntity and scanCmtMap are only read by
     * reportOcrInfo.
     */
    public static class PushReUploadData {
        public String ocrPath;
        public String capturePath;
        public String name;
        public String code;
        public boolean manual;
        public boolean noStoragePermission;
        public OcrMonitorEntity ocrMonitorEntity;
        /**
         * Metric tags; reportOcrInfo and uploadInfo add entries to this map in place before it is
         * reported.
         */
        public Map<String, String> scanCmtMap;
        public boolean captureMode;
    }


    /**
     * 上报图片地址
     */
    final void reportImageUrl(String capturePath, String imageUrl, String imageName, boolean manual, String code, boolean isCapture, boolean noStoragePermission) {
        // No result is reported at all for manual tasks or tasks without storage permission.
        // Otherwise isCapture picks the third argument to UploadReporter: "3" in capture mode and
        // "1" otherwise.
        PLog.i(TAG, "reportImageUrl, " + imageUrl + ", image name = " + imageName);
        HashMap<String, String> params = new HashMap<>(2);
        NullSafeOps.safeHashMapPut(params, "image_name", imageName);
        NullSafeOps.safeHashMapPut(params, "image_url", imageUrl);
        RequestUtil.postForm("/api/orion/op/image/save/aio", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                Logger.i(TAG, "save/aio errorCode:" + errorCode + ", errorMsg:" + errorMsg);

                // A network failure reports result "5", the same code handleSaveResponse uses for
                // a failed response body.
                if (!manual && !noStoragePermission) {
                    UploadReporter.reportUploadResult("5"
                            , code, isCapture ? "3" : "1", "");
                }
            }

            @Override
            public void onSuccess(int responseCode, StationBaseHttpEntity result) {
                handleSaveResponse(responseCode, result);
            }

            // Called from onSuccess; reports "5" when the entity is null or not marked success,
            // and "1" otherwise. Example: isCapture true and entity.success true gives
            // reportUploadResult("1", code, "3", "").
            public void handleSaveResponse(int responseCode, StationBaseHttpEntity entity) {
                super.onSuccess(responseCode, entity);
                Logger.i(TAG, "save/aio code:" + responseCode + ", response:" + (entity != null ? entity.success : ""));
                if (!manual && !noStoragePermission) {
                    if (entity == null || !entity.success) {
                        UploadReporter.reportUploadResult("5", code, !isCapture ? "1" : "3", "");
                    } else {
                        UploadReporter.reportUploadResult("1", code, !isCapture ? "1" : "3", "");
                    }
                }
            }
        });
    }

    /**
     * Returns without doing anything if data, its monitor entity or its scan map is null. Here
     * ocrPath is the uploaded URL, or the fixed failure text that onOcrUploaded passes when the
     * upload returned nothing.
     */
    final void reportOcrInfo(String ocrPath, PushReUploadData data) {
        if (data == null || data.ocrMonitorEntity == null || data.scanCmtMap == null) {
            return;
        }
        // The ocr_image tag joins the path and the entity's picture file name with "-zbx-". It is
        // added only for a non-empty path, while the picture list below is set even when the path
        // is empty or null.
        if (!TextUtils.isEmpty(ocrPath)) {
            PLog.i(TAG, "image cmt: fileName=%s,path:%s", data.ocrMonitorEntity.getPic_file(), ocrPath);
            NullSafeOps.safeMapPut(data.scanCmtMap, "ocr_image", ocrPath + "-zbx-" + data.ocrMonitorEntity.getPic_file());
        }
        List<String> list = new ArrayList<>();
        list.add(ocrPath);
        data.ocrMonitorEntity.setPic_list(list);
        data.ocrMonitorEntity.setType(0);

        uploadInfo(JsonUtil.toJson(data.ocrMonitorEntity), data.scanCmtMap);
    }

    /**
     * Adds biz_type "1" to the caller's map, reports the map as a metric, then posts the JSON body
     * to the OCR save endpoint. The response is only logged and passed to the base callback, so
     * nothing here depends on whether the save succeeded.
     */
    private void uploadInfo(String picJson, Map<String, String> scanCmtMap) {
        Logger.i(TAG, "uploadInfo json: " + picJson);
        NullSafeOps.safeMapPut(scanCmtMap, "biz_type", "1");
        PmmReportUtil.reportPmm(11140, new HashMap<>(), scanCmtMap);
        RequestUtil.postRaw("/api/orion/rigel/ocr/save",
                null, picJson, new JsonCallback<StationBaseHttpEntity>() {
                    public void onResponse(int code, StationBaseHttpEntity response) {
                        super.onSuccess(code, response);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        Logger.i(TAG, "/ocr/save fail code:" + errorCode + ", errorMsg:" + errorMsg);
                        super.onFailure(errorCode, errorMsg);
                    }

                    @Override
                    public void onSuccess(int code, StationBaseHttpEntity result) {
                        onResponse(code, result);
                    }

                    // parse is routed through here so the raw response text is logged before the
                    // base class parses it.
                    public StationBaseHttpEntity parseEntity(String responseStr) throws JSONException {
                        Logger.i(TAG, "/ocr/save, responseStr:" + responseStr);
                        return (StationBaseHttpEntity) super.parse(responseStr);
                    }

                    @Override
                    public StationBaseHttpEntity parse(String responseEntity) throws JSONException {
                        return parseEntity(responseEntity);
                    }
                });
    }


    @Override
    public void excute(final ReUploadItem item) {
        // All checks and parsing run inside the IO task, so excute returns at once and the caller
        // gets no result or error back.
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "PushReUploadObserver#excute", new Runnable() {
            @Override
            public void run() {
                if (item == null) {
                    Logger.i(TAG, "data is null");
                    return;
                }
                if (item.type != 2) {
                    Logger.i(TAG, "type is not legal, type:" + item.type);
                    return;
                }

                // A task saved under a different uid than the logged-in user is dropped.
                if (!TextUtils.equals(item.uid, AppSession.getInstance().getUser().getUid())) {
                    Logger.i(TAG, "uid is not legal, task uid:" + item.uid + ", current uid:" + AppSession.getInstance().getUser().getUid());
                    return;
                }
                PushReUploadData data = null;
                // Malformed JSON is logged and leaves data null, which ends the task just below.
                try {
                    data = JSONFormatUtils.fromJson(new JSONObject(item.json), PushReUploadData.class);
                } catch (JSONException e) {
                    Logger.e(TAG, e);
                }

                if (data == null) {
                    Logger.i(TAG, "pushReUploadData is null");
                    return;
                }
                Logger.i(TAG, "json:" + item.json);

                // Copied into final locals so the upload callbacks below can capture them.
                final boolean captureMode = data.captureMode;
                final String ocrPath = data.ocrPath;
                final String capturePath = data.capturePath;
                final String name = data.name;
                final String code = data.code;
                final boolean manual = data.manual;
                final boolean noStoragePermission = data.noStoragePermission;

                Logger.i(TAG, "isCaptureMode:" + captureMode + "ocrPath:" + ocrPath
                        + ", capturePath:" + capturePath + ", name:" + name + ", code:" + code + ", manual:" + manual + ", noStoragePermission:" + noStoragePermission);

                // Without an image name nothing is uploaded and result "4" is reported whatever
                // the manual and noStoragePermission flags are; the local files are left in place.
                if (TextUtils.isEmpty(name)) {
                    UploadReporter.reportUploadResult("4"
                            , code, captureMode ? "3" : "1", "");
                    return;
                }

                // The OCR and capture uploads start independently (scenes 5 and 6), and both may
                // run for the same item; a missing file just skips its branch. Example: with
                // captureMode false, storage permission granted and both uploads returning URLs,
                // reportImageUrl is called twice, once per URL.
                if (!TextUtils.isEmpty(ocrPath) && NullSafeOps.safeFileExists(new File(ocrPath))) {
                    final PushReUploadData finalData = data;
                    ImageUploader2 uploader2 = new ImageUploader2(true);
                    uploader2.setTag(code);
                    uploader2.setScene(5);
                    uploader2.uploadPathAsync(ocrPath, s -> onOcrUploaded(ocrPath, finalData, manual, !captureMode, noStoragePermission, code, captureMode, name, s));
                }

                if (!TextUtils.isEmpty(capturePath) && NullSafeOps.safeFileExists(new File(capturePath))) {
                    ImageUploader2 uploader2 = new ImageUploader2(true);
                    uploader2.setTag(code);
                    uploader2.setScene(6);
                    uploader2.uploadPathAsync(capturePath, s -> onCaptureUploaded(capturePath, manual, noStoragePermission, code, captureMode, name, s));
                }
            }

            // The capture file is queued for deletion before the result is checked, so it is
            // removed whether or not the upload returned a URL. An empty dataNew reports "3"
            // unless the task is manual or lacks storage permission; any non-empty URL goes to
            // reportImageUrl, in capture mode as well.
            private void onCaptureUploaded(String capturePath, boolean manual, boolean noStoragePermission, String code, boolean captureMode, String name, String dataNew) {
                PLog.i(TAG, "delete capturePath " + capturePath);
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PushReUploadObserver#upload2", () -> deleteCaptureFile(capturePath));

                if (TextUtils.isEmpty(dataNew)) {
                    if (!manual && !noStoragePermission) {
                        UploadReporter.reportUploadResult("3", code, captureMode ? "3" : "1", "");
                    }
                    return;
                }

                Logger.i(TAG, "capturePath reportImageUrl, data:" + dataNew
                        + ", image name = " + name);
                reportImageUrl(capturePath, dataNew, name, manual, code, captureMode, noStoragePermission);
            }

            private void deleteCaptureFile(String capturePath) {
                ImageFileManager.deletePath(capturePath);
            }

            // The OCR file is deleted and the OCR info sent before the result is checked, so both
            // happen on success and on failure. A failure reports "3" only for non-manual,
            // non-capture tasks with storage permission. A URL is saved only outside capture mode
            // and with storage permission; the manual flag does not block the save, only the
            // reporting inside reportImageUrl.
            private void onOcrUploaded(String ocrPath, PushReUploadData finalData, boolean manual, boolean nonCaptureMode, boolean noStoragePermission, String code, boolean captureMode, String name, String data) {
                Logger.i(TAG, "ocrPath uploadImage: " + data);
                PLog.i(TAG, "delete ocrPath " + ocrPath);

                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PushReUploadObserver#upload", () -> deleteOcrFile(ocrPath));
                reportOcrInfo(TextUtils.isEmpty(data) ? "uploading image is failed" : data, finalData);

                if (TextUtils.isEmpty(data)) {
                    if (!manual && nonCaptureMode && !noStoragePermission) {
                        UploadReporter.reportUploadResult("3", code, captureMode ? "3" : "1", "");
                    }
                    return;
                }

                Logger.i(TAG, "ocrPath reportImageUrl, data:" + data
                        + ", image name = " + name);

                if (nonCaptureMode && !noStoragePermission) {
                    reportImageUrl(ocrPath, data, name, manual, code, captureMode, noStoragePermission);
                }
            }

            private void deleteOcrFile(String ocrPath) {
                ImageFileManager.deletePath(ocrPath);
            }

        });

    }
}
