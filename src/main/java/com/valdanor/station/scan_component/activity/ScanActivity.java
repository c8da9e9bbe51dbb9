/*
 * Camera scanning page that reads a waybill code from OCR results and either returns it to the
 * caller or opens a target page with it. Intent extras set the title, the tips and the target URL.
 * The page registers itself as the camera view's OCR listener and toggles the torch from a
 * flashlight button. The first result carrying OCR data marks the camera view as stopping, and the
 * camera view then ignores later results. After handling a code, the page finishes.
 */
package com.valdanor.station.scan_component.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.core.log.PddLogger;
import com.valdanor.router.Router;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.R;

public class ScanActivity extends BaseStationActivity implements OcrListener {
    private TextView titleView;
    private TextView tipsView;
    private ImageView flashlightView;
    private CameraPreView cameraView;

    private String title;
    private String tips;
    // 手电筒是否打开
    private boolean flashOn = false;
    // 是运单号码模式
    private boolean waybillCodeMode = true;
    /**
     * When empty or absent, the code is returned as the activity result instead of being routed.
     */
    String targetUrl;


    @Override
    public void initViews() {
        // Extras must be read before beforeContentLoad, which uses title, tips and mode.
        readIntentExtras();
        titleView = findViewById(R.id.tv_title);
        tipsView = findViewById(R.id.tv_tips);
        flashlightView = findViewById(R.id.iv_flashlight_scan);
        cameraView = findViewById(R.id.camera_view);
    }

    @Override
    public void beforeContentLoad() {
        findViewById(R.id.ll_back).setOnClickListener(this::onBackClick);

        // An empty or missing title falls back to the default 扫码 text; the tips keep the layout's
        // own text unless an extra supplies them.
        titleView.setText(TextUtils.isEmpty(title) ? "扫码" : title);
        if (!TextUtils.isEmpty(tips))
            tipsView.setText(tips);
        cameraView.setGetOcrResultListener(this);
        // CameraPreView has no code mode of its own: its default frame path decodes the waybill
        // barcode, which is this page's only mode (no caller sends is_waybill_code_mode).
        flashlightView.setOnClickListener(this::onFlashlightClick);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // A missing key gives the intent's default: null for strings and true for the mode flag.
        if (intent != null) {
            title = intent.getStringExtra("title");
            tips = intent.getStringExtra("tips");
            waybillCodeMode = intent.getBooleanExtra("is_waybill_code_mode", true);
            targetUrl = intent.getStringExtra("target_url");
        }
    }

    private void onBackClick(View view) {
        onBackPressed();
    }


    private void onFlashlightClick(View view) {
        // Flips the state and swaps the icon, then passes the new state to the camera. For
        // example, a tap while off shows the open icon and turns the torch on.
        if (flashOn) {
            flashOn = false;
            flashlightView.setImageResource(R.drawable.icon_flashlight_close);
        } else {
            flashOn = true;
            flashlightView.setImageResource(R.drawable.icon_flashlight_open);
        }
        cameraView.setTorch(flashOn);
    }

    @Override
    public void getResult(ScanResult2 scanResult) {
        // Once stopping is set, later results return here, so at most one result is routed even if
        // more arrive.
        if (cameraView == null || cameraView.getOcrStopping() || scanResult.ocrResult == null)
            return;
        // This is set before the code check, so a result with OCR data but no code also marks the
        // view as stopping.
        cameraView.setOcrStopping(true);
        String waybillCode = scanResult.ocrResult.waybillCode;
        if (TextUtils.isEmpty(waybillCode)) {
            PddLogger.e("ScanActivity", "扫码结果为空.");
            return;
        }
        // The result image is posted to the UI thread; the routing and finish below do not wait
        // for it.
        if (waybillCode != null && !waybillCode.isEmpty())
            runOnUiThread(() -> showScanResult(scanResult));
        //没有传target直接返回数据，传了直接跳转到targeturl
        if (TextUtils.isEmpty(targetUrl)) {
            // With no target, the code goes back to the caller through setResult before the page
            // finishes.
            Intent intent = new Intent();
            intent.putExtra("result", waybillCode);
            setResult(RESULT_OK, intent);
        } else {
            // The target page gets the code as search_key, with scene set to scan.
            // FLAG_ACTIVITY_SINGLE_TOP reuses that page if it already sits on top, instead of
            // stacking a new copy.
            Bundle bundle = new Bundle();
            bundle.putString("search_key", waybillCode);
            bundle.putString("scene", "scan");
            Router.build(targetUrl).with(bundle).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).go(this);
        }
        // Both branches finish here, so the scan page leaves the back stack after one code.
        this.finish();
    }

    private void showScanResult(ScanResult2 scanResult) {
        cameraView.showResult(false, scanResult.bitmap);
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view releases the camera itself at the page's destroy (its lifecycle observer); this
        // only pauses it after the base cleanup. It assumes initViews ran so cameraView is set.
        cameraView.pauseCamera();
    }

    /**
     * Always false for this page.
     */
    public boolean isTitleBarHidden() {
        return false;
    }
}
