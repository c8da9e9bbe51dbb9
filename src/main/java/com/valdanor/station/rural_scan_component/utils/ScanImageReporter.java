/*
 * Uploads scan images and reports their URLs to the station's image endpoint for an action of
 * sign, send or return. uploadBitmap caches each uploaded URL in a per-action KvStore, keyed by
 * shipping code plus tracking number. buildUploadArray later turns a list of orders into an
 * img_list from that cache. Any order whose image is not yet cached is parked in pendingItems, so
 * the upload callback can report it on its own. Tracking numbers collected while building arrays
 * are drained by uploadImages, and its response is fanned out per number to the ResultCallback
 * built in init. init must run first, because it chooses the cache, the context used for toasts
 * and the callback.
 */
package com.valdanor.station.rural_scan_component.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.biztools.image.Callback;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.image.ImageUploader;
import com.valdanor.station.biztools.image.UploadReporter;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.b.ScanCacheManager;
import com.valdanor.station.rural_scan_component.entity.RuralMonitorResultEntity;
import com.valdanor.station.rural_scan_component.entity.RuralOcrMonitorEntity;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;
import com.valdanor.station.util.PmmReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扫描图片上传与上报工具
 */
public class ScanImageReporter {
    /**
     * Cast to FragmentActivity when an upload response arrives, so init must be given one.
     */
    private Context context;
    /**
     * 图片路径尚未就绪、等待上报的订单，key为shippingCode+trackingNumber
     */
    private Map<String, ScanUploadItemEntity> pendingItems = new HashMap<>();
    /**
     * 图片上传后得到的路径缓存
     */
    private KvStore pathCache;
    /**
     * 上传结果回调
     */
    private ResultCallback resultCallback;
    /**
     * 动作类型：sign、send、return
     */
    private String actionType;

    /**
     * 本次待上报图片的运单号
     */
    private List<String> trackingNumbers = new ArrayList<>();

    /**
     * 初始化
     *
     * @param context 上下文环境
     * @param actionCode 动作类型
     */
    public void init(Context context, String actionCode) {
        this.context = context;
        this.actionType = actionCode;
        // The server action code: sign gives "8" with the pop cache, send gives "6" with the
        // delivery cache, and return gives "9" with the rejection cache. Any other action keeps
        // "0" and assigns no cache.
        String actionValue = "0";
        if (TextUtils.equals(actionCode, "sign")) {
            pathCache = ScanCacheManager.getPopCache();
            actionValue = "8";
        } else if (TextUtils.equals(actionCode, "send")) {
            pathCache = ScanCacheManager.getDeliveryCache();
            actionValue = "6";
        } else if (TextUtils.equals(actionCode, "return")) {
            pathCache = ScanCacheManager.getRejectionCache();
            actionValue = "9";
        }
        // Copied into a final local so the anonymous callback can capture it.
        final String code = actionValue;
        resultCallback = new ResultCallback() {
            @Override
            public void onUploadResult(String key, int resultCode) {
                if (!TextUtils.equals(code, "0")) { // 未知动作不上报
                    String result;
                    // Maps internal result codes to report values. For example,
                    // notifyUploadResult's 1004 falls to the else branch and is reported as "1",
                    // while its 1002 is reported as "5".
                    if (resultCode == 1001) { // 图片上传失败
                        result = "3";
                    } else if (resultCode == 1002) { // 保存图片失败
                        result = "5";
                    } else if (resultCode == 1003) { // Bitmap失效
                        result = "6";
                    } else if (resultCode == 1005) {
                        result = "4";
                    } else { // 其他结果
                        result = "1";
                    }
                    UploadReporter.reportUploadResult(result, key, code, "");
                }
            }
        };
    }

    /**
     * 上传图片
     *
     * @param key 缓存上传路径使用的key
     * @param imageItem 上传对象
     * @param ocrMonitorEntity ocr上传信息
     * @param ext 埋点信息
     */
    public void uploadBitmap(final String key, final ImageItem2 imageItem, final RuralOcrMonitorEntity ocrMonitorEntity,
            final Map<String, String> ext) {
        // A null or invalid image is not uploaded. The callback gets 1003, keyed by the OCR
        // entity's commit waybill code, or "" when there is no entity.
        if (imageItem != null && imageItem.isValid()) {
            ImageUploader imageUploader = new ImageUploader(true);
            imageUploader.uploadFile(imageItem, new Callback<String>() {
                @Override
                public void onCallback(String path) {
                    handlePath(path);
                }

                public void handlePath(String path) {
                    if (!TextUtils.isEmpty(path)) {
                        // Stored whether or not the key is pending. buildUploadArray reads this
                        // entry at commit time.
                        pathCache.putString(key, path);
                        //  只有送货类型，才上报OCR记录
                        if (TextUtils.equals(actionType, "send")) {
                            // For send, ocrMonitorEntity must be non-null, because reportOcrRecord
                            // writes fields into it.
                            reportOcrRecord(path, ocrMonitorEntity, ext);
                        }
                        //  如果该key在等待上报的列表中，则立即上报
                        if (pendingItems.containsKey(key)) {
                            PLog.i("ReportImageUtils", "上传单个path:%s ,key:%s", path, key);
                            // The pending entry is removed once reported, so a later upload for the
                            // same key does not report that order again.
                            uploadImages(buildImageJson(key, path));
                            // Removal must come after buildImageJson, because that method looks
                            // the entry up in pendingItems. Removing it first would give an empty
                            // array and no request.
                            pendingItems.remove(key);
                        }
                    } else {
                        PLog.e("ReportImageUtils", "上传失败 path:" + path);
                        // A failed upload is reported under the commit waybill code rather than
                        // under the cache key.
                        if (resultCallback != null) {
                            // 1001：图片上传失败
                            resultCallback.onUploadResult(ocrMonitorEntity != null ? ocrMonitorEntity.getCommit_waybill_code() : "", 1001);
                        }
                    }
                }
            });
        } else {
            PLog.e("ReportImageUtils", "bitmap invalid");
            if (resultCallback != null) {
                // 1003：图片无效
                resultCallback.onUploadResult(ocrMonitorEntity != null ? ocrMonitorEntity.getCommit_waybill_code() : "", 1003);
            }
        }
    }

