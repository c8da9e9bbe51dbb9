/*
 * Runs a scan page that returns a code read through the OcrListener callback to the activity that
 * opened it. initViews first reads previewMode and title from the Intent, then sets the title and
 * hides the flash and right-hand controls. Results arrive in getResult, which accepts a non-empty
 * code only when previewMode is 3. That code is passed to the UI thread, which returns it as
 * light_sn with RESULT_OK and finishes.
 */
package com.valdanor.station.scan_component.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;

public class PdaScanActivity extends BaseStationActivity implements OcrListener {

    private TextView titleView;

    private TextView resultText;

    /**
     * Read from the previewMode extra and 0 when it is absent; only 3 changes behaviour in this
     * class.
     */
    private int previewMode;
    private String title;

    @Override
    public void initViews() {
        if (EfixPatchProxy.proxy(this, 2209).handled) return;
        // Must run first, because the title and the tip text below both depend on the extras it
        // reads.
        readIntentExtras();
        titleView = findViewById(R.id.tv_title);
        titleView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(title)) {
            NullSafeOps.safeSetText(titleView, title);
        }

        NullSafeOps.safeSetVisibility(findViewById(R.id.image_scanner_flash), View.GONE);
        NullSafeOps.safeSetVisibility(findViewById(R.id.pdd_right_layout), View.GONE);
        resultText = findViewById(R.id.text_facade_tip);
        if (previewMode == 3) {
            // Appends to the tip text the layout already shows rather than replacing it.
            NullSafeOps.safeSetText(resultText, resultText.getText() + "灯条码");
        }
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.proxy(this, 2229).handled) return;
        findViewById(R.id.bar_back).setOnClickListener(view -> onBackClick(view));
    }

    @Override
    public int getLayoutId() {
        return R.layout.pda_pic_scan;
    }

    @Override
    public void onStart() {
        if (EfixPatchProxy.proxy(this, 2212).handled) return;
        super.onStart();
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.proxy(this, 2213).handled) return;
        super.onResume();
    }


    @Override
    public void onPause() {
        if (EfixPatchProxy.proxy(this, 2227).handled) return;
        super.onPause();
    }

    @Override
    public void getResult(ScanResult2 scanResult) {
        // Any other previewMode, or an empty code, is ignored, and the page stays open.
        if (EfixPatchProxy.proxy(scanResult, this, 2253).handled) return;
        if (scanResult == null) return;
        if (previewMode == 3) {
            PLog.i("PdaScanActivity", "getResult: " + scanResult.codeString);
            if (!TextUtils.isEmpty(scanResult.codeString)) {
                // runOnUiThread moves setResult and finish onto the UI thread whichever thread
                // delivered the result.
                runOnUiThread(() -> finishWithOcrResult(scanResult));
            }
        }
    }

    private void finishWithOcrResult(ScanResult2 scanResult) {
        if (EfixPatchProxy.proxy(scanResult, this, 2255).handled) return;
        Intent intent = new Intent();
        intent.putExtra("light_sn", scanResult.codeString);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return false;
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.proxy(this, 2254).handled) return;
        super.onDestroy();
    }


    private void readIntentExtras() {
        if (EfixPatchProxy.proxy(this, 2251).handled) return;
        Intent intent = getIntent();
        if (intent != null) {
            // Without an Intent, previewMode stays 0 and title stays null, so the layout's own
            // title text is kept.
            previewMode = intent.getIntExtra("previewMode", 0);
            title = intent.getStringExtra("title");
        }
    }

    private void onBackClick(View view) {
        if (EfixPatchProxy.proxy(view, this, 2256).handled) return;
        onBackPressed();
    }
}
