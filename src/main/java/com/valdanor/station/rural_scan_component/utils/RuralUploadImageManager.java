/*
 * Builds and sends the monitoring record for a rural OCR scan. The caller first calls buildParams
 * to collect the submitted waybill code and mobile, then buildMonitorEntity to copy OCR output,
 * timings and those submitted values into a RuralOcrMonitorEntity. Both go into a
 * RuralScanResultEntity, which uploadScanImage sends: it uploads the image through the entity's
 * helper, adds the returned path to the record and hands it to uploadInfo. uploadInfo reports the
 * params map, clears it, and posts the record JSON to the OCR record endpoint.
 */
package com.valdanor.station.rural_scan_component.utils;

import android.text.TextUtils;

import com.melvetor.android.common.callback.ICommonCallBack;
import com.melvetor.android.common.useragent.DeviceInfoStore;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.image.UploadReporter;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.BizUtils;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.push_repo.service.UploadImageManager;
import com.valdanor.station.rural_scan_component.entity.RuralMonitorResultEntity;
import com.valdanor.station.rural_scan_component.entity.RuralOcrMonitorEntity;
import com.valdanor.station.rural_scan_component.entity.RuralScanResultEntity;
import com.valdanor.station.util.PmmReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RuralUploadImageManager {
    /**
     * Marked volatile so that the double-checked lock in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile RuralUploadImageManager instance;

    /**
     * Lazy singleton. The outer null check skips locking once the instance exists; the inner check
     * stops two threads that both passed the outer check from creating two instances.
     */
    public static RuralUploadImageManager getInstance() {
        if (instance == null) {
            synchronized (RuralUploadImageManager.class) {
                if (instance == null) {
                    instance = new RuralUploadImageManager();
                }
            }
        }
        return instance;
    }


    /**
     * 封装扫描上传数据
     */
    public RuralScanResultEntity.ScanImageData wrapImage(ImageItem2 imageItem) {
        RuralScanResultEntity.ScanImageData scanImageData = new RuralScanResultEntity.ScanImageData();
        scanImageData.data = imageItem;
        return scanImageData;
    }


    /**
     * Collects timing values from the scan into a new map. That map is attached to the record,
     * together with extraInfo, only when the scan timings hold both prepare keys; otherwise the
     * collected values are dropped.
     */
    private void fillTimeInfo(ScanResult2 scanResult, RuralOcrMonitorEntity ocrMonitorEntity,Map<String, Long> extraInfo) {
        Map<String, Long> ocrTimeInfo = new HashMap<>();
        if (scanResult.timestamps != null)  {
            try {
                // Reads timestamps by position 0 to 2. A shorter list throws inside this try, is
                // logged, and keeps whatever entries were already put.
                ocrMonitorEntity.setDuration(scanResult.timestamps);
                ocrTimeInfo.put("button_time",scanResult.timestamps.get(0));
                ocrTimeInfo.put("barcode_time",scanResult.timestamps.get(1));
                ocrTimeInfo.put("save_image_time",scanResult.timestamps.get(2));
            } catch (Exception e) {
                Logger.e("RuralUploadImageManager",e);
            }
        }
        if (!TextUtils.isEmpty(scanResult.subText)) {
            try {
                // subText is parsed as JSON. A missing key gives 0 through optLong, and text that
                // is not JSON is only logged.
                JSONObject jsonObject = new JSONObject(scanResult.subText);
                ocrMonitorEntity.setPress_keyboard_time(jsonObject.optLong("press_keyboard_time"));
                ocrMonitorEntity.setScan_callback_time(jsonObject.optLong("scan_callback_time"));
                ocrTimeInfo.put("press_keyboard_time",jsonObject.optLong("press_keyboard_time"));
                ocrTimeInfo.put("scan_callback_time",jsonObject.optLong("scan_callback_time"));
            } catch (Exception e) {
                Logger.e("RuralUploadImageManager",e);
            }
        }
        if (scanResult.timings != null) {
            Long sendOcrTime = (Long) NullSafeOps.safeMapGet(scanResult.timings, "send_ocr_time");
            if (sendOcrTime != null) {
                NullSafeOps.safeMapPut(ocrTimeInfo, "send_ocr_time", sendOcrTime);
            }
            Long algorithmReturnTime = (Long) NullSafeOps.safeMapGet(scanResult.timings, "t_end_ocr");
            if (algorithmReturnTime != null) {
                NullSafeOps.safeMapPut(ocrTimeInfo, "algorithm_return_time", algorithmReturnTime);
            }
            Long sendPrepareTime = (Long) NullSafeOps.safeMapGet(scanResult.timings, "t_start_prepare");
            if (sendPrepareTime != null) {
                NullSafeOps.safeMapPut(ocrTimeInfo, "send_prepare_time", sendPrepareTime);
            }
            Long acceptPrepareTime = (Long) NullSafeOps.safeMapGet(scanResult.timings, "t_end_prepare");
            if (acceptPrepareTime != null) {
                NullSafeOps.safeMapPut(ocrTimeInfo, "accept_prepare_time", acceptPrepareTime);
            }
            // Stamped with the time this method runs, not a time taken from the scan.
            NullSafeOps.safeMapPut(ocrTimeInfo, "complete_inbound_time", System.currentTimeMillis());
            Long closeFloatingLayerTime = (Long) NullSafeOps.safeMapGet(scanResult.timings, "t_close_floating_prepare");
            if (closeFloatingLayerTime != null) {
                NullSafeOps.safeMapPut(ocrTimeInfo, "close_floating_layer_time", closeFloatingLayerTime);
            }
            // Gate for attaching ocr_time_info and extra_info. Example: timings holding
            // t_start_prepare but no t_end_prepare leave both fields unset, even though
            // button_time and the other entries were collected.
            if (scanResult.timings.containsKey("t_start_prepare") && scanResult.timings.containsKey("t_end_prepare")) {
                ocrMonitorEntity.ocr_time_info = ocrTimeInfo;
                ocrMonitorEntity.extra_info = extraInfo;
            }
        }
    }

    /**
     * 图片上传埋点
     */
    public RuralOcrMonitorEntity buildMonitorEntity(ScanResult2 scanResult, String customerExtendInfo, String extend_info, List<String> ocr_mobile_list, Map<String, String> params, String action, boolean isRecogniseMobile,Map<String, Long> extraInfo) {
        // With a null scanResult, only the action, the mobile flag, the caller-supplied extras,
        // the commit values and the algorithm type are filled in.
        RuralOcrMonitorEntity ocrMonitorEntity = new RuralOcrMonitorEntity();
        ocrMonitorEntity.setAction(action);
        ocrMonitorEntity.setRecognise_mobile(isRecogniseMobile);

        if (scanResult != null) {
            if (scanResult.label != null) {
                ocrMonitorEntity.setPic_file(scanResult.label);
            }
            ocrMonitorEntity.setBright_adjust_status(scanResult.count);
            if (scanResult.ocrResult != null) {
                if (!TextUtils.isEmpty(scanResult.ocrResult.logInfo)) {
                    ocrMonitorEntity.setExtend_info(scanResult.ocrResult.logInfo);
                }
                if (!TextUtils.isEmpty(scanResult.ocrResult.extraInfo)) {
                    // 算法的识别结果存入 algorithm_info
                    ocrMonitorEntity.setAlgorithm_info(scanResult.ocrResult.extraInfo);
                    // 取出 algorithm_info 中的 recognition_id
                    ocrMonitorEntity.setRecognition_id(BizUtils.getRecognitionId(scanResult.ocrResult.extraInfo));
                }
                ocrMonitorEntity.setPic_brightness_level(scanResult.score);
                ocrMonitorEntity.setOcr_waybill_code(scanResult.ocrResult.waybillCode);
                // ocrTexts is parsed into a plain ArrayList, so its element types come from
                // JsonUtil rather than a typed list.
                ocrMonitorEntity.setItems(JsonUtil.parseList(scanResult.ocrResult.ocrTexts, ArrayList.class));
            }
            fillTimeInfo(scanResult,ocrMonitorEntity,extraInfo);

            PLog.i("RuralUploadImageManager", "uploadScanInImage, " + JsonUtil.toJson(scanResult.ocrResult));
        }
        if (!TextUtils.isEmpty(customerExtendInfo)) {
            ocrMonitorEntity.setCustomer_extend_info(customerExtendInfo);
        }
        if (!TextUtils.isEmpty(extend_info)) {
            ocrMonitorEntity.setAdditional_info(extend_info);
        }
        if (ocr_mobile_list != null) {
            ocrMonitorEntity.setOcr_mobile_list(new ArrayList<>(ocr_mobile_list));
        }
        // Reads the keys written by buildParams, so the submitted waybill and mobile must be in
        // params before this call.
        ocrMonitorEntity.setCommit_waybill_code((String) NullSafeOps.safeMapGet(params, "waybill_code"));
        ocrMonitorEntity.setCommit_mobile((String) NullSafeOps.safeMapGet(params, "mobile"));
        if (AppInfo.isPda()) {
            ocrMonitorEntity.setAlgorithm_type("pda_old_ocr");
        } else {
            ocrMonitorEntity.setAlgorithm_type("phone_new_ocr");
        }
        return ocrMonitorEntity;
    }

    /**
     * Keys set here are read back by buildMonitorEntity and later extended by uploadScanImage and
     * uploadInfo. count is stored as its string form, for example 2 becomes "2".
     */
    public Map<String, String> buildParams(ScanResult2 scanResult, String waybillCode, String phone) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "waybill_code", waybillCode);
        NullSafeOps.safeMapPut(params, "mobile", phone);
        if (scanResult != null) {
            NullSafeOps.safeMapPut(params, "brightness_adjust", "" + scanResult.count);
            if (scanResult.ocrResult != null && !TextUtils.isEmpty(scanResult.ocrResult.logInfo)) {
                NullSafeOps.safeMapPut(params, "log_info", scanResult.ocrResult.logInfo);
            }
            // show_multi_layer_pda is added only on PDA devices and mirrors scanResult.valid as
            // "true" or "false".
            if (AppInfo.isPda()) {
                if (scanResult.valid) {
                    NullSafeOps.safeMapPut(params, "show_multi_layer_pda", "true");
                } else {
                    NullSafeOps.safeMapPut(params, "show_multi_layer_pda", "false");
                }
            }
        }
        return params;
    }

    /**
     * 上传图片任务
     */
    public void uploadScanImage(RuralScanResultEntity resultEntity, UploadImageManager.OcrSuccessCallback callback) {
        // Registers the result handler before the upload starts. When the entity is not marked
        // successful, the code becomes a report reason: 1001 gives "3", 1002 "5", 1003 "6", 1005
        // "4", and any other code keeps "1". Code 1004 also calls callback.onSuccess and then
        // reports with reason "1".
        resultEntity.helper.setResultConsumer(new ResultCallback<Integer>() {
            @Override
            public void accept(Integer result) {
                if (!resultEntity.success) {
                    String reason = "1";
                    if (UnboxGuard.unboxInteger(result) == 1001) {
                        reason = "3";
                    } else if (UnboxGuard.unboxInteger(result) == 1002) {
                        reason = "5";
                    } else if (UnboxGuard.unboxInteger(result) == 1003) {
                        reason = "6";
                    } else if (UnboxGuard.unboxInteger(result) == 1005) {
                        reason = "4";
                    } else if (UnboxGuard.unboxInteger(result) == 1004) {
                        callback.onSuccess();
                    }
                    UploadReporter.reportUploadResult(reason, resultEntity.monitorEntity.getCommit_waybill_code(), "7", "");
                }
            }
        });
        // These fields must be set before uploadImage, because its callback serialises
        // monitorEntity as it stands.
        resultEntity.monitorEntity.in_cabinet_org_code = DeviceInfoStore.loadDeviceId();
        if (!AppInfo.isPda()) {
            resultEntity.monitorEntity.ocr_ext_info = ScanUtils.buildFocusParams();
        }
        resultEntity.helper.uploadImage(resultEntity.response.data, new ICommonCallBack<String>() {
            @Override
            public void invoke(int i, String s) {
                // Only code 0 adds ocr_image. Example: path "img/1.jpg" and pic file "A1" give
                // "img/1.jpg-zbx-A1".
                if (i == 0) {
                    PLog.i("RuralUploadImageManager", "image cmt: fileName=%s,path:%s", resultEntity.monitorEntity.getPic_file(), s);
                    NullSafeOps.safeMapPut(resultEntity.params, "ocr_image", s + "-zbx-" + resultEntity.monitorEntity.getPic_file());
                }
                // Whatever the code, the returned string becomes the only pic_list entry and the
                // record is still posted.
                List<String> picList = new ArrayList<>();
                picList.add(s);
                resultEntity.monitorEntity.setPic_list(picList);
                uploadInfo(JsonUtil.toJson(resultEntity.monitorEntity), resultEntity.params);
            }

        }, resultEntity.monitorEntity.getCommit_waybill_code());

    }

    public void uploadInfo(String json, Map<String, String> params) {
        Logger.i("RuralUploadImageManager", "uploadInfo json, " + json);
        if (params != null) {
            // biz_type is added to the caller's map, which is reported and then emptied. A map
            // passed in here, such as resultEntity.params, is therefore empty afterwards. A null
            // map skips the report, and the record is still posted.
            NullSafeOps.safeMapPut(params, "biz_type", "2");
            PmmReportUtil.reportPmm(11140, new HashMap<>(), params);
            params.clear();
        }
        RequestUtil.postRaw("/logistics/codelivery/ocr/record/save", null, json, new JsonCallback<RuralMonitorResultEntity>() {

            @Override
            public void onSuccess(int code, RuralMonitorResultEntity response) {
                super.onSuccess(code, response);
                // The save counts as successful only when the response, its success flag, its
                // result and result.result are all present and true; anything else is logged as a
                // failure.
                if (response == null || !response.success || response.result == null || !response.result.result) {
                    PLog.e("RuralUploadImageManager", "monitor failed");
                } else {
                    PLog.i("RuralUploadImageManager", "monitor success");
                }
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
            }

        });
    }

    /**
     * Passes the final waybill, phone and ts to the entity's helper; nothing is uploaded here.
     */
    public void submitRecord(RuralScanResultEntity resultEntity, String waybill, String phone, long ts) {
        resultEntity.helper.prepare(waybill, phone, ts);
    }
}
