/*
 * Camera screen that waits for OCR to read a shelf code and returns it to the caller as a search
 * key. The camera view reports each recognition to getResult, which drops empty or non-shelf
 * codes, stops recognition on the first match and finishes with that code in the result; a button
 * toggles the torch.
 */
package com.valdanor.station.rural_scan_component.inventory;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.valdanor.core.log.Logger;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.rural_scan_component.utils.ShelfCodeUtil;
import com.valdanor.station.scan_component.CameraPreView;

public class RuralInvSearchScanActivity extends BaseStationActivity implements OcrListener {

    private boolean lightOn = false;

    private ImageView lightButton;
    private CameraPreView cameraView;
    private View backButton;

    @Override
    public void initViews() {
        lightButton = findViewById(R.id.iv_scan_light_button);
        cameraView = findViewById(R.id.rl_ocr_one_scan);
        backButton = findViewById(R.id.tv_cancel);
    }

    @Override
    public void beforeContentLoad() {
        backButton.setOnClickListener(v -> {
            onBackPressed();
        });
        // 扫描结果监听
        cameraView.setGetOcrResultListener(this);
        // 灯的显示
        lightButton.setOnClickListener(this::toggleLight);
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_inv_search_scan;
    }

    @Override
    public void getResult(ScanResult2 scanResult) {
        // Once ocrStopping is set, callbacks that still arrive are ignored here, so only one code
        // is ever returned.
        if (cameraView == null || cameraView.getOcrStopping() || scanResult == null || scanResult.ocrResult == null) {
            return;
        }

        String waybillCode = scanResult.ocrResult.waybillCode;
        if (TextUtils.isEmpty(waybillCode)) {
            Logger.e("RuralInvSearchScanActivity", "扫码结果为空.");
            return;
        }

        if(!ShelfCodeUtil.isShelfCode(waybillCode)) {
            return;
        }

        // Set before posting the finish so recognitions arriving while the activity closes fall
        // into the early return above.
        cameraView.setOcrStopping(true);
        runOnUiThread(() -> finishWithSearchKey(waybillCode));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void finishWithSearchKey(String key) {
        Intent intent= new Intent();
        intent.putExtra("search_key", key);
        // The caller gets result code 1111 with the scanned text under "search_key".
        setResult(1111, intent);
        finish();
    }

    /**
     * lightOn and the icon flip together, then the torch follows the new state, so icon and torch
     * stay in step as long as only this method changes them.
     */
    private void toggleLight(View view) {
        if (lightOn) {
            lightOn = false;
            lightButton.setImageResource(R.drawable.light_close);
        } else {
            lightOn = true;
            lightButton.setImageResource(R.drawable.light_open);
        }
        cameraView.setTorch(lightOn);
    }
}
