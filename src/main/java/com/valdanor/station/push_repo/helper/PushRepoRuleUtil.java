/*
 * Stateless helpers for the inbound scan page. They decide when a newly recognized waybill should
 * be auto-filled and read gray-release flags from BasicSettingManager's config. They also launch
 * the phone-number OCR page, build a report JSON, map device and mode to a scan code, and fetch
 * the pending-communication count into a badge view. All three flag readers treat a missing config
 * as off, and buildFocusReportJson reuses isOnlyMobileScanRecognize.
 */
package com.valdanor.station.push_repo.helper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorridex.station.OcrResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.router.Router;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.biztools.utils.BizUtils;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.push_repo.entity.NeedCommunicateCountEntity;
import com.valdanor.station.push_repo.service.PushRequestService;
import com.valdanor.station.scan_component.EditTextWithDelete;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class PushRepoRuleUtil {

    /**
     * 识别出的运单号与当前运单号不一致，且仍有信息未填写时返回true
     */
    public static boolean shouldAutoFillWaybill(boolean haveOmsMobileScan, OcrResult ocrResult, EditTextWithDelete etWaybillCode, EditTextWithDelete etWpName, StationKeyboardEditText etMobile, StationKeyboardEditText etLastFour, TextView tvCarrier) {
            // The outer check needs a mobile-scan session and a non-empty OCR waybill that differs
            // from a non-empty waybill already in the field. After that, any one empty field, or
            // the carrier view still showing its placeholder, is enough. Example: OCR reads A2,
            // the field holds A1 and the phone box is empty, so this returns true; with an empty
            // waybill field the outer check fails and it returns false.
            if (haveOmsMobileScan && ocrResult != null
                    && !TextUtils.equals(ocrResult.waybillCode, etWaybillCode.getCurrentText())
                    && !TextUtils.isEmpty(ocrResult.waybillCode)
                    && !TextUtils.isEmpty(etWaybillCode.getCurrentText())) {

                // 快递公司输入框为空
                if (TextUtils.isEmpty(etWpName.getCurrentText())) {
                    return true;
                }

                // 手机输入框为空
                if (TextUtils.isEmpty(etMobile.getText() != null ? etMobile.getText().toString(): "")) {
                    return true;
                }

                // 后四尾号/末三输入框为空
                if (TextUtils.isEmpty(etLastFour.getText() != null ? etLastFour.getText().toString(): "")) {
                    return true;
                }

                // 快递公司未选择
                if (TextUtils.isEmpty(tvCarrier.getText().toString()) || TextUtils.equals(tvCarrier.getText().toString(), "请选择快递公司")) {
                    return true;
                }
            }
        return false;
    }

    /**
     * 灰度配置 quickinMobileBlock 是否开启
     */
    public static boolean isQuickinMobileBlocked() {
        BasicSettingEntity.GrayConfigDTO grayConfig = BasicSettingManager.getGrayConfig();
        return grayConfig != null && grayConfig.quickinMobileBlock;
    }
    /**
     * 灰度配置 inboundChangeWpNameGray 是否开启
     */
    public static boolean isInboundChangeWpNameGray() {
        BasicSettingEntity.GrayConfigDTO grayConfig = BasicSettingManager.getGrayConfig();
        return grayConfig != null && grayConfig.inboundChangeWpNameGray;
    }

    /**
     * 灰度配置 onlyMobileScanRecognize 是否开启
     */
    public static boolean isOnlyMobileScanRecognize() {
        BasicSettingEntity.GrayConfigDTO grayConfig = BasicSettingManager.getGrayConfig();
        return grayConfig != null && grayConfig.onlyMobileScanRecognize;
    }

    /**
     * 打开拍照扫描手机号页面
     */
    public static void launchOcrPhoneScan(String waybillCode, ScanResult2 scanResult, Context mContext, boolean isManual, int scanInMode) {
        // Without a waybill there is nothing to attach the phone scan to, so the user gets a toast
        // and nothing is launched.
        if (TextUtils.isEmpty(waybillCode)) {
            ToastUtil.showToast("请先输入运单号");
            return;
        }
        //加入识别ID
        Bundle bundle = new Bundle();
        // Falls back to an empty recognition id when there is no scan result or no OCR result.
        bundle.putString("recognition_id", scanResult != null && scanResult.ocrResult != null ? BizUtils.getRecognitionId(scanResult.ocrResult.extraInfo): "");
        bundle.putBoolean("is_manual", isManual);
        bundle.putInt("scanInMode", scanInMode);
        // Request code 1200 lets the caller pick out this page's result when it returns.
        Router.build("scan_ocr_phone").with(bundle).requestCode(1200).go(mContext);
    }

    /**
     * 构造上报用的扩展信息JSON
     */
    public static String buildFocusReportJson(int batchImageCount, String pdaRomVersion) {
        HashMap<String, String> map = new HashMap<>();
        // On a PDA only the ROM version is reported, and only when it is known. Other devices
        // report the mobile-recognize image count when the gray flag is on and the count is
        // positive, and always the two focus AB flags.
        if (AppInfo.isPda()) { //PDA
            if (!TextUtils.isEmpty(pdaRomVersion)) {
                NullSafeOps.safeMapPut(map, "pda_rom_version", pdaRomVersion);
            }
        } else {
            if (isOnlyMobileScanRecognize() && batchImageCount > 0) {
                NullSafeOps.safeMapPut(map, "mobile_recognize_result", batchImageCount + "");
            }
            // Example: with both AB keys off, the value is interface_ab:false-action_ab:false.
            NullSafeOps.safeMapPut(map, "focus_ab", "interface_ab:" + AbTest.isTrue("ab_focus_interface_opt_3040", false) + "-action_ab:" + AbTest.isTrue("ab_focus_action_opt_3040", false));
        }
        return JSONFormatUtils.toJson(map);
    }


    /**
     * 获取扫描方式标识代码
     *
     * @return 11：pda且非isQuickIn，12：pda且isQuickIn，13：非pda且非isQuickIn，14：非pda且isQuickIn
     */
    public static int getScanModeCode(boolean isPda, boolean isQuickIn) {
        // Every branch assigns a value, so the initial 0 is never returned. Example: isPda true
        // and isQuickIn false gives 0x0b, which is 11.
        int code = 0;
        if (isQuickIn) {
            if (isPda) {
                code = 0x0c; //12
            } else {
                code = 0x0e; //14
            }
        } else {
            if (isPda) {
                code = 0x0b; //11
            } else {
                code = 0x0d; //13
            }
        }
        return code;
    }

    /**
     * 查询待沟通数量
     */
    public static void requestNeedCommunicatedCount(TextView tvWaiting) {
        // The callback captures tvWaiting. A failure shows the server message as a toast and
        // leaves the badge unchanged.
        PushRequestService.queryCommunicatedCount(new JsonCallback<NeedCommunicateCountEntity>(){
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtil.showToast(errorMsg);
            }

            @Override
            public void onSuccess(int status, NeedCommunicateCountEntity response) {
                super.onSuccess(status, response);
                if (response == null) {
                    return;
                }
                PLog.i(TAG, "requestNeedCommunicatedCount suc, count:" + response.count);
                if (tvWaiting == null) {
                    return;
                }
                // A zero or negative count hides the badge instead of showing 0.
                if (response.count <= 0) {
                    tvWaiting.setVisibility(View.GONE);
                } else {
                    tvWaiting.setVisibility(View.VISIBLE);
                    NullSafeOps.safeSetText(tvWaiting, String.valueOf(response.count));
                }
            }
        });
    }

    private static final String TAG = "PushRepoRuleUtil";
}
