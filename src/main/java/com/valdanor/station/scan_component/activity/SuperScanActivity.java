package com.valdanor.station.scan_component.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.activity.stats.ScanReportData;
import com.valdanor.station.scan_component.activity.stats.ScanReportUploader;
import com.valdanor.station.scan_component.entity.ScanSceneEntity;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The scan page of the home screens, the parcels list's search box and lego pages (route
 * super_scan_page). A caller waiting for the code (scene "waybill_code", or from_lego) gets it
 * back under "result" and "waybillCode". Otherwise the backend tells what the code is (its scene):
 * the page opens the scheme the scene names, or, for a code no scene handles, the caller's
 * target_url with the code as search_key. Each visit is reported as one scan session.
 */
public class SuperScanActivity extends ScanActivity {
    private static final String TAG = "SuperScanActivity";

    private final ScanReportData reportData = new ScanReportData();
    private CameraPreView cameraView;

    @Override
    public void initViews() {
        super.initViews();
        cameraView = findViewById(R.id.camera_view);
        reportData.startTime = SystemClock.elapsedRealtime();
        reportData.scene = getIntent().getStringExtra("scene");
        reportData.fromScene = getIntent().getBooleanExtra("from_lego", false) ? "lego" : targetUrl;
    }

    @Override
    public void getResult(ScanResult2 scanResult) {
        if (cameraView == null || cameraView.getOcrStopping() || scanResult == null || scanResult.ocrResult == null) {
            return;
        }
        String code = scanResult.ocrResult.waybillCode;
        // A frame without a code leaves the camera reading.
        if (TextUtils.isEmpty(code)) {
            reportData.scanNoResultCount++;
            return;
        }
        cameraView.setOcrStopping(true);
        reportData.ocrContent = code;
        runOnUiThread(() -> handleCode(code));
    }

    private boolean returnsCode() {
        return getIntent().getBooleanExtra("from_lego", false) || "waybill_code".equals(reportData.scene);
    }

    private void handleCode(String code) {
        if (returnsCode()) {
            Intent data = new Intent();
            data.putExtra("result", code);
            data.putExtra("waybillCode", code);
            setResult(RESULT_OK, data);
            reportData.successCount++;
            reportData.quitReason = "result";
            finish();
            return;
        }
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "ocr_content", code);
        NullSafeOps.safeMapPut(params, "scene", reportData.scene);
        RequestUtil.postForm("/api/orion/op/scan/scene/recognize", null, params, new JsonCallback<ScanSceneEntity>() {
            @Override
            public void onSuccess(int httpCode, ScanSceneEntity entity) {
                onScene(code, entity == null ? null : entity.result);
            }

            @Override
            public void onFailure(int httpCode, String errorMsg) {
                reportData.failCount++;
                reportData.errorCode = String.valueOf(httpCode);
                ToastUtil.showTextCentered(errorMsg);
                cameraView.setOcrStopping(false);
            }
        });
    }

    private void onScene(String code, ScanSceneEntity.Result scene) {
        String scheme = scene != null && scene.handleResult != null ? scene.handleResult.scheme : null;
        PLog.i(TAG, "scene of " + code + ": " + (scene == null ? null : scene.scene) + ", scheme " + scheme);
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(scheme)) {
            if (scene.handleResult.extInfo != null) {
                for (Map.Entry<String, String> e : scene.handleResult.extInfo.entrySet()) {
                    bundle.putString(e.getKey(), e.getValue());
                }
            }
            reportData.scheme = scheme;
        } else if (!TextUtils.isEmpty(targetUrl)) {
            // The caller's own extras (scene, search_type, station_code) go on with the code.
            bundle.putAll(getIntent().getExtras());
            bundle.remove("target_url");
            if (TextUtils.isEmpty(reportData.scene)) {
                bundle.putString("scene", "scan");
            }
            bundle.putString("search_key", code);
            scheme = targetUrl;
        } else {
            ToastUtil.showTextCentered("暂不支持识别该码");
            cameraView.setOcrStopping(false);
            return;
        }
        reportData.successCount++;
        reportData.quitReason = "jump";
        Router.build(scheme).with(bundle).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).go(this);
        finish();
    }

    @Override
    public void onDestroy() {
        ScanReportUploader.report(reportData);
        super.onDestroy();
    }
}
