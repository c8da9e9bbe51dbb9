/*
 * Compound input view that wraps a StationKeyboardEditText with a clear icon and a scan icon
 * inside an inflated layout. XML attributes are read into fields first, and initView then applies
 * them to the inflated children. Clear-icon visibility depends on three things together: the
 * clearable flag, the focused state and non-empty text. Focus events flow from the edit text
 * through onEditFocusChange into setFocused and the optional FocusChangeListener. A scan-icon tap
 * passes a throttle, a listener check and a camera-permission check, then startScan launches
 * ScanActivity for a result from the JumpScanListener's activity.
 */
package com.valdanor.station.scan_component;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.scan_component.activity.ScanActivity;
import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.toast.ToastUtil;

public class EditTextWithDelete extends FrameLayout {

    private static final String TAG = "EditTextWithDelete";

    private Context context;
    private View contentView;
    private ImageView clearIcon;
    private ImageView scanIcon;
    private StationKeyboardEditText editText;
    private int height;
    private int textColor;
    private int hintColor;
    private float textSize;
    private String hint;
    /**
     * Both icons default to enabled when no attribute or no attrs at all are given.
     */
    private boolean clearable = true;
    private boolean scannable = true;
    private int clearIconSize;
    private boolean customKeyboard;

    private EditTextWithDelete.JumpScanListener jumpScanListener;

    private FocusChangeListener focusChangeListener;

