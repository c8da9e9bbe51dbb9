/*
 * Wraps a CameraPreView with an optional panel of controls configured by XML attributes: a tip
 * line, an edit icon, a toggle switch, a torch button, a capture button and a waybill input. The
 * field open holds the switch state, which shows as the switch's selected look and is reported to
 * OpenSwitchListener on taps. The field light holds the torch state, which shows as the torch icon
 * and is pushed to the camera. Public methods let a host change visibility, text and capture input
 * after construction.
 */
package com.valdanor.station.rural_scan_component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.EditTextWithDelete;

public class RuralCameraPreView extends FrameLayout {

    private TextView tipText;
    private CameraPreView cameraPreView;
    private ViewGroup panel;
    private ImageView editView;
    private ImageView lightView;
    private EditTextWithDelete waybillTop;
    private TextView switchView;
    private OpenSwitchListener listener;
    private TextView topTips;
    private ImageView captureButton;

    private boolean enable = false;
    private boolean openSwitch = false;
    private boolean showEditIcon = false;
    private String tips;
    //取任务的状态
    private boolean open = false;
    //闪关灯控制
    private boolean light = false;

    public RuralCameraPreView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * readAttributes must run before initViews, because initViews branches on enable, tips,
     * showEditIcon and openSwitch; with null attrs these keep their defaults and the panel is
     * hidden.
     */
    public RuralCameraPreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initViews(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RuralCameraPreView);
            // Index 2 gates the rest: when it is false, indices 0, 1 and 3 are never read, so the
            // edit icon, the switch and the tips keep their defaults.
            enable = attributes.getBoolean(2, false);
            if (enable) {
                showEditIcon = attributes.getBoolean(0, false);
                openSwitch = attributes.getBoolean(1, false);
                tips = attributes.getString(3);
            }
            attributes.recycle();
        }
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.rural_camera_pre_view, this, true);
        cameraPreView = findViewById(R.id.cameraPreView);
        topTips = findViewById(R.id.topTips);
        tipText = findViewById(R.id.tipText);
        switchView = findViewById(R.id.switchView);
        panel = findViewById(R.id.panel);
        editView = findViewById(R.id.editView);
        lightView = findViewById(R.id.lightView);
        waybillTop = findViewById(R.id.id_waybill_top_edittext);
        captureButton = findViewById(R.id.iv_take_photo);
        // The capture button only ends capture with true on the wrapped preview.
        captureButton.setOnClickListener(this::onCaptureClicked);

        cameraPreView.setVisibility(VISIBLE);
        cameraPreView.setControlsVisible(false);
        // When the camera closes, closeLight resets the torch flag and icon without calling
        // setTorch, so the next tap turns the torch on again.
        cameraPreView.setCameraCloseListener(this::closeLight);

        if (enable) {
            panel.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(tips)) {
                NullSafeOps.safeSetText(tipText, tips);
                tipText.setVisibility(VISIBLE);
            } else {
                tipText.setVisibility(GONE);
            }
            if (showEditIcon) {
                NullSafeOps.safeSetImageVisibility(editView, VISIBLE);
            } else {
                NullSafeOps.safeSetImageVisibility(editView, GONE);
            }
            editView.setSelected(true);
            // The openSwitch attribute only decides whether the switch is visible; its selected
            // look comes from open, which starts false.
            setShowSwitch(openSwitch);
            // The torch button gets its click handler only on this branch, so with enable false,
            // tapping it does nothing.
            bindLightClick();
        } else {
            panel.setVisibility(GONE);
        }
    }

    private void bindLightClick() {
        lightView.setOnClickListener(this::onLightClicked);
    }

    public CameraPreView getCameraPreView() {
        return cameraPreView;
    }

    public void setBeginCapture(boolean showMask) {
        cameraPreView.setBeginCapture(showMask);
    }

    public void setEndCapture(boolean capture) {
        cameraPreView.setEndCapture(capture);
    }

    public ImageView getEditView() {
        return editView;
    }

    /**
     * Sets the state and the look without calling the listener, unlike a tap handled by
     * onSwitchClicked.
     */
    public void setOpenSwitch(boolean openSwitch) {
        switchView.setSelected(openSwitch);
        open = openSwitch;
    }

    public void setRuralCameraListener(OpenSwitchListener listener) {
        this.listener = listener;
    }

    /**
     * Each call re-attaches the click handler and re-syncs the selected look from open.
     */
    public void setShowSwitch(boolean show) {
        if (show) {
            switchView.setVisibility(VISIBLE);
        } else {
            switchView.setVisibility(GONE);
        }
        switchView.setSelected(open);
        switchView.setOnClickListener(this::onSwitchClicked);
    }

    public boolean getSwitchState() {
        return open;
    }

    public void hidePanel() {
        panel.setVisibility(GONE);
        tipText.setVisibility(GONE);
    }

    /**
     * Whether the tip line shows depends on the attribute tips, not on text later passed to
     * setTips, so with no tips attribute the line stays hidden here.
     */
    public void showPanel() {
        panel.setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(tips)) {
            tipText.setVisibility(VISIBLE);
        }
    }

    public void setSwitchText(String txt) {
        NullSafeOps.safeSetText(switchView, txt);
    }

    public void setTips(String tip) {
        NullSafeOps.safeSetText(tipText, tip);
    }

    /**
     * Flips open, updates the look, then passes the new value to the listener; with no listener
     * the toggle is only visual.
     */
    private void onSwitchClicked(View view) {
        open = !open;
        switchView.setSelected(open);
        if (listener != null) {
            listener.onOpenSwitch(open);
        }
    }

    /**
     * The flag and the icon change first, then the camera gets the new value; for example,
     * starting off, a tap gives light true, the light_open icon and setTorch(true).
     */
    private void onLightClicked(View view) {
        if (light) {
            light = false;
            lightView.setImageResource(R.drawable.light_close);
        } else {
            light = true;
            lightView.setImageResource(R.drawable.light_open);
        }

        if (cameraPreView != null) {
            cameraPreView.setTorch(light);
        }
    }

    public interface OpenSwitchListener {
        void onOpenSwitch(boolean openTaskForm);
    }

    private void closeLight() {
        light = false;
        lightView.setImageResource(R.drawable.light_close);
    }

    private void onCaptureClicked(View view) {
        setEndCapture(true);
    }

    public EditTextWithDelete getWaybillTop() {
        return waybillTop;
    }

    /**
     * Traced cases: support and enable both true show the enabled button and the waybill field
     * with its text. Support true with enable false keeps the button visible but disabled and
     * hides the field. Both false with a non-null waybill show the disabled button alone. Support
     * false with enable true hides both.
     */
    public void updateCaptureInput(boolean supportCapture, boolean enable, String waybill) {
        if (supportCapture){
            NullSafeOps.safeSetImageVisibility(captureButton, VISIBLE);
            waybillTop.setVisibility(VISIBLE);
            waybillTop.setText(waybill);
        } else {
            NullSafeOps.safeSetImageVisibility(captureButton, GONE);
            waybillTop.setVisibility(GONE);
        }
        captureButton.setEnabled(enable);

        if (!enable) {
            waybillTop.setVisibility(GONE);
        }
        if (!enable && !supportCapture && waybill != null) {
            NullSafeOps.safeSetImageVisibility(captureButton, VISIBLE);
        }
    }

    public void setEditState(boolean show, boolean selected) {
        if (show) {
            NullSafeOps.safeSetImageVisibility(editView, VISIBLE);
        } else {
            NullSafeOps.safeSetImageVisibility(editView, GONE);
        }
        editView.setSelected(selected);
    }

    public void setTopTips(String tip, boolean showTip) {
        topTips.setVisibility(showTip ? VISIBLE : GONE);
        NullSafeOps.safeSetText(topTips, tip);
    }
}
