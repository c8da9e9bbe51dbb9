package com.valdanor.station.send_home.batch_sign;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.pop_repo.entity.PopItemInfoEntity;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.PopRepoEntity;
import com.valdanor.station.send_home.SendHomeData;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 批量拍照签收 (route batch_sign_home): each waybill scanned by the camera is looked up and shown on
 * the sheet with its photo, the sheet's capture button takes the surroundings photo from the next
 * frame, and submitting signs the batch with the chosen place. Settings and the scanned-waybill
 * list open from the title bar.
 */
public class SendBatchSignActivity extends BaseStationActivity implements OcrListener, BatchSignSheetLayout.BatchSignSheetListener {
    private static final String TAG = "SendBatchSignActivity";

    private BatchSignSheetLayout sheet;
    private CameraPreView cameraPreView;
    private volatile boolean capturing;

    @Override
    public int getLayoutId() {
        return R.layout.activity_send_batch_sign;
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public void initViews() {
        BatchSignStore store = BatchSignStore.getInstance();
        store.loadCurrentSignList();
        store.loadAllPackageMap();
        store.clearOutDatedBatches();

        findViewById(R.id.ll_batch_sign_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.tv_batch_sign_setting).setOnClickListener(v -> {
            if (!ClickThrottle.isThrottled()) {
                new BatchSignSettingDialog().show(getSupportFragmentManager(), "BatchSignSettingDialog");
            }
        });
        findViewById(R.id.tv_batch_sign_list).setOnClickListener(v -> {
            if (!ClickThrottle.isThrottled()) {
                Router.build("batch_sign_upload").go(this);
            }
        });
        sheet = new BatchSignSheetLayout(this, findViewById(R.id.batch_sign_sheet), this);
        sheet.refreshView();

        LinearLayout cameraContainer = findViewById(R.id.camera_container);
        if (AppInfo.isPda()) {
            cameraContainer.setVisibility(ViewGroup.GONE);
            return;
        }
        cameraPreView = (CameraPreView) LayoutInflater.from(this).inflate(R.layout.camera_preview, cameraContainer, false);
        cameraContainer.addView(cameraPreView);
        cameraPreView.setGetOcrResultListener(this);
        cameraPreView.setHasSaveBitmap(true);
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return false;
    }

    @Override
    public boolean isCapturing() {
        return capturing;
    }

    /** A scanned waybill with its photo: looked up, then shown on the sheet, which uploads the photo. */
    @Override
    public void getResult(ScanResult2 scanResult) {
        String waybillCode = scanResult == null || scanResult.ocrResult == null ? null : scanResult.ocrResult.waybillCode;
        if (TextUtils.isEmpty(waybillCode)) {
            return;
        }
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "SendBatchSign#scan", () -> onWaybillScanned(waybillCode, scanResult));
    }

    private void onWaybillScanned(String waybillCode, ScanResult2 scanResult) {
        BatchSignStore store = BatchSignStore.getInstance();
        if (store.warnIfScanned(waybillCode, this)) {
            return;
        }
        for (SendHomeData.PackageItem item : store.getSignList()) {
            if (item != null && !item.env && TextUtils.equals(item.waybillCode, waybillCode)) {
                sheet.updateWaybillImage(scanResult, waybillCode);
                return;
            }
        }
        if (store.getSafeOfflineMode()) {
            SendHomeData.PackageItem item = new SendHomeData.PackageItem();
            item.waybillCode = waybillCode;
            item.offline = true;
            sheet.showOutlinePackInfo(item, scanResult);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "waybill_code", waybillCode);
        NullSafeOps.safeMapPut(params, "extend_type", 3);
        RequestUtil.postJsonMap("/api/orion/op/package/pre/out", null, params, new JsonCallback<PopItemInfoEntity>() {
            @Override
            public void onFailure(int code, String errorMsg) {
                super.onFailure(code, errorMsg);
                ToastUtil.showInActivity(SendBatchSignActivity.this, errorMsg);
            }

            @Override
            public void onSuccess(int code, PopItemInfoEntity response) {
                super.onSuccess(code, response);
                PopRepoEntity.PopItemInfo info = response == null ? null : NullSafeOps.safeListGet(response.result, 0);
                if (isFinishing()) {
                    return;
                }
                if (info == null || !info.canOut) {
                    ToastUtil.showInActivity(SendBatchSignActivity.this, info == null ? "未找到可签收的包裹：" + waybillCode : info.markedWords);
                    return;
                }
                SendHomeData.PackageItem item = new SendHomeData.PackageItem();
                item.packageId = info.packageId;
                item.waybillCode = info.waybillCode;
                item.customerName = info.name;
                item.mobile = info.mobile;
                item.pickupCode = info.pickupCode;
                item.wpName = info.wpName;
                sheet.showPackInfo(item, scanResult);
            }
        });
    }

    /** The frame taken after the capture button: the surroundings photo. */
    @Override
    public void setFrame(ImageItem2 frame) {
        if (!capturing) {
            return;
        }
        capturing = false;
        if (cameraPreView != null) {
            cameraPreView.setBeginCapture(false);
        }
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "SendBatchSign#capture", () -> sheet.onEnvImageCaptured(frame));
    }

    @Override
    public void onCaptureRequested() {
        capturing = true;
        if (cameraPreView != null) {
            cameraPreView.setBeginCapture(true);
        }
    }

    @Override
    public void onDataRefreshed() {
        PLog.i(TAG, "sheet refreshed, " + NullSafeOps.safeListSize(BatchSignStore.getInstance().getSignList()));
    }

    @Override
    public void onSelectionChanged(boolean hasSelection) {
        setResult(RESULT_OK, new Intent());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1500 && resultCode == RESULT_OK && sheet != null) {
            sheet.loadSignerList(true);
        }
    }
}