    public EditTextWithDelete(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Attributes must be parsed before initView, because initView applies height, colors, text
     * size, hint and the icon flags from these fields.
     */
    public EditTextWithDelete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs);
        initView(context);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        // With null attrs every field keeps its declared initial value, so height and textSize
        // stay 0 and both icons stay enabled.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EditTextWithDelete);
            // Values are read by position in the EditTextWithDelete styleable. The fallbacks are
            // 56dp height, station_black_80 text, station_black_40 hint and 14dp text size.
            height = ta.getDimensionPixelOffset(2,
                    ScreenUtil.dip2px(56));
            textColor = ta.getColor(0,
                    context.getResources().getColor(R.color.station_black_80));
            hintColor = ta.getColor(4,
                    context.getResources().getColor(R.color.station_black_40));
            textSize = ta.getDimensionPixelSize(8,
                    ScreenUtil.dip2px(14));
            hint = ta.getString(3);
            clearable = ta.getBoolean(6, true);
            scannable = ta.getBoolean(7, true);
            // A size of 0 keeps the clear icon's layout size; initView resizes it only for
            // positive values.
            clearIconSize = ta.getDimensionPixelSize(5, 0);
            customKeyboard = ta.getBoolean(1, false);
            // recycle() returns the TypedArray to the system, so it must not be read after this
            // call.
            ta.recycle();
        }
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.station_et_delete, this, true);
        contentView = findViewById(R.id.cl_root);
        if (contentView != null) {
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            // Overrides the inflated root's height with the parsed value.
            lp.height = height;
            contentView.setLayoutParams(lp);
        }
        editText = findViewById(R.id.et_content);
        clearIcon = findViewById(R.id.clear_icon);
        scanIcon = findViewById(R.id.scan_icon);

        if (clearIconSize > 0 && clearIcon != null) {
            // The cast requires the clear icon to sit in a ConstraintLayout in station_et_delete.
            // Width and height get the same value, keeping the icon square.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) clearIcon.getLayoutParams();
            lp.width = clearIconSize;
            lp.height = clearIconSize;
            clearIcon.setLayoutParams(lp);
        }

        if (!clearable && clearIcon != null) {
            NullSafeOps.safeSetImageVisibility(clearIcon, View.GONE);
        }
        if (!scannable) {
            NullSafeOps.safeSetImageVisibility(scanIcon, View.GONE);
        }

        if (editText != null) {
            editText.setEnableCustomKeyboard(customKeyboard);
            editText.setHint(hint);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            editText.setTextColor(textColor);
            editText.setHintTextColor(hintColor);
            // Focus events go through onEditFocusChange, which updates the cursor, the clear icon
            // and the optional external listener.
            editText.setCustomFocusChangeListener((v, hasFocus) -> onEditFocusChange(v, hasFocus));

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear icon shows only when the field is clearable, focused and
                    // non-empty, so typing while unfocused keeps it hidden.
                    if (!clearable) {
                        return;
                    }
                    if (clearIcon != null) {
                        NullSafeOps.safeSetImageVisibility(clearIcon, focused && s.length() > 0 ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
        if (clearIcon != null) {
            clearIcon.setOnClickListener(this::clearText);
        }
        // This is the default scan behavior; setOnScanClickListener replaces it and drops the
        // throttle and permission checks.
        scanIcon.setOnClickListener(scanClickListener);
    }

    /**
     * Holds the focus state last passed to setFocused; the text watcher reads it to decide
     * clear-icon visibility.
     */
    private boolean focused;

    private void clearText(View v) {
        if (editText != null) {
            editText.setText(null);
        }
    }

    /**
     * The cursor is shown only while the field has focus.
     */
    private void onEditFocusChange(View v, boolean hasFocus) {
        editText.setCursorVisible(hasFocus);
        setFocused(hasFocus);
        ConsumerUtil.acceptIfNonNull(focusChangeListener, listener -> notifyFocusChange(v, hasFocus, listener));
    }

    private static void notifyFocusChange(View v, boolean hasFocus, FocusChangeListener listener) {
        listener.focusChange(v, hasFocus);
    }

    public void hideClearIcon() {
        if (clearIcon != null) {
            NullSafeOps.safeSetImageVisibility(clearIcon, View.GONE);
        }
    }

    /**
     * Also clears scannable so the flag matches the hidden icon.
     */
    public void hideScanIcon() {
        scannable = false;
        NullSafeOps.safeSetImageVisibility(scanIcon, View.GONE);
    }

    /**
     * Losing focus always hides the clear icon. Gaining focus shows it only with text and
     * clearable set, and otherwise leaves its visibility unchanged.
     */
    public void setFocused(boolean focused) {
        this.focused = focused;
        if (!focused && clearIcon != null) {
            NullSafeOps.safeSetImageVisibility(clearIcon, View.GONE);
        } else if (!TextUtils.isEmpty(getCurrentText()) && clearable && clearIcon != null) {
            NullSafeOps.safeSetImageVisibility(clearIcon, View.VISIBLE);
        }
    }

    /**
     * focusable is set true first so requestFocus can take effect; focusTouch decides whether
     * touch can also focus the field.
     */
    public void requestEditFocus(boolean focusTouch) {
        if (editText != null) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(focusTouch);
            editText.requestFocus();
        }
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        if (editText != null) {
            editText.addTextChangedListener(textWatcher);
        }
    }

    private View.OnClickListener scanClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Repeated taps that ClickThrottle reports as throttled are ignored.
            if (ClickThrottle.isThrottled()) {
                return;
            }
            // Without a JumpScanListener there is no activity to launch from, so the click is only
            // logged.
            if (jumpScanListener == null) {
                Logger.e(TAG, "jumpScan listener is null.");
                return;
            }
            // If camera permission is missing, the scan starts from the grant callback instead,
            // and not at all on a PDA device.
            if (!PermissionUtils.hasCameraPermission()) {
                PermissionUtils.requestLocationAndCamera(new PermissionManager.CallBack() {
                    @Override
                    public void onFailedCallBack() {
                        PLog.i(TAG, "request permission fail");
                        ToastUtil.showForActivity(jumpScanListener.getActivity(),
                                "开启相机权限才能正确使用扫码功能");
                    }

                    @Override
                    public void onSuccessCallBack() {
                        PLog.i(TAG, "request permission success");
                        if (!AppInfo.isPda()) {
                            startScan();
                        }
                    }
                });
                // The view is handed to the listener as soon as the request is issued, before any
                // permission result arrives.
                jumpScanListener.setClickVew(EditTextWithDelete.this);
                return;
            }
            startScan();
        }
    };

    /**
     * Requires setJumpScan first, since the activity, title, tips and request code all come from
     * the listener. The result arrives in that activity's onActivityResult.
     */
    public void startScan() {
        Intent intent = new Intent(jumpScanListener.getActivity(), ScanActivity.class);
        intent.putExtra("title", jumpScanListener.getScanTitle());
        intent.putExtra("tips", jumpScanListener.getScanTips());
        jumpScanListener.getActivity().startActivityForResult(intent,
                jumpScanListener.getScanRequestCode(EditTextWithDelete.this));
    }

    /**
     * Returns an empty string rather than null when there is no edit text or no text.
     */
    public String getCurrentText() {
        if (editText != null && editText.getText() != null) {
            return editText.getText().toString();
        }
        return "";
    }

    public StationKeyboardEditText getEditText() {
        return editText;
    }

    public ImageView getScan() {
        return scanIcon;
    }

    public void setHint(String hint) {
        if (editText != null) {
            editText.setHint(hint);
        }
    }

    public void setInputType(int textType) {
        if (editText != null) {
            editText.setInputType(textType);
        }
    }

    public void setJumpScan(JumpScanListener listener) {
        this.jumpScanListener = listener;
    }

    public void setOnEditFocusChangeListener(FocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    /**
     * Replaces the whole default scan handler, including its throttle and permission checks.
     */
    public void setOnScanClickListener(OnClickListener listener) {
        scanIcon.setOnClickListener(listener);
    }

    public interface JumpScanListener {

        BaseStationActivity getActivity();

        String getScanTitle();

        String getScanTips();

        /**
         * Every field uses request code 1 by default; override this per view to tell several
         * fields apart in onActivityResult.
         */
        default int getScanRequestCode(View view) {
            return 1;
        }

        /**
         * No-op by default. It is called with this view when a scan click has to request
         * permissions first.
         */
        default void setClickVew(View clickVew) {
        }
    }

    public interface FocusChangeListener {

        void focusChange(View view, boolean hasFocus);
    }


    private static void applyText(CharSequence text, StationKeyboardEditText et) {
        et.setText(text);
    }

    private static void applyTextColor(int textColor, StationKeyboardEditText et) {
        et.setTextColor(textColor);
    }

    /**
     * Applied through ConsumerUtil.acceptOnUiThread with the edit text as target, the same way as
     * setTextColor.
     */
    public void setText(CharSequence text) {
        ConsumerUtil.acceptOnUiThread(editText, et -> applyText(text, et));
    }

    public void setTextColor(int textColor) {
        ConsumerUtil.acceptOnUiThread(editText, et -> applyTextColor(textColor, et));
    }
}
