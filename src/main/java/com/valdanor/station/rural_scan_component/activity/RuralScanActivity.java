/*
 * Reads a code and passes it on, either from live camera OCR or from a picture picked in the
 * album. The preview reports OCR results to getResult, which takes the first non-empty waybill
 * code and stops further OCR. Depending on the scene extra, it then opens the search page, returns
 * the code to the caller, or shows an unsupported toast, and finishes. An album pick comes back
 * through onActivityResult and is decoded by decodeQrFromBitmap, which sets a similar result, and
 * OCR is then resumed.
 */
package com.valdanor.station.rural_scan_component.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.pxing.reader.MultiFormatReader;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.toast.ToastUtil;

import java.io.IOException;

public class RuralScanActivity extends BaseStationActivity implements
    OcrListener {
    private static final String TAG = "RuralScanActivity";

    private CameraPreView cameraPreview;

    private View backButton;
    private ImageView albumButton;
    private ImageView lightButton;
    private boolean flashOn;
    private boolean scanEnabled;

    /**
     * 使用场景：1-跳转搜索页，2-返回识别结果给调用方
     */
    private int scene;

    public RuralScanActivity() {
        flashOn = false;
        scanEnabled = true;
    }

    @Override
    public void initViews() {
        lightButton = findViewById(R.id.iv_light);
        cameraPreview = findViewById(R.id.scan_view);
        albumButton = findViewById(R.id.iv_album);
        backButton = findViewById(R.id.iv_back);
    }

    @Override
    public void beforeContentLoad() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        cameraPreview.setGetOcrResultListener(this);
        lightButton.setOnClickListener(view -> toggleFlash(view));
        albumButton = findViewById(R.id.iv_album);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PLog.i(TAG, "mOpenAlbum click");
                // Opening the album leaves this screen, and the picked image comes back through
                // onActivityResult.
                PhotoUtils.openAlbum(RuralScanActivity.this);
            }
        });
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // A missing extra gives -1, which getResult handles as the unsupported branch.
        scene = intent.getIntExtra("scene", -1);
    }

    /**
     * 布局Id
     */
    @Override
    public int getLayoutId() {
        return R.layout.rural_activity_scan;
    }

    /**
     * ocr结果处理
     */
    @Override
    public void getResult(ScanResult2 scanResult2) {
        // The stopping flag makes this a one-shot handler: once a code has been taken, later
        // callbacks return here.
        if (cameraPreview == null || cameraPreview.getOcrStopping()) {
            return;
        }

        // Results with no OCR data or an empty code leave scanning on for the next read.
        if (scanResult2.ocrResult == null) {
            return;
        }

        String code = scanResult2.ocrResult.waybillCode;
        if (TextUtils.isEmpty(code)) {
            Logger.e(TAG, "扫码结果为空.");
            return;
        }
        // Set before dispatching, so reads still arriving from the preview are ignored while the
        // activity finishes.
        cameraPreview.setOcrStopping(true);

        // 在预览上展示识别到的画面
        if (code != null && !code.isEmpty()) {
            // Posted to the UI thread because it updates the preview view.
            this.runOnUiThread(() -> showRecognizedFrame(scanResult2));
        }
        if (1 == scene) {
            Bundle bundle = new Bundle();
            bundle.putString("scene", "search");
            // The search page receives search_type 2 and the code as search_key, with
            // FLAG_ACTIVITY_CLEAR_TOP added.
            bundle.putInt("search_type", 2);
            bundle.putString("search_key", code);    //给出关键字参数
            Router.build("rural_search_page").with(bundle).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .go(this);
        } else if (2 == scene) {
            Intent intent = new Intent();
            intent.putExtra("search_key", code);
            // The caller gets result code 1111 with only search_key. Every branch then finishes,
            // including scene 1 after routing.
            setResult(1111, intent);
        } else {
            ToastUtil.showTextCentered("暂不支持");
        }
        finish();
    }

    private void showRecognizedFrame(ScanResult2 scanResult2) {
        cameraPreview.showResult(false, scanResult2.bitmap);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code 10003 is handled; anything else goes straight
        // to resuming OCR.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10003:
                    Uri uri = data.getData();
                    try {
                        // The picked image is loaded, shown on the album button and decoded. An
                        // IOException is logged, and no result is set.
                        Bitmap albumPicBitmap = MediaStore.Images.Media.getBitmap(
                            this.getContentResolver(), uri);
                        albumButton.setImageBitmap(albumPicBitmap);
                        decodeQrFromBitmap(albumPicBitmap);
                        PLog.i(TAG, "albumPicBitmap:" + albumPicBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        PLog.i(TAG, "albumPicBitmap exception");
                        PLog.e(TAG, e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs after every activity result, so live OCR restarts even when the pick was cancelled
        // or failed.
        cameraPreview.setOcrStopping(false);
    }

    private void toggleFlash(View view) {
        // Same torch toggle as the photo screen: flips the flag, swaps the icon and applies it to
        // the preview.
        if (flashOn) {
            flashOn = false;
            lightButton.setImageResource(R.drawable.light_close);
        } else {
            flashOn = true;
            lightButton.setImageResource(R.drawable.light_open);
        }
        cameraPreview.setTorch(flashOn);
    }

    private void decodeQrFromBitmap(Bitmap bitmap) {
        com.valdanor.pinduoduo.qrcode.api.ScanResult2 result = null;
        // Any Throwable from decoding is caught and logged, leaving result null so no activity
        // result is set.
        try {
            MultiFormatReader multiFormatReader;
            // The reader is limited to the single format value 11, and the read is timed for the
            // log.
            int[] QRCodeFormats = new int[]{11};
            multiFormatReader = new MultiFormatReader();
            long start = System.currentTimeMillis();
            result = multiFormatReader.read(bitmap, QRCodeFormats);
            long end = System.currentTimeMillis();
            PLog.i(TAG, "cost time," + (end - start));
        } catch (Throwable e) {
            PLog.e(TAG, NullSafeOps.safeThrowableMessage(e));
        }
        if (result != null) {
            // A non-empty decoded content is returned with result code 1111, search_key and
            // search_type 2. The activity is not finished here, so the caller receives it only
            // when this screen closes.
            if (result != null && !TextUtils.isEmpty(result.getContent())) {
                Intent intent = new Intent();
                intent.putExtra("search_key", result.getContent());
                intent.putExtra("search_type", 2);
                setResult(1111, intent);
                PLog.i(TAG, "result text:" + result.getContent());
            }
        }
        PLog.i(TAG, "result:" + result);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
