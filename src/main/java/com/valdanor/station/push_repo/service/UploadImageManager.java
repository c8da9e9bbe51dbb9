/*
 * Assembles the data that accompanies an uploaded OCR image of a scanned parcel and drives that
 * upload. The build methods turn a ScanResult2, the committed waybill code and mobile, and
 * collected timing marks into monitor entities and report parameters. bindUploadCallbacks attaches
 * status and retry listeners to the CustomerState's handler, then starts the image upload. When
 * the upload completes, it posts the monitor entity through uploadOcrInfo. Retry events are queued
 * for re-upload with a JSON snapshot of the same data. The lazily created singleton keeps no
 * per-call state, so every method works only on its arguments.
 */
package com.valdanor.station.push_repo.service;

import android.text.TextUtils;

import com.melvetor.android.common.callback.ICommonCallBack;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.biztools.OcrMonitorEntity;
import com.valdanor.station.biztools.PhoneOcrMonitorEntity;
import com.valdanor.station.biztools.image.PushReUploadObserver;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.image.UploadReporter;
import com.valdanor.station.biztools.ocr.OcrCache;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.reupload.ImageReUploadManager;
import com.valdanor.station.biztools.reupload.ReUploadItem;
import com.valdanor.station.biztools.utils.BizUtils;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.push_repo.entity.CustomerState;
import com.valdanor.station.push_repo.entity.MonitorResultEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.util.PmmReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageManager {
    /**
     * Declared volatile so that the double-checked lock in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile UploadImageManager instance;

    public static UploadImageManager getInstance() {
        if (instance == null) {
            synchronized (UploadImageManager.class) {
                if (instance == null) {
                    instance = new UploadImageManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns 0 unless the entry is manual. With no usable scan bitmap, a usable cached frame
     * gives 1. With a usable scan bitmap, a usable cached frame marked checked gives 2. Example:
     * manual, scan bitmap null, cached frame usable gives 1; manual, both usable, frame not
     * checked gives 0.
     */
    private int calRetakeImageType(boolean isManual, ScanResult2 scanResult) {
        int retakeImageType = 0;
        if (isManual) {
            ImageItem2 ALGM = OcrCache.getFrame();
            if (scanResult == null || !ImageUtils.isBitmapUsable(scanResult.bitmap)) {
                if (ALGM != null && ImageUtils.isBitmapUsable(ALGM.bitmap)) {
                    retakeImageType = 1;
                }
            } else {
                if (ALGM != null && ImageUtils.isBitmapUsable(ALGM.bitmap)) {
                    if (ALGM.checked) {
                        retakeImageType = 2;
                    }
                }
            }
        }

        return retakeImageType;
    }

    private ImageItem2 resolveImage(boolean isManual, ScanResult2 scanResult) {
        // For manual entry the cached OCR frame is the fallback. A non-null scanResult always
        // replaces it with its own image, even when that image is null.
        ImageItem2 frame = isManual ? OcrCache.getFrame() : null;

        if (scanResult != null) {
            frame = scanResult.image;
        }
        return frame;
    }

    /**
     * Only the image field is filled; the other ImageInfo2 fields keep their defaults.
     */
    public CustomerState.ImageInfo2 buildRetryData(boolean isManual, ScanResult2 scanResult) {
        CustomerState.ImageInfo2 info = new CustomerState.ImageInfo2();
        info.image = resolveImage(isManual, scanResult);
        return info;
    }

    /**
     * Fields are copied only from non-null parts of scanResult. A null scanResult still yields an
     * entity with the commit values, algorithm type and retake type set.
     */
    public OcrMonitorEntity buildOcrMonitorEntity(ScanResult2 scanResult, String customerExtendInfo, String additionalInfo, List<String> phoneNumList, Map<String, String> params, boolean isManual, long lastInboundCostTime) {
        OcrMonitorEntity request = new OcrMonitorEntity();
        if (scanResult != null) {
            if (scanResult.label != null) {
                request.setPic_file(scanResult.label);
            }

            // The scan's count is stored as bright_adjust_status whether or not OCR data exists.
            // The score is stored as pic_brightness_level only when ocrResult is present.
            request.setBright_adjust_status(scanResult.count);
            if (scanResult.ocrResult != null) {
                if (!TextUtils.isEmpty(scanResult.ocrResult.logInfo)) {
                    request.setExtend_info(scanResult.ocrResult.logInfo);
                }
                if (!TextUtils.isEmpty(scanResult.ocrResult.extraInfo)) {
                    request.setAlgorithm_info(scanResult.ocrResult.extraInfo);
                    // The recognition id is derived by BizUtils from the same extraInfo string
                    // that is stored as algorithm_info.
                    request.setRecognition_id(BizUtils.getRecognitionId(scanResult.ocrResult.extraInfo));
                }
                request.setPic_brightness_level(scanResult.score);
                request.setOcr_waybill_code(scanResult.ocrResult.waybillCode);
                // ocrTexts is parsed back from JSON into a raw ArrayList for the items field.
                request.setItems(JsonUtil.fromJson(scanResult.ocrResult.ocrTexts, ArrayList.class));
            }
            // 上传每一段的耗时
            JSONObject timeMillsObject = new JSONObject();
            // Entries 0 and 1 are read without a size check. With fewer than two entries, get
            // throws, the catch logs it, and only the marks already added remain. Example:
            // timestamps [120, 340] gives button_time 120 and barcode_time 340, with no
            // save_image_time.
            if (scanResult.timestamps != null) {
                request.setDuration(scanResult.timestamps);
                try {
                    timeMillsObject.putOpt("button_time", scanResult.timestamps.get(0));
                    timeMillsObject.putOpt("barcode_time", scanResult.timestamps.get(1));
                    if (scanResult.timestamps.size() > 2) {
                        timeMillsObject.putOpt("save_image_time", scanResult.timestamps.get(2));
                    }
                } catch (Exception e) {
                    Logger.e("UploadImageManager", "duration:" + e);
                }
            }

            // subText is read as JSON carrying key-press and scan-callback times. optLong returns
            // 0 for a missing key, so zeros are still written to both the entity and the timing
            // object.
            if (!TextUtils.isEmpty(scanResult.subText)) {
                try {
                    JSONObject jsonObject = new JSONObject(scanResult.subText);
                    request.setPress_keyboard_time(jsonObject.optLong("press_keyboard_time"));
                    request.setScan_callback_time(jsonObject.optLong("scan_callback_time"));
                    timeMillsObject.putOpt("press_keyboard_time", jsonObject.optLong("press_keyboard_time"));
                    timeMillsObject.putOpt("scan_callback_time", jsonObject.optLong("scan_callback_time"));
                } catch (JSONException e) {
                    Logger.e("UploadImageManager", "parse extraInfo", e);
                }
            }

            if(scanResult.timings != null) {
                Object sourceObject = SafeCalls.get(scanResult.timings, "scene");
                if (sourceObject != null) {
                    // The scene value must be stored as a Long, because another boxed type would
                    // throw a ClassCastException here, outside the try below.
                    request.inbound_entry = (int) UnboxGuard.longValue((Long)sourceObject);
                }

                // Every timing mark except complete_inbound_time is added only when present. The
                // Long casts sit inside the try, so a value of the wrong type skips the remaining
                // marks, while everything gathered so far is still attached below.
                try {
                    Long timeT2 = (Long)SafeCalls.get(scanResult.timings, "send_ocr_time");
                    if(timeT2 != null) {
                        // Marks read from timings are stored as strings, by string concatenation.
                        timeMillsObject.putOpt("send_ocr_time", timeT2 + "");
                    }
                    Long timeT1 = (Long)SafeCalls.get(scanResult.timings, "t_end_ocr");
                    if(timeT1 != null) {
                        timeMillsObject.putOpt("algorithm_return_time", timeT1 + "");
                    }
                    Long timeT3 = (Long)SafeCalls.get(scanResult.timings, "t_start_prepare");
                    if(timeT3 != null) {
                        timeMillsObject.putOpt("send_prepare_time", timeT3 + "");
                    }
                    Long timeT4 = (Long)SafeCalls.get(scanResult.timings, "t_end_prepare");
                    if(timeT4 != null) {
                        timeMillsObject.putOpt("accept_prepare_time", timeT4 + "");
                    }
                    // A lastInboundCostTime of zero or less is left out.
                    if(lastInboundCostTime > 0) {
                        timeMillsObject.putOpt("last_Inbound_cost_time", lastInboundCostTime + "");
                    }
                    Long timeStartWorkTask = (Long)SafeCalls.get(scanResult.timings, "start_recognition_time");
                    if (timeStartWorkTask != null) {
                        timeMillsObject.putOpt("start_recognition_time", timeStartWorkTask + "");
                    }
                    // Stored as a numeric millisecond value taken when the entity is built, unlike
                    // the string-valued marks from timings.
                    timeMillsObject.putOpt("complete_inbound_time", System.currentTimeMillis());
                    Long tCloseFloatPrepare = (Long)SafeCalls.get(scanResult.timings, "t_close_floating_prepare");
                    if(tCloseFloatPrepare != null) {
                        timeMillsObject.putOpt("close_floating_layer_time", tCloseFloatPrepare + "");
                    }
                    // The light scan and check marks accept any stored type and are written
                    // through String.valueOf.
                    if (SafeCalls.get(scanResult.timings, "light_scan_start") != null) {
                        timeMillsObject.putOpt("light_scan_start", String.valueOf(SafeCalls.get(scanResult.timings, "light_scan_start")));
                    }
                    if (SafeCalls.get(scanResult.timings, "light_scan_end") != null) {
                        timeMillsObject.putOpt("light_scan_end", String.valueOf(SafeCalls.get(scanResult.timings, "light_scan_end")));
                    }
                    if (SafeCalls.get(scanResult.timings, "light_check_start") != null) {
                        timeMillsObject.putOpt("light_check_start", String.valueOf(SafeCalls.get(scanResult.timings, "light_check_start")));
                    }
                    if (SafeCalls.get(scanResult.timings, "light_check_end") != null) {
                        timeMillsObject.putOpt("light_check_end", String.valueOf(SafeCalls.get(scanResult.timings, "light_check_end")));
                    }
                } catch (Exception e) {
                    Logger.i("UploadImageManager", e);
                }

                request.ocr_time_info = timeMillsObject.toString();
                Logger.i("UploadImageManager", "ocr_time_info: " + request.ocr_time_info);
            }
            // The OCR result is logged as JSON even when the timing branches above were skipped.
            Logger.i("UploadImageManager", "uploadScanInImage, " + JsonUtil.toJson(scanResult.ocrResult));
        }

        if (!TextUtils.isEmpty(customerExtendInfo)) {
            request.setCustomer_extend_info(customerExtendInfo);
        }

        if (!TextUtils.isEmpty(additionalInfo)) {
            request.setAdditional_info(additionalInfo);
        }

        // Copied, so later changes to the caller's list do not change the entity.
        if (phoneNumList != null) {
            request.setOcr_mobile_list(new ArrayList<>(phoneNumList));
        }
        // The committed values come from the params map, as built by buildMonitorParams, under
        // waybill_code and mobile.
        request.setCommit_waybill_code((String) SafeCalls.get(params, "waybill_code"));
        request.setCommit_mobile((String) SafeCalls.get(params, "mobile"));
        // The algorithm type depends only on whether the device is a PDA.
        if (AppInfo.isPda()) {
            request.setAlgorithm_type("pda_old_ocr");
        } else {
            request.setAlgorithm_type("phone_new_ocr");
        }
        // The retake type uses the same manual flag and scanResult, and is 0 whenever isManual is
        // false.
        request.setRetake_image_type(calRetakeImageType(isManual, scanResult));
        return request;
    }

    /**
     * Builds the phone-number variant of the monitor entity. It has the same OCR text fields as
     * buildOcrMonitorEntity but no label, brightness or timing object, and its type is always 6.
     */
    public PhoneOcrMonitorEntity buildPhoneOcrMonitorEntity(ScanResult2 scanResult, String customer_extend_info, String additional_info, List<String> phoneNumList, Map<String, String> params) {
        PhoneOcrMonitorEntity request = new PhoneOcrMonitorEntity();
        if (scanResult != null) {
            if (scanResult.ocrResult != null) {
                if (!TextUtils.isEmpty(scanResult.ocrResult.logInfo)) {
                    request.extend_info = scanResult.ocrResult.logInfo;
                }
                if (!TextUtils.isEmpty(scanResult.ocrResult.extraInfo)) {
                    request.algorithm_info = scanResult.ocrResult.extraInfo;
                    request.recognition_id = BizUtils.getRecognitionId(scanResult.ocrResult.extraInfo);
                }
                request.ocr_waybill_code = scanResult.ocrResult.waybillCode;
                request.items = JsonUtil.fromJson(scanResult.ocrResult.ocrTexts, ArrayList.class);
            }
            if (scanResult.timestamps != null) {
                // The raw timestamps go in as the duration, without the per-stage breakdown built
                // for the main entity.
                request.duration = scanResult.timestamps;
            }
            Logger.i("UploadImageManager", "createPhoneOcrMonitorEntity, " + JsonUtil.toJson(scanResult.ocrResult));
        }

        if (!TextUtils.isEmpty(customer_extend_info)) {
            request.customer_extend_info = customer_extend_info;
        }

        if (!TextUtils.isEmpty(additional_info)) {
            request.additional_info = additional_info;
        }

        if (phoneNumList != null) {
            request.ocr_mobile_list = new ArrayList<>(phoneNumList);
        }
        request.commit_waybill_code = (String) SafeCalls.get(params, "waybill_code");
        request.commit_mobile = (String) SafeCalls.get(params, "mobile");
        request.type = 6;
        return request;
    }

    /**
     * The waybill code and mobile always go in; the scan fields go in only when present.
     * brightness_adjust is the main scan's count as a string, and the phone scan contributes only
     * its log info, as phone_log_info.
     */
    public Map<String, String> buildMonitorParams(ScanResult2 scanResult, ScanResult2 scanResultPhone, String code, String phone) {
        Map<String, String> info = new HashMap<>();
        SafeCalls.put(info, "waybill_code", code);
        SafeCalls.put(info, "mobile", phone);

        if (scanResult != null) {
            SafeCalls.put(info, "brightness_adjust", scanResult.count + "");
            if (scanResult.ocrResult != null && !TextUtils.isEmpty(scanResult.ocrResult.logInfo)) {
                SafeCalls.put(info, "log_info", scanResult.ocrResult.logInfo);
            }
            // On PDA devices, show_multi_layer_pda holds the scan's valid flag as the string true
            // or false. Other devices omit the key.
            if (AppInfo.isPda()) {
                String key = "show_multi_layer_pda";
                if (scanResult.valid) {
                    SafeCalls.put(info, key, "true");
                } else {
                    SafeCalls.put(info, key, "false");
                }
            }
        }

        if (scanResultPhone != null && scanResultPhone.ocrResult != null && !TextUtils.isEmpty(scanResultPhone.ocrResult.logInfo)) {
            SafeCalls.put(info, "phone_log_info", scanResultPhone.ocrResult.logInfo);
        }

        return info;
    }

    public interface OcrSuccessCallback {
        void onSuccess();
    }

    /**
     * Sets both listeners on customer.handler before uploadOcrImage starts the upload.
     * pushReUploadData is shared by the upload completion, which fills scanCmtMap, and the retry
     * listener, which fills the rest and serializes it. customer.monitor, customer.extra and
     * customer.tags must be set before this is called.
     */
    public void bindUploadCallbacks(CustomerState customer, OcrSuccessCallback callback) {
        customer.handler.setStatusCallback(new ResultCallback() {
            @Override
            public void accept(Object o) {
                handleUploadResult((Integer) o);
            }

            public void handleUploadResult(Integer result) {
                if (customer == null) {
                    return;
                }
                //这里进行埋点上报
                String actionType = "1";
                // The action type is 3 for primary, otherwise 5 for temporary, otherwise 1;
                // primary wins when both flags are set.
                if (customer.primary) {
                    actionType = "3";
                } else if (customer.temporary) {
                    actionType = "5";
                }

                // For uploads that are not special, the status code maps to a result value: 1001
                // to 3, 1003 to 4, 1002 to 5, 1005 to 6, and anything else to 1. Special uploads
                // always report 2. Example: status 1004 reports 1 and also calls
                // callback.onSuccess.
                if (!customer.special) {

                    String resultValue = "1";
                    if (UnboxGuard.intValue(result) == 1001) {
                        resultValue = "3";
                    } else if (UnboxGuard.intValue(result) == 1003) {
                        resultValue = "4";
                    } else if (UnboxGuard.intValue(result) == 1002) {
                        resultValue = "5";
                    } else if (UnboxGuard.intValue(result) == 1005) {
                        resultValue = "6";
                    } else {
                        if (UnboxGuard.intValue(result) == 1004) {
                            callback.onSuccess();
                        }
                    }

                    // The waybill code for the report is read from customer.monitor, not from the
                    // tags.
                    UploadReporter.reportUploadResult(resultValue, customer.monitor.getCommit_waybill_code(), actionType, "");
                } else {
                    UploadReporter.reportUploadResult("2", customer.monitor.getCommit_waybill_code(), actionType, "");
                }
            }
        });

        PushReUploadObserver.PushReUploadData pushReUploadData = new PushReUploadObserver.PushReUploadData();
        customer.handler.setRetryTaskCallback(new ResultCallback() {
            @Override
            public void accept(Object o) {
                handleRetryData((JSONObject) o);
            }

            public void handleRetryData(JSONObject object) {
                if (object == null) {
                    PLog.i("UploadImageManager", "setUploadRetryListener object is null");
                    return;
                }

                // captureMode mirrors the primary flag, and manual mirrors the special flag.
                pushReUploadData.captureMode = customer.primary;

                //抽取数据上传重传
                pushReUploadData.ocrPath = object.optString("ocr_path");
                pushReUploadData.capturePath = object.optString("capture_path");
                pushReUploadData.name = object.optString("name");
                pushReUploadData.code = customer.monitor.getCommit_waybill_code();
                pushReUploadData.manual = customer.special;
                pushReUploadData.ocrMonitorEntity = customer.monitor;
                // The whole snapshot is serialized into the re-upload item's content. It includes
                // the monitor entity and whatever scanCmtMap the upload completion has already
                // set.
                String content = JSONFormatUtils.toJson(pushReUploadData);
                PLog.i("UploadImageManager", "setUploadRetryListener object:" + content);

                // The item is queued under the current session user's uid.
                ReUploadItem item = new ReUploadItem(AppSession.getInstance().getUserInfo().getUid(), 2, content);

                ImageReUploadManager.getInstance().addImage(item);
            }
        });

        customer.handler.uploadOcrImage(customer.extra.image, new ICommonCallBack() {
            public void onCommitResult(int resultCode, String error) {
                // On result code 0, the second argument is taken as the uploaded image id and
                // paired with the pic file name in tags. On any other code, that same argument
                // still becomes the pic list entry, and the OCR info is still sent.
                if (resultCode == 0) {
                    PLog.i("UploadImageManager", "image cmt: fileName=%s,path:%s", customer.monitor.getPic_file(), error);
                    // The stored value has the form of the returned id, then the literal -zbx-,
                    // then the pic file name.
                    SafeCalls.put(customer.tags, "ocr_image", error + "-zbx-" + customer.monitor.getPic_file());
                }
                // Copied before uploadOcrInfo clears customer.tags, so the re-upload snapshot
                // keeps the tags.
                pushReUploadData.scanCmtMap = new HashMap<>(customer.tags);
                //在这里开始上传OCR 相关信息
                List<String> publicIds = new ArrayList<>();
                publicIds.add(error);
                customer.monitor.setPic_list(publicIds);
                // The type is set to 0 just before serializing, so the posted JSON carries type 0.
                customer.monitor.setType(0);
                uploadOcrInfo(JsonUtil.toJson(customer.monitor), customer.tags);
            }

            @Override
            public void invoke(int i, Object o) {
                onCommitResult(i, (String) o);
            }
        }, customer.primary, customer.monitor.getCommit_waybill_code());
    }


    /**
     * Reports extReportMap once under report id 11140, tagged biz_type 1, and then clears it, so
     * the caller's map is empty afterwards. The JSON string is posted unchanged as the body of the
     * OCR save request.
     */
    public void uploadOcrInfo(String json, final Map<String, String> extReportMap) {
        Logger.i("UploadImageManager", "uploadInfo json, " + json);
        if (extReportMap != null) {
            SafeCalls.put(extReportMap, "biz_type", "1");
            PmmReportUtil.reportPmm(11140, new HashMap<>(), extReportMap);
            extReportMap.clear();
        }
        RequestUtil.postRaw("/api/orion/rigel/ocr/save", null, json, new JsonCallback<MonitorResultEntity>() {

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(int httpCode, MonitorResultEntity response) {
                handleResult(httpCode, response);
            }

            public void handleResult(int httpCode, MonitorResultEntity result) {
                super.onSuccess(httpCode, result);
                // Success requires both the envelope's success flag and result.save_result.
                // Anything else, including a null body, is logged as a failure and nothing else
                // happens.
                if (result != null && result.success && result.result != null && result.result.save_result) {
                    PLog.i("UploadImageManager", "monitor success");
                } else {
                    PLog.e("UploadImageManager", "monitor failed");
                }
            }
        });
    }


    public void retryUpload(CustomerState customer, String json, ImageItem2 image) {
        // With null tags the code is an empty string. Otherwise it is whatever string is stored
        // under waybill_code, possibly null.
        String code = customer.tags != null ? (String) SafeCalls.get(customer.tags, "waybill_code") : "";
        customer.handler.uploadCaptureImage(json, image, code);
    }
}
