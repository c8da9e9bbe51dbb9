/*
 * Shared helper for scan pages that holds a Context and an optional ScanProcessReporter.
 * initScanComponent creates the reporter, and the PDA and camera methods forward events to it
 * while it exists. finishScan sends its report once and drops it, so later forwards do nothing
 * until the next init. modifySender posts a form request and shows the server's toast.
 * trackInbound and trackBatchInbound turn a single or batch scan-in response into a CustomReport
 * of tags, extras and counts, and log any exception instead of throwing it.
 */
package com.valdanor.station.rural_scan_component.common;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.station.biztools.pda.PdaManager;
import com.valdanor.station.biztools.pda.PdaManagerProvider;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.report.ReportManager;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.report.ReportTypes;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInItemResponse;
import com.valdanor.station.rural_scan_component.scanIn.entity.ScanInUploadResponse;
import com.valdanor.station.scan_component.report.ScanProcessReporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CommonComponent {
    /**
     * modifySender casts this to FragmentActivity to show its toast, so it must be one for that
     * call.
     */
    private Context context;

    /**
     * Null until initScanComponent and again after finishScan; every forwarding method checks for
     * null.
     */
    private ScanProcessReporter scanComponent;

    public CommonComponent(Context context) {
        this.context = context;
    }

    public boolean isDialogShowing(DialogFragment dialogFragment) {
        return dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing();
    }

    /**
     * Only logs whether a view was passed; nothing is released here.
     */
    public void onDestroy(RuralCameraPreView ruralCameraPreView) {
        PLog.i("CommonComponent", "onDestroyComponent: " + (ruralCameraPreView != null));
    }

    /**
     * Passes the given int to the PDA manager as the key code, with the current time; with no
     * manager nothing is recorded.
     */
    public void recordPdaScan(int windowFocusChanged) {
        PdaManager pdaManager = PdaManagerProvider.getInstance().getPdaManager();
        if (pdaManager != null) {
            pdaManager.recordKeyEvent(windowFocusChanged, System.currentTimeMillis());
        }
    }

    /**
     * Compares the key code with each code the PDA manager lists; the loop does not stop on a
     * match, so a code listed twice records two key-ups.
     */
    public void notifyPdaScanned(int keycode) {
        PdaManager pdaManager = PdaManagerProvider.getInstance().getPdaManager();
        if (pdaManager == null || pdaManager.getKeyCodes() == null) {
            return;
        }

        int[] keyCodes = pdaManager.getKeyCodes();
        for (int i = 0, len = keyCodes.length; i < len; i++) {
            if (NullSafeOps.safeIntArrayGet(keyCodes, i) == keycode) {
                // 设备键扫码方式收到扫码通知
                if (scanComponent != null) {
                    scanComponent.recordKeyUp();
                }
            }
        }
    }

    /**
     * Forwards to recordPage; like stopCamera and startCamera, it does nothing before
     * initScanComponent or after finishScan.
     */
    public void setCameraEnabled(boolean enable) {
        if (null != scanComponent) {
            scanComponent.recordPage(enable);
        }
    }

    public void stopCamera() {
        if (scanComponent != null) {
            scanComponent.recordPicUpload();
        }
    }

    public void startCamera() {
        if (scanComponent != null) {
            scanComponent.recordPicUploadSuccess();
        }
    }

    /**
     * Replaces any existing reporter, so events it gathered are dropped without being reported.
     */
    public void initScanComponent() {
        scanComponent = new ScanProcessReporter();
    }

    public void finishScan(ScanProcessReporter.ScanSource source) {
        if (scanComponent != null) {
            try {
                // A failing report is only logged, and the reporter is cleared either way, so a
                // second finishScan does nothing.
                scanComponent.report(source);
            } catch (Exception e) {
                PLog.e("CommonComponent", "reportScan error: " + NullSafeOps.safeExceptionMessage(e));
            }
            scanComponent = null;
        }
    }

    /**
     * 修改揽件关联关系
     *
     * @param siteCode 驿站站点编码
     * @param empNo    驿站维度的发货人emp_no
     */
    public void modifySender(String siteCode, String empNo) {
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "select_site_code", siteCode);
        NullSafeOps.safeMapPut(params, "select_emp_no", empNo);
        // The result is handled only in the callback: a null body or a failure is just logged, and
        // the caller gets nothing back.
        RequestUtil.postForm("/logistics/codelivery/send/modify_sender", null, params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int code, StationBaseHttpEntity r) {
                super.onSuccess(code, r);
                if (r == null) {
                    PLog.e("CommonComponent", "requestModifyDelivery null");
                } else {
                    RuralGlobalToastUtils.showToast(r, (FragmentActivity) context);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                PLog.e("CommonComponent", "requestModifyDelivery fail:" + msg);
            }
        });
    }

    /**
     * 扫入埋点
     *
     * @param scene         扫描场景
     * @param confirmFlag   二次确认标志
     * @param linkPrintData 关联打印内容
     * @param entity        单号响应结果
     */
    public void trackInbound(String scene, String confirmFlag, String linkPrintData, StationBaseHttpEntity entity) {
        // Any exception, including the one a null entity raises at entity.success, lands in the
        // catch, and no report is sent.
        try {
            CustomReport scanInbound;
            Map<String, String> tags = new HashMap<>();
            tags.put("interface_scene", ReportTypes.StationFlow.INBOUND.value);
            tags.put("inbounds_type", scene);
            tags.put("confirm_flag", confirmFlag);
            tags.put("has_link_print", String.valueOf(!TextUtils.isEmpty(linkPrintData)));
            Map<String, String> extras = new HashMap<>();
            boolean hasConfirmToast = false;
            tags.put("success", String.valueOf(entity.success));
            tags.put("error_code", String.valueOf(entity.errorCode));
            if (entity.errorMsg != null) {
                extras.put("error_domain", entity.errorMsg);
            }
            // Only single-scan responses add the image name and the print-content flag; other
            // entity types leave those keys out.
            if (entity instanceof ScanInItemResponse) {
                ScanInItemResponse scanInResp = (ScanInItemResponse) entity;
                ScanResultItemEntity result = (scanInResp).result;
                if (result != null) {
                    extras.put("image_name", result.imageId);
                    tags.put("has_print_content", String.valueOf(!TextUtils.isEmpty(result.printData)));
                }
            }
            if (entity.toast != null) {
                tags.put("toast_type", entity.toast.type);
                if (entity.toast.btn_list != null && entity.toast.btn_list.size() > 0) {
                    int eventType1 = entity.toast.btn_list.get(0).event_type;
                    tags.put("event_type_1", String.valueOf(eventType1));
                    // eventType2 stays 0 when there is only one button, so only the first button
                    // can match; for example, buttons with event types 2 and 1001 give
                    // need_confirm true, and a single button with 5 gives false.
                    int eventType2 = 0;
                    if (entity.toast.btn_list.size() > 1) {
                        eventType2 = entity.toast.btn_list.get(1).event_type;
                        tags.put("event_type_2", String.valueOf(eventType2));
                    }
                    // 前两个按钮中任一为1001事件即视为需要二次确认
                    hasConfirmToast = Arrays.asList(1001).contains(eventType1) || Arrays.asList(1001).contains(eventType2);
                }
            }
            // need_confirm is always written, as false when there is no toast or no buttons.
            tags.put("need_confirm", String.valueOf(hasConfirmToast));
            scanInbound = new CustomReport.CustomReportBuilder()
                    .setTags(tags)
                    .setExtras(extras)
                    .setReportId(92265)
                    .build();

            ReportManager.getInstance().report(scanInbound);
        } catch (Exception e) {
            PLog.e("CommonComponent", "reportInboundApi: " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * 批量扫入埋点
     *
     * @param uploadResponse 扫入批量结果
     */
    public void trackBatchInbound(ScanInUploadResponse uploadResponse) {
        // Uses the batch scene but the same report id as trackInbound; an exception is logged and
        // the report is dropped.
        try {
            CustomReport scanInbound;
            Map<String, String> tags = new HashMap<>();
            tags.put("interface_scene", ReportTypes.StationFlow.RURAL_BATCH.value);
            Map<String, String> extras = new HashMap<>();
            Map<String, Long> longFields = new HashMap<>();
            tags.put("success", String.valueOf(uploadResponse.success));
            tags.put("error_code", String.valueOf(uploadResponse.errorCode));
            if (uploadResponse.errorMsg != null) {
                extras.put("error_domain", uploadResponse.errorMsg);
            }
            // Counts go into the long fields only for non-null lists, so 3 failures and 5
            // successes give failed_count 3 and success_count 5; a null result leaves out the
            // counts, has_more and batch_id.
            if (uploadResponse.result != null) {
                if (uploadResponse.result.failList != null) {
                    longFields.put("failed_count", (long) uploadResponse.result.failList.size());
                }
                if (uploadResponse.result.sucList != null) {
                    longFields.put("success_count", (long) uploadResponse.result.sucList.size());
                }
                tags.put("has_more", String.valueOf(uploadResponse.result.hasMore));
                extras.put("batch_id", uploadResponse.result.batchId);
            }
            scanInbound = new CustomReport.CustomReportBuilder()
                    .setTags(tags)
                    .setLongFields(longFields)
                    .setExtras(extras)
                    .setReportId(92265)
                    .build();

            ReportManager.getInstance().report(scanInbound);
        } catch (Exception e) {
            PLog.e("CommonComponent", "reportBatchInboundApi: " + NullSafeOps.safeExceptionMessage(e));
        }
    }
}