    /**
     * 构建上传的JSONArray
     *
     * @param key 上传的key值
     * @param path 上传的路径
     * @return 包含上传信息的数组
     */
    public JSONArray buildImageJson(String key, String path) {
        // Gives an empty array when the key is not pending. Otherwise it builds one object from
        // the pending entry and the given path, and queues the entry's tracking number for the
        // next uploadImages. The number is queued even if put threw.
        JSONArray jsonArray = new JSONArray();
        ScanUploadItemEntity uploadItemEntity = NullSafeOps.safeMapGet(pendingItems, key);
        if (uploadItemEntity != null) {
            try {
                JSONObject uploadObject = new JSONObject();
                uploadObject.put("image_id", uploadItemEntity.imageId);
                uploadObject.put("img_url", path);
                uploadObject.put("site_order_sn", uploadItemEntity.siteOrderSn);
                jsonArray.put(uploadObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            trackingNumbers.add(uploadItemEntity.trackingNumber);
        }
        return jsonArray;
    }

    /**
     * 上传单张图片并上报
     *
     * @param imageItem 上传图片实体类
     * @param imageId 上传图片的id
     * @param siteOrderSn 站点订单号
     */
    public void uploadImageForItem(ImageItem2 imageItem, final String imageId, final String siteOrderSn) {
        // Bypasses the cache and pendingItems. It builds a one-item array from the arguments and
        // adds nothing to trackingNumbers. An invalid image or an empty URL is only logged.
        if (imageItem != null && imageItem.isValid()) {
            ImageUploader imageUploader = new ImageUploader(true);
            imageUploader.uploadFile(imageItem, new Callback<String>() {
                @Override
                public void onCallback(String url) {
                    handleImagePath(url);
                }

                public void handleImagePath(String url) {
                    if (!TextUtils.isEmpty(url)) {
                        JSONArray jsonArray = new JSONArray();
                        try {
                            JSONObject uploadObject = new JSONObject();
                            uploadObject.put("image_id", imageId);
                            uploadObject.put("img_url", url);
                            uploadObject.put("site_order_sn", siteOrderSn);
                            jsonArray.put(uploadObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        uploadImages(jsonArray);
                    } else {
                        PLog.i("ReportImageUtils", "上传失败 path:" + url);
                    }
                }
            });
        } else {
            PLog.e("ReportImageUtils", "bitmap invalid");
        }
    }

    /**
     * Builds one object per non-null order that already has a cached URL, and queues that order's
     * tracking number.
     */
    public JSONArray buildUploadArray(List<ScanUploadItemEntity> orderList) {
        JSONArray jsonArray = new JSONArray();
        Iterator iterator = NullSafeOps.safeListIterator(orderList);
        while (iterator.hasNext()) {
            ScanUploadItemEntity uploadItemEntity = (ScanUploadItemEntity) iterator.next();
            if (uploadItemEntity != null) {
                // For example, shipping code "SF" and tracking number "123" give key "SF123", the
                // same key uploadBitmap must have used.
                String key = uploadItemEntity.shippingCode + uploadItemEntity.trackingNumber;
                // Each key read here is removed from the cache afterwards, found or not, so a
                // cached URL serves at most one commit. A URL that arrives later reaches the
                // server through the pending branch in uploadBitmap.
                String url = pathCache.getString(key);
                if (!TextUtils.isEmpty(url)) {
                    try {
                        JSONObject uploadItem = new JSONObject();
                        uploadItem.put("image_id", uploadItemEntity.imageId);
                        uploadItem.put("img_url", url);
                        uploadItem.put("site_order_sn", uploadItemEntity.siteOrderSn);
                        jsonArray.put(uploadItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    trackingNumbers.add(uploadItemEntity.trackingNumber);
                } else {
                    PLog.e("ReportImageUtils", "no path:" + key);
                    //  路径未就绪，记录下来，等图片上传完成后再上报
                    NullSafeOps.safeMapPut(pendingItems, key, uploadItemEntity);
                }
                //  从路径缓存中移除
                pathCache.remove(key);
            }
        }
        return jsonArray;
    }

    /**
     * 上传图片
     *
     * @param jsonArray 包含路径信息的数组
     */
    public void uploadImages(JSONArray jsonArray) {
        // A null or empty array sends nothing and leaves trackingNumbers untouched.
        if (jsonArray != null && jsonArray.length() != 0) {
            HashMap<String, Object> map = new HashMap<>();
            NullSafeOps.safeMapPut(map, "action", actionType);
            NullSafeOps.safeMapPut(map, "img_list", jsonArray);
            // Snapshot then clear, because the response comes later. For example, if A and B are
            // sent here and C is built before the reply, only A and B get this result, and C waits
            // for the next request.
            final List<String> numbers = new ArrayList<>(trackingNumbers);
            trackingNumbers.clear();
            RequestUtil.postJsonMap("/logistics/codelivery/action/upload/img", null, map, new JsonCallback<StationBaseHttpEntity>() {
                @Override
                public void onSuccess(int code, StationBaseHttpEntity response) {
                    handleUploadResponse(code, response);
                }

                public void handleUploadResponse(int code, StationBaseHttpEntity response) {
                    super.onSuccess(code, response);
                    PLog.i("ReportImageUtils", "upload code:" + code + ", response:" + (response != null ? String.valueOf(response.success) : ""));
                    // A null response shows no toast and gives no per-number result.
                    if (response != null) {
                        RuralGlobalToastUtils.showToast(response, (FragmentActivity) context);
                        notifyUploadResult(numbers, response.success);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    super.onFailure(errorCode, errorMsg);
                    PLog.e("ReportImageUtils", "upload errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                    // A network failure reports 1002 for every number sent in this request.
                    notifyUploadResult(numbers, false);
                }
            });
        } else {
            PLog.i("ReportImageUtils", "no image report");
        }
    }

    /**
     * Each number gets 1004 on success or 1002 otherwise. Nothing is reported when no callback is
     * set.
     */
    private void notifyUploadResult(List<String> numbers, boolean result) {
        Iterator iterator = NullSafeOps.safeListIterator(numbers);
        while (iterator.hasNext()) {
            String trackingNumber = (String) iterator.next();
            if (resultCallback != null) {
                if (result) {
                    // 1004：上报成功
                    resultCallback.onUploadResult(trackingNumber, 1004);
                } else {
                    // 1002：保存失败
                    resultCallback.onUploadResult(trackingNumber, 1002);
                }
            }
        }
    }

    /**
     * 上传回调
     */
    public interface ResultCallback {
        /**
         * 上传结果
         *
         * @param key       运单号
         * @param errorCode 结果码
         */
        void onUploadResult(String key, int errorCode);
    }

    /**
     * 上报OCR识别记录
     */
    private void reportOcrRecord(String path, RuralOcrMonitorEntity ocrMonitorEntity, Map<String,String> ext) {
        //  1. 上报埋点
        if (ext != null) {
            // Writes into the caller's map, which is then cleared after the report, so the
            // caller's ext is left empty.
            NullSafeOps.safeMapPut(ext, "biz_type", "2");
            PmmReportUtil.reportPmm(11140, new HashMap<>(), ext);
            ext.clear();
        }
        //  2. 封装 imageUrl
        List<String> pic_list = new ArrayList<>();
        pic_list.add(path);
        // The picture list holds only this upload's path, and type 102 is set on the entity before
        // it is sent.
        ocrMonitorEntity.setPic_list(pic_list);
        ocrMonitorEntity.setType(102);
        // Focus parameters are attached only when the app is not running on a PDA.
        if (!AppInfo.isPda()) {
            ocrMonitorEntity.ocr_ext_info = ScanUtils.buildFocusParams();
        }
        PLog.i("ReportImageUtils", "uploadInfo json, " + JsonUtil.toJson(ocrMonitorEntity));
        //  3. 调用上报接口
        RequestUtil.postRaw("/logistics/codelivery/ocr/record/save", null, JsonUtil.toJson(ocrMonitorEntity), new JsonCallback<RuralMonitorResultEntity>() {
            @Override
            public void onSuccess(int status, RuralMonitorResultEntity response) {
                handleMonitorResult(status, response);
            }

            public void handleMonitorResult(int status, RuralMonitorResultEntity response) {
                super.onSuccess(status, response);
                // Success is logged only when both the response and its inner result report
                // success.
                if (response != null && response.success && response.result != null && response.result.result) {
                    PLog.i("ReportImageUtils", "monitor success");
                } else {
                    PLog.e("ReportImageUtils", "monitor failed");
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // A failed OCR save does nothing beyond the base callback.
                super.onFailure(errorCode, errorMsg);
            }
        });
    }
}
