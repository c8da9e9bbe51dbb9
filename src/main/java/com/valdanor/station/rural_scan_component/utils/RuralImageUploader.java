/*
 * Uploads one scanned image, then posts its URL to the station's image-upload endpoint and reports
 * progress to a caller-set Consumer as integer codes. Two separate events must both happen before
 * the post. One is uploadImage finishing with a URL. The other is prepare supplying the action,
 * image name and package id. Each of them calls reportImageUrl, which posts only once the URL and
 * the name are both set. The codes are 1001 (empty upload URL), 1002 (post failed or
 * unsuccessful), 1003 (invalid image), 1004 (saved) and 1005 (URL ready before a name).
 */
package com.valdanor.station.rural_scan_component.utils;

import android.text.TextUtils;

import com.melvetor.android.common.callback.ICommonCallBack;
import com.melvetor.android.common.useragent.DeviceInfoStore;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.image.ImageUploader;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扫描图片上传工具
 */
public class RuralImageUploader {
    private String actionCode;
    private ImageItem2 image;
    private String imageName;
    private String imageUrl;
    private long packageId;
    private Consumer<Integer> resultConsumer;
    private String inCabinetOrgCode;

    /**
     * Shared gate for prepare and onImageUploaded. With no URL it only logs and waits. With a URL
     * but no name it emits 1005 but keeps the URL, so a later prepare can still send it.
     */
    private void reportImageUrl() {
        if (TextUtils.isEmpty(imageUrl)) {
            PLog.i("RuralImageUploader", "image url not ready");
        } else if (TextUtils.isEmpty(imageName)) {
            PLog.i("RuralImageUploader", "image name not ready");
            if (resultConsumer != null) {
                resultConsumer.accept(1005);
            }
        } else {
            if (image != null && image.isValid()) {
                // Recycles the uploaded bitmap before the report, so the image's bitmap must not
                // be drawn after this point.
                image.bitmap.recycle();
            }
            PLog.i("RuralImageUploader", "reportImageUrl, " + imageUrl + ", image name = " + imageName + ", package id = " + packageId
                    + ", inCabinetOrgCode = " + inCabinetOrgCode);
            HashMap<String, Object> map = new HashMap<>();
            NullSafeOps.safeMapPut(map, "action", actionCode);
            NullSafeOps.safeMapPut(map, "img_list", buildImageArray());
            NullSafeOps.safeMapPut(map, "in_cabinet_org_code", inCabinetOrgCode);
            // The img_list array was already built on the line above, so clearing here does not
            // empty this request. It stops a later prepare or upload from posting the same URL
            // again.
            imageUrl = "";
            imageName = "";
            RequestUtil.postJsonMap("/logistics/codelivery/action/upload/img", null, map, new JsonCallback<StationBaseHttpEntity>() {
                @Override
                public void onSuccess(int code, StationBaseHttpEntity response) {
                    handleSaveResponse(code, response);
                }

                public void handleSaveResponse(int code, StationBaseHttpEntity response) {
                    super.onSuccess(code, response);
                    Logger.i("RuralImageUploader", "save/aio code:" + code + ", response:" + (response != null ? String.valueOf(response.success) : ""));
                    if (resultConsumer != null) {
                        // A null response is treated the same as an unsuccessful one and yields
                        // 1002.
                        if (response != null && response.success) {
                            resultConsumer.accept(1004);
                        } else {
                            resultConsumer.accept(1002);
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    super.onFailure(errorCode, errorMsg);
                    Logger.i("RuralImageUploader", "save/aio errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                    if (resultConsumer != null) {
                        resultConsumer.accept(1002);
                    }
                }
            });
        }
    }

    /**
     * 图片上传结束之后，触发当前方法
     *
     * @param back 回调
     * @param imageItem 图片实体类
     * @param url 图片地址
     */
    private void onImageUploaded(ICommonCallBack back, ImageItem2 imageItem, String url) {
        // An empty URL counts as a failed upload: back gets 60000 and the consumer gets 1001, and
        // nothing is reported.
        PLog.i("RuralImageUploader", "uploadImage: " + url);
        if (TextUtils.isEmpty(url)) {
            PLog.e("RuralImageUploader", "图片上传失败");
            if (back != null) {
                back.invoke(60000, "uploading image is failed");
            }
            if (resultConsumer != null) {
                resultConsumer.accept(1001);
            }
        } else {
            if (imageItem != null) {
                // Overwrites the item's path with the remote URL.
                imageItem.path = url;
            }
            imageUrl = url;
            // The report is started before back receives code 0 with the URL.
            reportImageUrl();
            if (back != null) {
                back.invoke(0, url);
            }
        }
    }


    /**
     * 上传图片，成功后上报图片地址
     *
     * @param imageItem 图片实体类
     * @param back 回调
     * @param tag 上传会话标识
     */

    public void uploadImage(ImageItem2 imageItem, final ICommonCallBack<String> back, String tag) {
        // Only a valid item is uploaded, and it is kept in image so reportImageUrl can recycle its
        // bitmap later. A null or invalid item gets 60001 with an empty string on back and 1003 on
        // the consumer, with no upload.
        if (imageItem != null && imageItem.isValid()) {
            this.image = imageItem;
            ImageUploader imageUploader = new ImageUploader(true);
            imageUploader.setSessionTag(tag);
            imageUploader.setSceneType(1);
            imageUploader.uploadFile(imageItem, imagePath -> onImageUploaded(back, imageItem, imagePath));
        } else {
            PLog.e("RuralImageUploader", "bitmap invalid");
            if (back != null) {
                back.invoke(60001, "");
            }
            if (resultConsumer != null) {
                resultConsumer.accept(1003);
            }
        }
    }

    public void setResultConsumer(Consumer<Integer> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }

    public void prepare(String action, String imageName, long packageId) {
        this.actionCode = action;
        this.packageId = packageId;
        this.imageName = imageName;
        // Reloaded on every prepare and sent as in_cabinet_org_code.
        this.inCabinetOrgCode = DeviceInfoStore.loadDeviceId();
        // If the upload has already finished, this call sends the report. Otherwise it only logs,
        // and the upload callback sends it later.
        reportImageUrl();
    }

    /**
     * 构建上传属性
     *
     * @return 上传信息
     */
    public JSONArray buildImageArray() {
        // Returns an empty array when there is no URL. Otherwise it holds one object with image_id
        // from imageName, img_url and site_order_sn from packageId. If put throws, the trace is
        // printed and the array stays empty.
        JSONArray jsonArray = new JSONArray();
        if (!TextUtils.isEmpty(imageUrl)) {
            try {
                JSONObject uploadObject = new JSONObject();
                uploadObject.put("image_id", imageName);
                uploadObject.put("img_url", imageUrl);
                uploadObject.put("site_order_sn", packageId);
                jsonArray.put(uploadObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

}
