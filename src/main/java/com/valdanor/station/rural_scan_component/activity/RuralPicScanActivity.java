/*
 * Lets the user take one photo of a package, upload it and submit its sign-off for the order named
 * in the intent. initViews starts capture and wires the shutter, which ends capture and shows the
 * confirm panel. The preview then hands a frame to setFrame, which keeps it and pauses the camera.
 * Confirm uploads that frame with ImageUploader and builds the request from the returned URL. The
 * request is either submitted at once or after a signer is chosen in a dialog, and submitOrder
 * calls RuralBaseUtils.sign and closes the screen.
 */
package com.valdanor.station.rural_scan_component.activity;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.base.widget.style.LoadingStyle;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.image.Callback;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.image.ImageUploader;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.rural.foundation.Dialog.RuralPacketManagementDialog;
import com.valdanor.station.rural.foundation.MaskControl;
import com.valdanor.station.rural.foundation.Utils.RuralBaseUtils;
import com.valdanor.station.scan_component.CameraPreView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RuralPicScanActivity extends BaseStationActivity implements
    OcrListener, MaskControl {
    private CameraPreView cameraPreview;
    private TextView closeButton;
    private TextView captureLabel;
    private TextView hintView;
    private ImageView lightButton;
    private ImageView shutterButton;
    private View confirmButton;
    private View retakeButton;
    private View confirmPanel;

    // 图片上传中，防止重复提交
    private boolean submitting;

    /**
     * Latest frame from setFrame. Confirm does nothing until one has arrived, and a retake keeps
     * the old frame here until a new one replaces it.
     */
    private ImageItem2 pendingImage;
    private boolean flashOn = false;
    private String orderSn;
    /**
     * When true, a signer is chosen in a dialog before submitting; otherwise site_order_status is
     * sent directly.
     */
    private boolean showSignerList = false;
    private String siteOrderStatus;

    @Override
    public void initViews() {
        closeButton = findViewById(R.id.etClose);
        NullSafeOps.safeSetText(closeButton, "关闭");
        // Closing is skipped when the activity is already destroyed or ClickThrottle reports the
        // tap as throttled.
        closeButton.setOnClickListener(
            v -> {
                if (!isDestroyed() && !ClickThrottle.isThrottled()) {
                    finish();
                }});

        captureLabel = findViewById(R.id.tv_label);
        NullSafeOps.safeSetText(captureLabel, "拍照签收");
        hintView = findViewById(R.id.tvToast);
        hintView.setVisibility(View.GONE);
        lightButton = findViewById(R.id.ivLight);
        cameraPreview = findViewById(R.id.scan_view);
        confirmButton = findViewById(R.id.tvOk);
        retakeButton = findViewById(R.id.tvRetake);
        confirmPanel = findViewById(R.id.endCapture);
        shutterButton = findViewById(R.id.iv_pic);
        // Capture starts as soon as the views are bound, so the preview is live before the shutter
        // is pressed.
        cameraPreview.setBeginCapture(true);
        // The confirm and retake listeners are attached again on every shutter tap, each time
        // replacing the previous ones.
        shutterButton.setOnClickListener(v -> {
            cameraPreview.setEndCapture(true);
            NullSafeOps.safeSetImageVisibility(shutterButton, View.GONE);
            NullSafeOps.safeSetImageVisibility(lightButton, View.GONE);
            NullSafeOps.safeSetVisibility(confirmPanel, View.VISIBLE);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is dropped when it is throttled within 1000 ms, while an upload is
                    // running, or when no frame exists yet.
                    if (ClickThrottle.isThrottledWithin(1000l)) {
                        return;
                    }
                    if (submitting) {
                        return;
                    }
                    if (pendingImage != null) {
                        submitImage(pendingImage);
                    }
                }
            });
            retakeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reopens the camera and restarts capture, then restores the shutter and flash
                    // buttons so the screen is back in its initViews state.
                    cameraPreview.openCamera();
                    cameraPreview.setEndCapture(false);
                    cameraPreview.setBeginCapture(true);
                    NullSafeOps.safeSetVisibility(confirmPanel, View.GONE);
                    NullSafeOps.safeSetImageVisibility(shutterButton, View.VISIBLE);
                    NullSafeOps.safeSetImageVisibility(lightButton, View.VISIBLE);
                }
            });
        });
    }

    @Override
    public void beforeContentLoad() {
        // Uses cameraPreview and lightButton, so initViews must already have bound them.
        cameraPreview.setGetOcrResultListener(this);
        lightButton.setOnClickListener(v -> {
            toggleFlash(v);
        });
    }

    /**
     * 布局Id
     */
    @Override
    public int getLayoutId() {
        return R.layout.rural_pic_scan;
    }


    @Override
    public boolean needCreatePhoneOcr() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    private void submitImage(ImageItem2 imageItem) {
        submitting = true;
        new ImageUploader(true).uploadFile(imageItem, new Callback() {
            public void onUploadSuccess(String url) {
                submitting = false;
                // The request carries a package_manage_item_list with exactly one item, for
                // example [{site_order_sn: orderSn, img_url: url}].
                Map<String, Object> params = new HashMap<>();
                JSONObject itemJson = new JSONObject();
                try {
                    itemJson.put("site_order_sn", orderSn);
                    itemJson.put("img_url", url);
                    List<JSONObject> itemList = new ArrayList<>();
                    itemList.add(itemJson);
                    NullSafeOps.safeMapPut(params, "package_manage_item_list", itemList);
                } catch (
                        JSONException e) {
                    Logger.e("RuralPicScanActivity", e);
                }

                if (!showSignerList) {
                    // 直接提交签收状态
                    NullSafeOps.safeMapPut(params, "site_order_status", siteOrderStatus);
                    submitOrder(params, null);
                } else {
                    // 先选择签收人再提交
                    RuralBaseUtils.showChooseDialog("signer_list",
                            new RuralPacketManagementDialog.OnConfirmListener() {
                                @Override
                                public void onConfirm(String selectedName, RuralPacketManagementDialog dialog) {
                                    NullSafeOps.safeMapPut(params, "signer_name", selectedName);
                                    submitOrder(params, dialog);
                                }
                            }, "选择签收人", getSupportFragmentManager(), "确认签收");
                }
            }

            @Override
            public void onCallback(Object url) {
                onUploadSuccess((String) url);
            }
        });
    }

    /**
     * Both outcomes dismiss the signer dialog when there is one; the direct path passes null. A
     * finished sign closes the screen only when showToast is false, while a cancel closes it
     * unless it is already finishing.
     */
    private void submitOrder(Map<String, Object> PARAMS, DialogFragment dialog) {
        RuralBaseUtils.sign(PARAMS, null, new RuralBaseUtils.UpdateCallback() {
            @Override
            public void onFinished(boolean showToast) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (!showToast && !isFinishing()) {
                    finish();
                }
            }

            @Override
            public void onCancel() {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (!isFinishing()) {
                    finish();
                }
            }
        }, this);
    }

    /**
     * Flips flashOn, swaps the icon to match and applies the new state to the torch.
     */
    private void toggleFlash(View view) {
        if (flashOn) {
            flashOn = false;
            lightButton.setImageResource(R.drawable.light_close);
        } else {
            flashOn = true;
            lightButton.setImageResource(R.drawable.light_open);
        }
        cameraPreview.setTorch(flashOn);
    }

    @Override
    public void showMask() {
        // Shows the base loading mask in the MESSAGE style with an empty message.
        showMessageWithFlag("", true, LoadingStyle.MESSAGE.label);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Without an intent, the extras keep their defaults: a null order number and status, and
        // no signer dialog.
        if (intent == null) {
            return;
        }
        orderSn = intent.getStringExtra("order_sn");
        showSignerList = intent.getBooleanExtra("show_signer_list", false);
        siteOrderStatus = intent.getStringExtra("site_order_status");
    }

    @Override
    public void hideMask() {
        super.hideMask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 帧数据
     */
    @Override
    public void setFrame(ImageItem2 imageItem2) {
        // A null frame is ignored. Otherwise this frame is the one confirm uploads, and pausing
        // freezes the preview on it until a retake reopens the camera.
        if (imageItem2 == null) {
            return;
        }
        pendingImage = imageItem2;
        cameraPreview.pauseCamera();
    }
}
