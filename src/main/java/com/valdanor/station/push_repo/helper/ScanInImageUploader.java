/*
 * Uploads the OCR image and the capture photo of a scanned order, then saves the resulting image
 * URL and name to the server. Both upload callbacks set imageUrl or imageName and call
 * reportImageUrl, which posts only when both are non-empty and clears them after posting. Each
 * failed upload adds its type (1 for OCR, 2 for capture) to failedImageTypes. reportImageUrl also
 * schedules addRetryTaskData on an IO thread, which saves those images locally and hands them to
 * the retry callback. statusCallback gets 1001 when an upload returns no URL, 1002 or 1004 from
 * the save request, 1003 for an empty order number and 1005 for an invalid OCR image.
 */
package com.valdanor.station.push_repo.helper;

import android.text.TextUtils;

import com.melvetor.android.common.callback.ICommonCallBack;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.image.ImageFileManager;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.image.ImageUploader2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.functional.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ScanInImageUploader {
    private static final String TAG = "ScanInImageUploader";
    /**
     * Collects failure types across uploads; addRetryTaskData reads it, and so does
     * reportImageUrl's recycle check.
     */
    private List<Integer> failedImageTypes = new ArrayList<>();
    private ImageItem2 ocrImage;
    private ImageItem2 captureImage;
    private String imageName;
    private String imageUrl;
    private ResultCallback<Integer> statusCallback;
    private ResultCallback<JSONObject> retryTaskCallback;

    /**
     * Does nothing when no upload has failed or no name is known.
     */
    private void addRetryTaskData(String orderNo) {
        try {
            if (failedImageTypes.isEmpty() || TextUtils.isEmpty(orderNo)) {
                return;
            }
            // 保存到重试任务中
            JSONObject retryTaskData = new JSONObject();
            if (failedImageTypes.contains(1)) {
                String ocrPath = "";
                if (ocrImage != null && ocrImage.isValid()) {
                    // Saves the failed bitmap to the retry directory. An invalid image is recorded
                    // with an empty path, so the key still marks which type failed.
                    ocrPath = ImageFileManager.saveToRetryDir(ocrImage.bitmap);
                }
                retryTaskData.put("ocr_path", ocrPath);
            }
            if (failedImageTypes.contains(2)) {
                String capturePath = "";
                if (captureImage != null && captureImage.isValid()) {
                    capturePath = ImageFileManager.saveToRetryDir(captureImage.bitmap);
                }
                retryTaskData.put("capture_path", capturePath);
            }
            retryTaskData.put("name", orderNo);
            ResultCallback<JSONObject> callback = retryTaskCallback;
            if (callback != null) {
                callback.accept(retryTaskData);
            }
        } catch (Exception e) {
            PLog.e(TAG, "addRetryTaskData error:" + NullSafeOps.safeExceptionMessage(e));
        }
    }

    private void reportImageUrl(){
        // Runs on an IO thread with the name taken here, since the lines below clear imageName
        // to "".
        final String retryName = imageName;
        ThreadPool.getInstance().ioTask(ThreadBiz.ACT, "addRetryTaskData", () -> addRetryTaskData(retryName));
        // 保存图片地址
        if (TextUtils.isEmpty(imageUrl)) {
            PLog.i(TAG, "image url not ready");
            return;
        }
        if (TextUtils.isEmpty(imageName)) {
            PLog.i(TAG, "image name not ready");
            return;
        }

        // The OCR bitmap is recycled only when its upload did not fail, since the retry task
        // started above may still need to save a failed one.
        if (ocrImage != null && ocrImage.isValid() && !failedImageTypes.contains(1)) {
            ocrImage.bitmap.recycle();
        }
        PLog.i(TAG, "reportImageUrl, " + imageUrl + ", image name = " + imageName);
        HashMap<String, String> params = new HashMap<>(2);
        NullSafeOps.safeHashMapPut(params, "image_name", imageName);
        NullSafeOps.safeHashMapPut(params, "image_url", imageUrl);
        // Clearing both fields makes a second call with no new upload stop at the empty checks
        // instead of posting again.
        imageUrl = "";
        imageName = "";

        RequestUtil.postForm("/api/orion/op/image/save/aio", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                PLog.i(TAG, "save/aio errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                if (statusCallback != null) {
                    statusCallback.accept(1002);
                }
            }

            @Override
            public void onSuccess(int status, StationBaseHttpEntity response) {
                super.onSuccess(status, response);
                if (statusCallback != null) {
                    boolean success = response != null && response.success;
                    // A null response or one without success reports 1002, the same as a network
                    // failure.
                    statusCallback.accept(success ? 1004 : 1002);
                }
            }
        });
    }

    private void onCaptureUploaded(ImageItem2 captureItem, String orderNo, String imageUrl) {
        // An empty URL marks the capture as failed. imageUrl is still set to it, so reportImageUrl
        // skips the post and only the retry path runs.
        if (TextUtils.isEmpty(imageUrl)) {
            if (statusCallback != null) {
                statusCallback.accept(1001);
            }
            failedImageTypes.add(2);
        } else {
            if (captureItem != null) {
                captureItem.path = imageUrl;
            }
        }
        this.imageName = orderNo;
        this.imageUrl = imageUrl;
        reportImageUrl();
    }

    private void onOcrImageUploaded(ICommonCallBack<String> callBack, boolean removeWhenSuccess, ImageItem2 item, String data) {
        PLog.i(TAG, "uploadImage data: " + data);
        if (TextUtils.isEmpty(data)) {
            if (callBack != null) {
                callBack.invoke(60000, "uploading image is failed");
            }
            // With removeWhenSuccess set, the 1001 status is not sent, but the failure is still
            // recorded for retry.
            if (statusCallback != null && !removeWhenSuccess) {
                statusCallback.accept(1001);
            }
            this.failedImageTypes.add(1);
            this.imageUrl = "";
            reportImageUrl();
        } else {
            if (item != null) {
                item.path = data;
            }
            // The post goes out here only if setImageName supplied a name. Otherwise the URL waits
            // in imageUrl until uploadCaptureImage sets a name, and a capture upload overwrites
            // it.
            this.imageUrl = data;
            reportImageUrl();
            if (callBack != null) {
                callBack.invoke(0, data);
            }
        }
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setStatusCallback(ResultCallback<Integer> statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setRetryTaskCallback(ResultCallback<JSONObject> retryTaskCallback) {
        this.retryTaskCallback = retryTaskCallback;
    }

    public void uploadOcrImage(ImageItem2 ocrItem, ICommonCallBack<String> callBack, boolean removeWhenSuccess, String orderNo) {
        if (ocrItem != null && ocrItem.isValid()) {
            this.ocrImage = ocrItem;
            ImageUploader2 imageUploader2 = new ImageUploader2(true);
            imageUploader2.setTag(orderNo);
            imageUploader2.setScene(1);
            if (!removeWhenSuccess) {
                // The OCR file is named after imageName only when removeWhenSuccess is false, so
                // setImageName has to be called first in that case.
                ocrItem.fileName = imageName;
            }
            imageUploader2.uploadFile(ocrItem, data -> onOcrImageUploaded(callBack, removeWhenSuccess, ocrItem, data));
        } else {
            PLog.e(TAG, "bitmap invalid");
            if (callBack != null) {
                callBack.invoke(60001, "");
            }
            if (statusCallback != null) {
                statusCallback.accept(1005);
            }
        }
    }

    public void uploadCaptureImage(String orderNo, ImageItem2 capturePicInfo, String captureImgType) {
        if (TextUtils.isEmpty(orderNo)) {
            PLog.e(TAG, "imageName invalid");
            if (statusCallback != null) {
                statusCallback.accept(1003);
            }
            return;
        }

        this.captureImage = capturePicInfo;
        // A missing or invalid capture skips the upload and reports whatever imageUrl the OCR
        // upload left, under this order number.
        if (capturePicInfo != null && capturePicInfo.isValid()) {
            PLog.i(TAG, "uploadCaptureImage capturePicInfo");
            ImageUploader2 imageUploader2 = new ImageUploader2(true);
            imageUploader2.setTag(captureImgType);
            imageUploader2.setScene(2);
            capturePicInfo.fileName = orderNo;
            imageUploader2.uploadFile(capturePicInfo, data -> onCaptureUploaded(capturePicInfo, orderNo, data));
        } else {
            imageName = orderNo;
            reportImageUrl();
        }
    }

}
