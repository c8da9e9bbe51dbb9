/*
 * Reads single fields out of the JSON string that an OCR result carries as extra info: waybill
 * code, recognition id, barcode error code, phone detection and waybill wrinkle flag. Each method
 * parses the string on its own. When the input is empty, is not valid JSON or lacks the key, each
 * falls back to a default (null, 0 or false), so callers never see a parse exception.
 */
package com.valdanor.station.biztools.utils;

import android.text.TextUtils;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.appinfo.AppInfo;

import org.json.JSONObject;

public class BizUtils {

    public static String getWaybillCode(String extraInfo){
        if (!TextUtils.isEmpty(extraInfo)) {
            PLog.i("ParseOcrInfo", "extraInfo, " + extraInfo);
            try {
                JSONObject jsonObject = new JSONObject(extraInfo);
                // Checking opt first keeps an absent key as null, where optString alone would turn
                // it into an empty string.
                if (jsonObject.opt("algorithm_waybill_code") != null) {
                    return jsonObject.optString("algorithm_waybill_code");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Follows the same rules as getWaybillCode, but reads recognition_id: null when the input is
     * empty, unparsable or lacks the key.
     */
    public static String getRecognitionId(String extraInfo){
        if (!TextUtils.isEmpty(extraInfo)) {
            PLog.i("ParseOcrInfo", "extraInfo, " + extraInfo);
            try {
                JSONObject jsonObject = new JSONObject(extraInfo);
                if (jsonObject.opt("recognition_id") != null) {
                    return jsonObject.optString("recognition_id");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static int getBarcodeErrorCode(String extraInfo){
        PLog.i("ParseOcrInfo", "getBarcodeErrorCode extraInfo:" + extraInfo);
        if(TextUtils.isEmpty(extraInfo)){
            return 0;
        }
        // Stays 0 unless the key is present and read, so 0 means both "no error reported" and
        // "could not read".
        int errCode = 0;
        try {
            JSONObject jsonObject = new JSONObject(extraInfo);
            if (jsonObject.opt("barcode_error_code") != null) {
                errCode = jsonObject.optInt("barcode_error_code");
            }
        } catch (Exception e) {
            Logger.e("ParseOcrInfo", "getBarcodeErrorCode", NullSafeOps.safeExceptionMessage(e));
        }
        return errCode;
    }

    public static boolean isPhoneUndetected(OcrResult ocrResult){
        // 未拍到手机号的情况
        boolean isPhoneUndetected = false;
        // Only PDA devices can report an undetected phone; on any other device the method returns
        // false without reading the result.
        if (AppInfo.isPda()) {
            if (ocrResult != null && !TextUtils.isEmpty(ocrResult.extraInfo)) {
                PLog.i("ParseOcrInfo", "extraInfo, " + ocrResult.extraInfo);
                try {
                    JSONObject jsonObject = new JSONObject(ocrResult.extraInfo);
                    if (jsonObject.opt("detect_phone") != null) {
                        // The flag is inverted, so detect_phone false yields true, while a missing
                        // key or a null result keeps the default false.
                        isPhoneUndetected = !jsonObject.optBoolean("detect_phone");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isPhoneUndetected;
    }

    /**
     * Returns 0 when the input is empty, unparsable or has no "waybill_wrinkle_flag" key; 1 marks a
     * wrinkled waybill.
     */
    public static int getWaybillWrinkleFlag(String extraInfo){
        if(TextUtils.isEmpty(extraInfo)){
            return 0;
        }
        int flag = 0;
        try {
            JSONObject jsonObject = new JSONObject(extraInfo);
            if (jsonObject.opt("waybill_wrinkle_flag") != null) {
                flag = jsonObject.optInt("waybill_wrinkle_flag");
            }
        } catch (Exception e) {
            Logger.e("ParseOcrInfo", "getWaybillWrinkleFlag", NullSafeOps.safeExceptionMessage(e));
        }
        return flag;
    }
}
